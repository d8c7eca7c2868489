/*
 * Displays the subcategories passed in by the caller, with no network request, and opens the
 * feature list for whichever row is tapped. The arguments must hold "cat_title" for the screen
 * title and "category", a serialized list of string maps, one map per subcategory. Each map is
 * copied into a Category_sub_data in categorylist, which both feeds the adapter and resolves a
 * tapped position back to an id and title.
 */
package Fragment;

import Adapter.Subcategory_rv_home_adapter;

import Model.Category_sub_data;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrilix.MainActivity;
import com.syrilix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.RecyclerTouchListener;

public class Subcategory_home extends Fragment{
    private RecyclerView rv_cat;
    /**
     * Kept on the fragment so the click handler can look rows up by position; it outlives the
     * view.
     */
    List<Category_sub_data> categorylist = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subcategory_home,container,false);
        // No null check: the fragment must be created with arguments, or this line throws.
        String title = getArguments().getString("cat_title");
        ((MainActivity) getActivity()).setTitle(title);
        rv_cat = (RecyclerView) view.findViewById(R.id.rv_sub_cat_home);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_cat.setLayoutManager(mLayoutManager);
        rv_cat.setItemAnimator(new DefaultItemAnimator());
        ArrayList<HashMap<String,String>> list = new ArrayList<>();
        list = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("category");

        // clear list data
        categorylist.clear();

        for (int i = 0; i<list.size(); i++){
            // A missing key gives a null field; the keys, including "leval" and "Count", must
            // match those the caller put in each map.
            Category_sub_data category = new Category_sub_data(list.get(i).get("id"),
                    list.get(i).get("title"),
                    list.get(i).get("slug"),
                    list.get(i).get("parent"),
                    list.get(i).get("leval"),
                    list.get(i).get("description"),
                    list.get(i).get("image"),
                    list.get(i).get("banner_image"),
                    list.get(i).get("status"),
                    list.get(i).get("Count"));


            categorylist.add(category);

        }


        // set category model to recylcer view
        Subcategory_rv_home_adapter adapter = new Subcategory_rv_home_adapter(categorylist);
        rv_cat.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        // Positions from the touch listener index categorylist directly, which holds because the
        // adapter was built from that same list.
        rv_cat.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), rv_cat, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped row's id and title go to Feature_list_fragment, which replaces this
                // screen in the content panel; the back stack entry lets the back button return to
                // this list.
                Bundle bundle = new Bundle();
                Fragment fragment;
                fragment = new Feature_list_fragment();
                bundle.putString("cat_id", categorylist.get(position).getId());
                bundle.putString("cat_title", categorylist.get(position).getTitle());
                fragment.setArguments(bundle);
                FragmentManager ft = getFragmentManager();
                ft.beginTransaction().replace(R.id.contentPanel , fragment).addToBackStack(null).commit();

            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        return  view;
    }
}
