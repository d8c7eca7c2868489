/*
 * Base class for the app's Robolectric tests; before each test it starts ApiServer as this JVM's
 * proxy, and it stops the server afterwards. The helpers drive the UI as a user would: launching
 * MainActivity, tapping rows, choosing popup items and pressing Back. Between steps they pump the
 * main looper with waitFor until network answers land. Results are then read off the screen, or
 * fetched from the server itself through api.
 */
package com.syrilix;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import server.ApiServer;
import util.Session_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Each test gets a freshly seeded API stand-in that the app reaches through this JVM's HTTPS proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.DeviceBackActivity.class)
public abstract class AppHarness {

    /** Robolectric only marks an activity finished on Back; a device first pops the fragment back stack. */
    @Implements(Activity.class)
    public static class DeviceBackActivity extends ShadowActivity {
        /**
         * Robolectric fills this with the real activity the shadow is attached to.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            // Calls the framework's Activity.onBackPressed, so a committed back-stack entry is
            // popped before the activity would finish.
            reflector(ActivityBack.class, activity).onBackPressed();
        }
    }

    @ForType(Activity.class)
    interface ActivityBack {
        @Direct
        void onBackPressed();
    }

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.startAsProxy();
    }

    @After
    public void stopServer() {
        // Runs after every test, a failing one included, so no server outlives its test.
        server.stop();
    }

    /** Runs the main looper, where Volley and AsyncTask answer, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline; past it the test fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Answers reach the main looper from network threads, so each pass runs what has been
            // posted and then sleeps 10 ms to let those threads post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle once the condition holds, so work posted alongside the satisfying answer
        // also runs; waitFor(() -> true) relies on this alone to drain the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityReceiver.isConnected return false.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static void logIn(String userId) throws Exception {
        // Writes the same preferences the app reads, so screens opened next see a logged-in user;
        // the JSON carries only a user_id field.
        new Session_management(RuntimeEnvironment.getApplication())
                .createLoginSession(new JSONObject().put("user_id", userId));
    }

    protected static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home list has rows only after the category request has answered, so callers start
        // from a loaded screen.
        waitFor(() -> rows(main, R.id.rv_sub_cat_home) > 0);
        return main;
    }

    protected static void openSideMenu(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Idling lets the fragment change posted by the menu action take effect before the caller
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen as the side menu does and goes Back before any answer is let in; then lets
     * its requests answer, or fail when the server is gone, until none is left.
     */
    protected static void leaveBeforeTheRequestsAnswer(MainActivity main, Fragment screen) throws Exception {
        final AtomicInteger open = new AtomicInteger();
        // Tracks how many requests on the app's shared queue were queued but have not yet
        // finished.
        RequestQueue.RequestEventListener counter = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                open.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                open.decrementAndGet();
            }
        };
        // Registered before the commit, so requests queued while the screen is being created are
        // counted.
        AppController.getInstance().getRequestQueue().addRequestEventListener(counter);
        main.getFragmentManager().beginTransaction().replace(R.id.contentPanel, screen).addToBackStack(null).commit();
        // Runs the transaction now, so the screen's views are built and its requests queued, still
        // without idling the looper.
        main.getFragmentManager().executePendingTransactions();
        // Back arrives while the screen's requests are still open, so their answers reach a screen
        // that is already gone.
        main.onBackPressed();
        // Each pass lets answers in; the wait ends when every counted request has finished.
        waitFor(() -> open.get() == 0);
        // Removed so the listener does not outlive this call on the app-wide queue.
        AppController.getInstance().getRequestQueue().removeRequestEventListener(counter);
    }

    protected static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.contentPanel);
    }

    protected static int rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // -1 tells a list that is absent or has no adapter yet apart from one that is loaded but
        // empty, which gives 0.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    protected static String rowText(Activity activity, int listId, int position, int textId) {
        RecyclerView list = activity.findViewById(listId);
        // The row must be laid out on screen; findViewByPosition returns null for one that is not.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(textId)).getText().toString();
    }

    /** Taps the row on screen at position, as a finger would. */
    protected static void tapRow(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        View row = list.getLayoutManager().findViewByPosition(position);
        // Centre of the row in the list's coordinates; for example, a row at top 100 with height
        // 50 gives y 125.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 10 ms apart at the same point form a single tap, which RecyclerTouchListener
        // reports as an item click.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the item of the popup menu on screen that has this title. */
    protected static void choosePopupItem(String title) {
        pressPopupItem(title);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses it without letting the main looper run, so no answer arrives before the next tap. */
    protected static void pressPopupItem(String title) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // Walks the windows from the last-added one back, so the topmost popup is searched first.
        for (int n = names.length - 1; n >= 0; n--) {
            ListView list = findList(windows.getRootView(names[n]));
            // A window without a ListView leaves list null, and the loop is skipped.
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (title.equals(list.getItemAtPosition(i).toString())) {
                    // Clicks by position and passes no view; the list's item-click listener still
                    // receives the position.
                    list.performItemClick(null, i, 0);
                    return;
                }
            }
        }
        fail("no popup item " + title);
    }

    /**
     * Depth-first search returning the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Opens the message dialog with the mail button of business 1: sent empty, nothing may reach the
     * server; sent with a text, the server's answer is shown.
     */
    protected static void sendMessageToBusiness1(View mail) throws Exception {
        mail.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The empty send leaves nothing to wait for, so a short sleep gives any request that did
        // go out time to arrive before the looper is drained and the server is asked.
        Thread.sleep(300);
        waitFor(() -> true);
        // Still 1: the empty message added nothing to business 1's list.
        assertEquals(1, api("get_messagelist_by_business", "business_id", "1").length());

        mail.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_add_msg)).setText("Open on Sunday?");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is waited for because it appears only after the server has answered the send.
        waitFor(() -> "Message sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, api("get_messagelist_by_business", "business_id", "1").length());
    }

    /** Asks the API stand-in directly, as another client would, and returns its data list. */
    protected static JSONArray api(String endpoint, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // Params alternate name and value; values are URL-encoded and names are sent as given,
            // so ("id", "a b") gives id=a+b.
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://classifieds.example/index.php/api/" + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        // Only the data array of the answer is returned; every other field is dropped.
        return new JSONObject(out.toString("UTF-8")).getJSONArray("data");
    }
}
