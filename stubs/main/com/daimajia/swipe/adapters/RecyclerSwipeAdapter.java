/*
 * Stand-in for com.daimajia:androidswipelayout's RecyclerSwipeAdapter (not served by any
 * registry): a RecyclerView adapter whose item manager remembers which rows are open,
 * restores that state when a row is rebound, and in Single mode keeps at most one row open.
 */
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final SwipeItemManager mItemManger = new SwipeItemManager();

    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        mItemManger.mode = mode;
    }

    /**
     * This item manager offers only bindView, closeAllItems and removeShownLayouts. The library's
     * manager also lets callers open or close a given position and read the open positions.
     */
    public class SwipeItemManager {

        private final Set<Integer> openPositions = new HashSet<>();
        private final Set<SwipeLayout> shownLayouts = new LinkedHashSet<>();
        private final Map<SwipeLayout, PositionListener> listeners = new WeakHashMap<>();
        private Attributes.Mode mode = Attributes.Mode.Multiple;

        private SwipeItemManager() {
        }

        public void bindView(View itemView, int position) {
            int id = getSwipeLayoutResourceId(position);
            SwipeLayout layout = (SwipeLayout) itemView.findViewById(id);
            if (layout == null) {
                throw new IllegalStateException("No SwipeLayout with id " + id + " in the item view");
            }
            PositionListener listener = listeners.get(layout);
            if (listener == null) {
                listener = new PositionListener();
                listeners.put(layout, listener);
                layout.addSwipeListener(listener);
            }
            listener.position = position;
            shownLayouts.add(layout);
            if (openPositions.contains(position)) {
                layout.open();
            } else {
                layout.close();
            }
        }

        public void closeAllItems() {
            openPositions.clear();
            for (SwipeLayout layout : new ArrayList<>(shownLayouts)) {
                layout.close();
            }
        }

        public void removeShownLayouts(SwipeLayout layout) {
            shownLayouts.remove(layout);
        }

        private class PositionListener implements SwipeLayout.SwipeListener {

            private int position;

            @Override
            public void onOpen(SwipeLayout layout) {
                if (mode == Attributes.Mode.Single) {
                    openPositions.clear();
                    for (SwipeLayout other : new ArrayList<>(shownLayouts)) {
                        if (other != layout) {
                            other.close();
                        }
                    }
                }
                shownLayouts.add(layout);
                openPositions.add(position);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                openPositions.remove(position);
            }
        }
    }
}
