package com.dalritra.android.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityLaunch;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.me.ui.ActivityMain2;
import com.dalritra.android.me.ui.ActivityWelcome;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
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
    /** The intent each open screen was started with (a screen may replace its own later). */
    private final List<Intent> started = new ArrayList<Intent>();
    private Dialog lastDialog;
    /** Every service start the app asked for, in order (also those of services that are not run here). */
    public final List<Intent> startedServices = new ArrayList<Intent>();
    private CharSequence lastToast;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<Class<?>, Integer>();
    private int startId;
    /** Started services of other kinds that a test wants run the same way (e.g. ForegroundService). */
    public final java.util.Set<Class<?>> alsoRun = new java.util.HashSet<Class<?>>();

    public static final String SERVER = "127.0.0.1:" + stubserver.MeServer.PORT;

    /** Starts the stub server (once per JVM) and points the app's server-address setting at it. */
    public static void startServer() throws Exception {
        stubserver.MeServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("setup", 0).edit().putString("me_server_ip", SERVER).commit();
        MeContants.setServerAddress(SERVER);
        watchCalls();
        calls.clear();
    }

    /** The addresses the app asked for over HTTP since startServer, in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Calls to another host than this machine (none may be made): refused as an unreachable address is. */
    public static final List<String> blocked = Collections.synchronizedList(new ArrayList<String>());

    /** Watches each HTTP connection of the JVM (each asks the default ProxySelector); may be called early. */
    public static void watchCalls() {
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                calls.add(uri.toString());
                if (!"127.0.0.1".equals(uri.getHost())) {
                    blocked.add(uri.toString());
                    System.out.println("   BLOCKED call to " + uri);
                    UserDriver.<RuntimeException>raise(new ConnectException("a test calls no other host: " + uri));
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    /** The calls since startServer whose address contains part. */
    public static List<String> calls(String part) {
        List<String> out = new ArrayList<String>();
        synchronized (calls) {
            for (String c : calls) if (c.contains(part)) out.add(c);
        }
        return out;
    }

    /**
     * The app's process ends as Android ends it (its screens go without being told) and the launcher starts
     * it again: the manifest's Application runs onCreate anew and builds a new app object.
     */
    public void restart() {
        stack.clear();
        callers.clear();
        services.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        if (io.rong.imkit.RongIM.getInstance() != null) io.rong.imkit.RongIM.getInstance().disconnect(false);
        newProcess();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Drops the static IM manager, which stays bound to the app object that built it (a former test's or,
     * after restart, the ended process's), its package receiver, the store's singletons, and the open databases (the contacts provider's Config.db and
     * MeDbReq's, on a former test's files); a new process starts without them.
     */
    private static void newProcess() {
        if (Config.db != null) Config.db.close();
        Config.db = null;
        MeDbReq req = org.robolectric.util.ReflectionHelpers.getStaticField(MeDbReq.class, "instance");
        if (req != null) req.close();
        org.robolectric.util.ReflectionHelpers.setStaticField(MeDbReq.class, "instance", null);
        // the package receiver that a former app object registered is gone with it, and so are the
        // IM manager and the store's singletons that it built
        org.robolectric.util.ReflectionHelpers.setStaticField(com.dalritra.android.me.app.AppPackageBroadcast.class, "receiver", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.dalritra.android.me.im.RongCloudAssortMessageManager.class,
                "rongCloudAssortMessageManager", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lornerex.util.DownLoadManger.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lornerex.db.DBReq.class, "instance", null);
    }

    /** The app object of the test before, whose worker threads would otherwise go on in this test. */
    private static UltraMeApplication lastApp;

    public UserDriver() {
        if (lastApp != null) {
            try {
                lastApp.closeApp(); // as if its process ended with its test
            } catch (Throwable gone) {
                // its context is already torn down
            }
        }
        lastApp = (UltraMeApplication) ((com.dalritra.android.UltraApplocationWapper) RuntimeEnvironment.getApplication()).getApp();
        newProcess();
        try {
            stubserver.MeServer.start(); // a test may set up the server's data before it starts the app
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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

    /** From the launcher: logs the data file's user i in on the login screen and returns the main screen
     *  (swiping away the welcome guide that the first launch shows over it). */
    public ActivityMain2 login(int i) throws Exception {
        ActivityMain2 main = signIn(i);
        skipGuide();
        return main;
    }

    /** As login, but leaves the first launch's welcome guide (if any) still to come. */
    public ActivityMain2 signIn(int i) throws Exception {
        startServer();
        launch(ActivityLaunch.class, null);
        next(ActivityLogin.class, 20000);
        return enter(i);
    }

    /** From the main screen: More, switch user, OK; waits for the login screen that the app opens then. */
    public ActivityLogin logout() {
        click(R.id.main_tab_more);
        click(R.id.change_user_setup);
        tap("确定");
        return next(ActivityLogin.class, 20000);
    }

    /** On the login screen: logs the data file's user i in and returns the main screen. */
    public ActivityMain2 enter(int i) throws Exception {
        type(R.id.login_account_auto, user(i).getString("account"));
        type(R.id.login_password_et, user(i).getString("password"));
        click(R.id.login_btn);
        return next(ActivityMain2.class, 60000);
    }

    /** If the app has just opened the welcome guide, swipes it to its last (closing) page. */
    public void skipGuide() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(ActivityWelcome.class.getName())) {
            next(ActivityWelcome.class, 2000);
            ((ViewPager) view(R.id.view_pager)).setCurrentItem(4);
            idle(100);
            popFinished();
        }
    }

    /** Opens an activity as the launcher or another app would. */
    public <T extends Activity> T launch(Class<T> c, Intent intent) {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), c);
        // the screen gets its own copy, as on Android: one that rewrites it (the chats set their data) leaves
        // the intent its result is matched by unchanged
        ActivityController<T> ctl = Robolectric.buildActivity(c, new Intent(intent));
        if (!stack.isEmpty()) top().pause().stop();
        stack.add(ctl);
        callers.add(null);
        started.add(intent);
        ctl.setup();
        idle(100);
        show();
        return ctl.get();
    }

    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    /** The user turns the device: Android builds the top screen anew in the other orientation, with what it saved. */
    public void rotate() {
        Configuration c = new Configuration(current().getResources().getConfiguration());
        c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        top().configurationChange(c);
        idle(100);
        show();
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
            runServices();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            ShadowLooper.idleMainLooper();
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Lets about ms of the app's time pass (idle keeps the app's clock still): its delayed tasks and
     * view animations run on, and the views' scrolls (e.g. a sliding drawer), which a display's draw
     * pass moves on through computeScroll, as well.
     */
    public void elapse(long ms) {
        for (long t = 0; t < ms; t += 20) {
            idle(10);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (View w : WindowManagerGlobal.getInstance().getWindowViews()) computeScroll(w);
        }
        popFinished();
    }

    private static void computeScroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) computeScroll(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * Runs the IntentServices that the app started, as Android does: one instance per class handles the
     * intents in turn on its worker thread and is destroyed when it stops itself. Other services are left alone.
     */
    private void runServices() {
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> e = it.next();
            if (shadowOf(e.getValue().get()).getStopSelfId() == lastStartIds.get(e.getKey())) { e.getValue().destroy(); it.remove(); }
        }
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startedServices.add(i);
            try {
                Class<?> c = Class.forName(i.getComponent().getClassName());
                if (!IntentService.class.isAssignableFrom(c) && !alsoRun.contains(c)) continue;
                ServiceController<? extends Service> sc = services.get(c);
                if (sc == null) services.put(c, sc = Robolectric.buildService(c.asSubclass(Service.class), i).create());
                lastStartIds.put(c, ++startId);
                sc.withIntent(i).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets ms of the app's clock pass at once (its delayed tasks fall due), then idles briefly. */
    public void later(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle(100);
    }

    /** The running instance of a started service, or null. */
    public <T extends Service> T service(Class<T> c) {
        ServiceController<? extends Service> sc = services.get(c);
        return sc == null ? null : c.cast(sc.get());
    }

    /** The user presses Home: the screen goes to the background and Android ranks the process as cached. */
    public void home() {
        importance(android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        top().pause().stop();
        idle(100);
    }

    /** The user comes back to the app's screen (from the recent apps or the launcher). */
    public void comeBack() {
        importance(android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        top().restart().start().resume();
        idle(100);
    }

    private static void importance(int importance) {
        android.app.ActivityManager.RunningAppProcessInfo p = new android.app.ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        p.importance = importance;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(p));
    }

    /** Waits up to ms for the app to start an activity, opens it and returns it; null if none came. */
    public Activity next(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(20);
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity caller = null;
            // Robolectric keeps one list of requests for all screens: the request is the top screen's.
            org.robolectric.shadows.ShadowActivity.IntentForResult r = stack.isEmpty() ? null : shadowOf(current()).peekNextStartedActivityForResult();
            if (i != null && i.getComponent() != null && r != null && r.intent.filterEquals(i)) {
                shadowOf(current()).getNextStartedActivityForResult();
                // a plain startActivity (request code -1) gets no result, as on Android
                if (r.requestCode >= 0) caller = current();
                // a screen embedded in an ActivityGroup asks through the group, and Android hands the result to
                // it (the groups here ask for none themselves; Robolectric does not keep who asked)
                Activity shown = shownChild(caller);
                if (shown != null) caller = shown;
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

    /**
     * The screen embedded in an ActivityGroup that it shows: the one whose window is in the group's content
     * (the group's current one may be another, e.g. after the main screen starts every tab), else null.
     */
    static Activity shownChild(Activity group) {
        if (!(group instanceof android.app.ActivityGroup)) return null;
        Map<String, ?> records = ReflectionHelpers.getField(((android.app.ActivityGroup) group).getLocalActivityManager(), "mActivities");
        for (Object r : records.values()) {
            Activity a = ReflectionHelpers.getField(r, "activity");
            View v = a == null || a.getWindow() == null ? null : a.getWindow().peekDecorView();
            while (v != null && v != group.getWindow().getDecorView()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v != null) return a;
        }
        return null;
    }

    /** Closes the screens that finished, hands their result back and resumes the one below. */
    private void popFinished() {
        boolean popped = false;
        // A screen embedded in the top one (ActivityGroup) that finishes makes its host finish, as on a
        // device (Robolectric's finish() only marks the embedded screen).
        Activity child = stack.isEmpty() ? null : shownChild(current());
        if (child != null && child.isFinishing() && !current().isFinishing()) current().finishFromChild(child);
        while (!stack.isEmpty() && top().get().isFinishing()) {
            Activity done = top().get(); if (print) System.out.println("   (closed " + done.getClass().getSimpleName() + ")");
            Activity caller = callers.remove(callers.size() - 1);
            ActivityController<? extends Activity> closed = stack.remove(stack.size() - 1);
            Intent startedWith = started.remove(started.size() - 1);
            if (caller != null && !caller.isFinishing()) {
                shadowOf(caller).receiveResult(startedWith, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            closed.close(); // as Android destroys a finished screen
            popped = true;
        }
        if (popped && !stack.isEmpty()) {
            top().restart().start().resume();
            idle(50);
            show();
        }
    }

    /** The view with the id on the current screen, else in its open dialogs and popups. */
    public View view(int id) {
        View v = find(current().getWindow().getDecorView(), id);
        for (View root : windows()) {
            if (v == null) v = find(root, id);
        }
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

    /**
     * Taps the visible text (in the open dialog or popup first): a link with that text, else the list or
     * grid item showing it, else its nearest clickable view.
     */
    public void tap(String text) {
        View v = textView(text);
        if (v instanceof TextView && !text.equals(String.valueOf(((TextView) v).getText()))) {
            Spanned s = (Spanned) ((TextView) v).getText();
            for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                if (text.equals(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString())) span.onClick(v);
            }
            v = null;
        }
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable()) { // a clickable row (e.g. a list footer with its own listener) takes the tap itself
                c.performClick();
                break;
            }
            if (c.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> a = (android.widget.AdapterView<?>) c.getParent();
                int pos = a.getPositionForView(c);
                a.performItemClick(c, pos, a.getItemIdAtPosition(pos));
                break;
            }
        }
        idle(100);
        popFinished();
    }

    static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned s = (Spanned) ((TextView) v).getText();
            for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                if (text.equals(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString())) return v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Answers the current screen's last request to another app (e.g. picking a picture) as that app would. */
    public void answer(int resultCode, Intent data) {
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(current()).getNextStartedActivityForResult();
        if (r == null) throw new AssertionError("no request from " + current());
        shadowOf(current()).receiveResult(r.intent, resultCode, data);
        idle(100);
        popFinished();
    }

    /** The row of a list on the current screen that shows the text (the first one). */
    public View row(String text) {
        View r = row(current().getWindow().getDecorView(), text);
        if (r == null) throw new AssertionError("no row \"" + text + "\" on " + current() + ": " + texts(current()));
        return r;
    }

    private static View row(View v, String text) {
        if (v instanceof android.widget.AdapterView) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (texts(g.getChildAt(i)).contains(text)) return g.getChildAt(i);
            }
        } else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = row(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Drags a finger dy pixels down (negative: up) from the middle of the view, then lifts it. */
    public void drag(View v, float dy) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
        idle(100);
    }

    /**
     * Pulls the view with the id down by a finger (pull-to-refresh). A SwipeRefreshLayout tells its
     * listener when its spinner animation ends, which Robolectric never runs: that end is played here.
     */
    public void pull(int id) {
        View v = view(id);
        drag(v, 400);
        if (v instanceof android.support.v4.widget.SwipeRefreshLayout && ((android.support.v4.widget.SwipeRefreshLayout) v).isRefreshing()) {
            ((android.view.animation.Animation.AnimationListener) org.robolectric.util.ReflectionHelpers.getField(v, "mRefreshListener")).onAnimationEnd(null);
            idle(100);
        }
    }

    /**
     * The window roots a user can see, top first: the current screen's dialogs and popups, then the
     * screen (the windows of other screens, also those left by earlier tests, are left out).
     */
    public List<View> windows() {
        List<View> out = new ArrayList<View>();
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = all.size() - 1; i >= 0; i--) {
            Activity owner = null;
            for (android.content.Context c = all.get(i).getContext(); owner == null && c instanceof android.content.ContextWrapper; ) {
                if (c instanceof Activity) owner = (Activity) c;
                else c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            boolean mine = false; // the current screen's, or its shown tab's (ActivityGroup)
            for (Activity a = current(); a != null && !mine; a = shownChild(a)) {
                mine = owner == a;
            }
            if (mine && all.get(i).getVisibility() == View.VISIBLE) out.add(all.get(i));
        }
        if (!out.contains(current().getWindow().getDecorView())) out.add(current().getWindow().getDecorView());
        return out;
    }

    /** The view showing exactly the text (else a link with it), in the top window (dialog, popup, screen). */
    private View textView(String text) {
        for (View root : windows()) {
            View v = findText(root, text);
            if (v != null) return v;
        }
        throw new AssertionError("\"" + text + "\" not on " + current() + ": " + texts(current()));
    }

    /** Long-presses the visible text: its nearest view that takes a long press, else its list row. */
    public void longTap(String text) {
        for (View v = textView(text); v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.isLongClickable() && v.performLongClick()) break;
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
                break;
            }
        }
        idle(100);
        popFinished();
    }

    /** Types the text into the field, which takes the focus as a user's tap gives it (also for its screen's getCurrentFocus). */
    public void type(int id, String text) {
        View v = view(id);
        v.requestFocus();
        for (android.content.Context c = v.getContext(); c instanceof android.content.ContextWrapper; c = ((android.content.ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) {
                shadowOf((Activity) c).setCurrentFocus(v);
                break;
            }
        }
        ((TextView) v).setText(text);
    }

    public void back() {
        current().onBackPressed();
        idle(100);
        popFinished();
    }

    /** Presses and releases a hardware key (e.g. KeyEvent.KEYCODE_BACK) on the current screen. */
    public void key(int keyCode) {
        current().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        current().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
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
