package com.dalritra.android.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityLaunch;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.me.ui.ActivityMain2;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a user would under Robolectric: it opens each activity that the app starts, runs the
 * main looper while the app's worker threads talk to the stub server, taps and types, hands results back
 * to the screen that asked for them, and prints each screen it reaches with its visible texts.
 */
public class UserDriver {
    public static boolean print = true;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<Activity> callers = new ArrayList<Activity>();
    private Dialog lastDialog;
    private CharSequence lastToast;

    public static final String SERVER = "127.0.0.1:" + stubserver.MeServer.PORT;

    /** Starts the stub server (once per JVM) and points the app's server-address setting at it. */
    public static void startServer() throws Exception {
        stubserver.MeServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("setup", 0).edit().putString("me_server_ip", SERVER).commit();
        MeContants.setServerAddress(SERVER);
    }

    public UserDriver() {
        // Robolectric's MediaStore refuses the _data column, which an app targeting SDK 22 may still write
        // (ActivityLaunch's notification sound): a plain provider takes the row instead.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, 1); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** A user of the stub server's data file (0: zhangsan, 1: lisi). */
    public static JSONObject user(int i) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stubserver/data.json")), "UTF-8"))
                .getJSONArray("users").getJSONObject(i);
    }

    /** From the launcher: logs the data file's user i in on the login screen and returns the main screen. */
    public ActivityMain2 login(int i) throws Exception {
        startServer();
        launch(ActivityLaunch.class, null);
        next(ActivityLogin.class, 20000);
        type(R.id.login_account_auto, user(i).getString("account"));
        type(R.id.login_password_et, user(i).getString("password"));
        click(R.id.login_btn);
        return next(ActivityMain2.class, 60000);
    }

    /** Opens an activity as the launcher or another app would. */
    public <T extends Activity> T launch(Class<T> c, Intent intent) {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), c);
        ActivityController<T> ctl = Robolectric.buildActivity(c, intent);
        if (!stack.isEmpty()) top().pause().stop();
        stack.add(ctl);
        callers.add(null);
        ctl.setup();
        idle(100);
        show();
        return ctl.get();
    }

    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> top() {
        return (ActivityController<Activity>) stack.get(stack.size() - 1);
    }

    /** Runs the main looper for about ms milliseconds, letting worker threads answer. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            ShadowLooper.idleMainLooper();
        } while (System.currentTimeMillis() < end);
    }

    /** Waits up to ms for the app to start an activity, opens it and returns it; null if none came. */
    public Activity next(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(20);
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity caller = null;
            for (ActivityController<? extends Activity> c : stack) {
                org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(c.get()).peekNextStartedActivityForResult();
                if (i != null && r != null && r.intent.filterEquals(i)) {
                    shadowOf(c.get()).getNextStartedActivityForResult();
                    caller = c.get();
                }
            }
            if (i != null && i.getComponent() != null) {
                popFinished();
                try {
                    Activity a = launch(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
                    callers.set(callers.size() - 1, caller);
                    return a;
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            popFinished();
        }
        return null;
    }

    /** Waits for the app to open an activity of the given class. */
    public <T extends Activity> T next(Class<T> c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Activity a = next(end - System.currentTimeMillis());
            if (c.isInstance(a)) return c.cast(a);
        }
        throw new AssertionError("no " + c.getSimpleName() + " opened; now at " + current() + ": " + texts(current()));
    }

    /** Closes the screens that finished, hands their result back and resumes the one below. */
    private void popFinished() {
        boolean popped = false;
        while (!stack.isEmpty() && top().get().isFinishing()) {
            Activity done = top().get(); if (print) System.out.println("   (closed " + done.getClass().getSimpleName() + ")");
            Activity caller = callers.remove(callers.size() - 1);
            stack.remove(stack.size() - 1);
            if (caller != null && !caller.isFinishing()) {
                shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            popped = true;
        }
        if (popped && !stack.isEmpty()) {
            top().restart().start().resume();
            idle(50);
            show();
        }
    }

    public View view(int id) {
        View v = find(current().getWindow().getDecorView(), id);
        if (v == null) throw new AssertionError("no view " + id + " on " + current());
        return v;
    }

    /** Finds a view in the window, looking into embedded (ActivityGroup) windows too. */
    static View find(View root, int id) {
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    public void click(int id) {
        view(id).performClick();
        idle(100);
        popFinished();
    }

    /** Taps the visible text: the list or grid item that shows it, else its nearest clickable view. */
    public void tap(String text) {
        View v = findText(current().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("\"" + text + "\" not on " + current() + ": " + texts(current()));
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> a = (android.widget.AdapterView<?>) c.getParent();
                int pos = a.getPositionForView(c);
                a.performItemClick(c, pos, a.getItemIdAtPosition(pos));
                break;
            }
            if (c.isClickable()) {
                c.performClick();
                break;
            }
        }
        idle(100);
        popFinished();
    }

    static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public void back() {
        current().onBackPressed();
        idle(100);
        popFinished();
    }

    /** Waits until the current screen (or its dialog or toast) shows the text. */
    public void waitFor(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(30);
            popFinished();
            if (shows(text)) return;
        }
        throw new AssertionError("\"" + text + "\" not shown; " + current() + ": " + texts(current()) + " toast: " + lastToast);
    }

    public boolean shows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        return texts(current()).contains(text) || (d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text))
                || (toast != null && toast.toString().contains(text));
    }

    /** Prints the current screen and any new dialog or toast. */
    public void show() {
        if (!print) return;
        Activity a = current();
        if (a != null) System.out.println("== " + a.getClass().getSimpleName() + ": " + texts(a));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d != lastDialog && d.isShowing()) {
            lastDialog = d;
            System.out.println("   dialog: " + texts(d.getWindow().getDecorView()));
        }
        CharSequence t = ShadowToast.getTextOfLatestToast();
        if (t != null && !t.equals(lastToast)) {
            lastToast = t;
            System.out.println("   toast: " + t);
        }
    }

    public static String texts(Activity a) {
        return a == null ? "" : texts(a.getWindow().getDecorView());
    }

    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
