/*
 * Runs the app (MainActivity) in Robolectric against the running backend stand-in and plays the
 * steps of the system property "steps" (see stubs/run-app). It stands in for the device only:
 * taps, drags, back, the push service's broadcasts and the notification shade. After the start
 * and after each step it prints the screen's text and the shown notification and saves a PNG.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvara.hoopla.MainActivity;
import com.zalvara.hoopla.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w320dp-h533dp-hdpi", // 480x800 px
        shadows = {AppLauncher.RealTabHost.class, AppLauncher.RealTabSpec.class})
public class AppLauncher {
    /** Robolectric's own TabHost shadow fakes the tabs (no indicators, no TabWidget); these run the real code. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private static final int WIDTH = 480, HEIGHT = 800;
    private static final String BAR_TAG = "com.cocosw.undobar.UndoBarController";

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final List<Throwable> crashes = new ArrayList<>();
    private Application app;
    private final java.util.Set<String> logsSeen = new java.util.HashSet<>();
    private int shot, logsShown;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (crashes) { crashes.add(new RuntimeException("thread " + t.getName(), e)); }
        });
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        show("start");
        Iterator<String> it = Arrays.asList(System.getProperty("steps", "").trim().split("\\s+")).iterator();
        while (it.hasNext()) {
            String word = it.next(), step = word;
            if (word.isEmpty()) continue;
            if (screens.isEmpty()) throw new AssertionError("no screen left for step " + word);
            switch (word) {
                case "tab": step += " " + tab(Integer.parseInt(it.next())); break;
                case "tap": step += " " + tap(Integer.parseInt(it.next())); break;
                case "more": tap(-1); break;
                case "refresh": refresh(); break;
                case "retry": retry(); break;
                case "back": top().finish(); break;
                case "push": {
                    String id = it.next(), text = it.next().replace('_', ' ');
                    step += " " + id + " " + text;
                    app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                            .putExtra("alert", text).putExtra("notification_id", id));
                    break;
                }
                case "register": {
                    String token = it.next();
                    step += " " + token;
                    app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                            .putExtra("registration_id", token));
                    break;
                }
                case "tap-push": case "dismiss-push": pushAction(word.equals("tap-push")); break;
                default: throw new IllegalArgumentException("unknown step: " + word);
            }
            System.out.println("\n>>> " + step);
            settle();
            show(step);
        }
        for (ActivityController<? extends Activity> c : screens) c.pause().stop().destroy();
    }

    private Activity top() { return screens.peek().get(); }

    private String tab(int n) {
        TabHost host = (TabHost) top().findViewById(android.R.id.tabhost);
        if (host == null || host.getTabWidget() == null || n >= host.getTabWidget().getTabCount()) {
            throw new AssertionError("no tab " + n + " on this screen");
        }
        host.getTabWidget().getChildTabViewAt(n).performClick();
        return n + " (" + host.getCurrentTabTag() + ")";
    }

    /** Item click on row n of the screen's list; n = -1 is the last row (the "More" row). */
    private String tap(int n) {
        ListView list = findList();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        int pos = n < 0 ? count - 1 : n;
        if (pos < 0 || pos >= count) throw new AssertionError("no row " + n + " (" + count + " rows)");
        list.setSelection(pos);
        layout(top());
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        Button button = firstButton(row);
        if (button != null) {
            button.performClick();
            return n + " (button \"" + button.getText() + "\")";
        }
        if (n < 0) throw new AssertionError("the last row is no \"More\" row");
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        return String.valueOf(n);
    }

    /** A pull-down drag from the top of the list, far enough to start a refresh. */
    private void refresh() {
        ListView list = findList();
        layout(top());
        ViewParent p = list.getParent();
        while (p != null && !(p instanceof SwipeRefreshLayout)) p = p.getParent();
        if (p == null) throw new AssertionError("the list is not in a SwipeRefreshLayout");
        SwipeRefreshLayout srl = (SwipeRefreshLayout) p;
        int[] a = new int[2], b = new int[2];
        srl.getLocationInWindow(a);
        list.getLocationInWindow(b);
        float x = srl.getWidth() / 2f, y = b[1] - a[1] + 10;
        long down = SystemClock.uptimeMillis();
        dispatch(srl, down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 20; i++) dispatch(srl, down, down + i * 16, MotionEvent.ACTION_MOVE, x, y + i * 20);
        dispatch(srl, down, down + 21 * 16, MotionEvent.ACTION_UP, x, y + 400);
    }

    private void dispatch(View v, long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void retry() {
        View bar = top().findViewById(android.R.id.content).findViewWithTag(BAR_TAG);
        Button button = bar == null ? null : firstButton(bar);
        if (button == null) {
            View v = top().findViewById(R.id.noDataRetry);
            button = v != null && v.isShown() ? (Button) v : null;
        }
        if (button == null) throw new AssertionError("no retry bar and no visible noDataRetry button");
        button.performClick();
    }

    private void pushAction(boolean tap) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = nm.getActiveNotifications();
        if (shown.length == 0) throw new AssertionError("no notification is shown");
        StatusBarNotification sbn = shown[shown.length - 1];
        Notification n = sbn.getNotification();
        if (tap) {
            if (n.contentIntent == null) throw new AssertionError("the notification has no contentIntent");
            n.contentIntent.send();
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), sbn.getId());
        } else {
            if (n.deleteIntent != null) n.deleteIntent.send();
            else System.out.println("(the notification has no deleteIntent)");
            nm.cancel(sbn.getTag(), sbn.getId());
        }
    }

    /** Runs the app's work until ~1.5 s pass with nothing new (max ~20 s), opening started activities. */
    private void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0, quiet = 0; i < 200 && quiet < 15; i++) {
            boolean busy = !looper.isIdle() || workersBusy();
            looper.idleFor(Duration.ofMillis(100));
            busy |= openStartedActivities();
            synchronized (crashes) {
                if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    private static boolean workersBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("RestClient")
                    || t.getName().startsWith("uil-pool") && t.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    /** The host's part of startActivity/finish: the started activity becomes the screen. */
    private boolean openStartedActivities() throws Exception {
        boolean changed = false;
        if (!screens.isEmpty() && top().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) screens.peek().restart().resume().topActivityResumed(true);
            changed = true;
        }
        Intent intent;
        while ((intent = nextStarted()) != null) {
            changed = true;
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (!screens.isEmpty() && top().getClass() == cls && singleTop) {
                System.out.println("(intent delivered to the shown " + cls.getSimpleName() + ": onNewIntent)");
                screens.peek().pause().newIntent(intent).resume();
                continue;
            }
            if (!screens.isEmpty()) screens.peek().pause().stop().saveInstanceState(new android.os.Bundle());
            screens.push(Robolectric.buildActivity(cls, intent).setup());
        }
        return changed;
    }

    private Intent nextStarted() {
        Intent i = screens.isEmpty() ? null : shadowOf(top()).getNextStartedActivity();
        return i != null ? i : shadowOf(app).getNextStartedActivity();
    }

    private ListView findList() {
        layout(top());
        ListView list = find(top().getWindow().getDecorView());
        if (list == null) throw new AssertionError("no list on this screen");
        return list;
    }

    private static ListView find(View v) {
        if (!v.isShown()) return null;
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static Button firstButton(View v) {
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = firstButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    private static void layout(Activity a) {
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
    }

    /** Prints the app's log lines, the screen's text and the shown notification; saves the PNG. */
    private void show(String step) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem l : logs.subList(Math.min(logsShown, logs.size()), logs.size())) {
            String line = "  log " + l.tag + ": " + l.msg + (l.throwable != null ? " " + l.throwable : "");
            if ((l.type >= android.util.Log.WARN && logsSeen.add(line))
                    || l.tag.matches("Hoopla|.*zalvara.*|\\w+(Fragment|Activity|Manager|Receiver|Adapter):?")) {
                System.out.println(line);
            }
        }
        logsShown = logs.size();
        if (screens.isEmpty()) {
            System.out.println("(no screen: the app is closed)");
            return;
        }
        Activity a = top();
        layout(a);
        System.out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        StringBuilder out = new StringBuilder();
        text(a.getWindow().getDecorView(), out);
        System.out.print(out);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            System.out.println("notification #" + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.number != 0 ? " | number " + n.number : ""));
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        a.getWindow().getDecorView().draw(new android.graphics.Canvas(bitmap));
        File png = new File(String.format("target/screens/%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "-")));
        try (FileOutputStream f = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void text(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof AbsListView) {
            AbsListView list = (AbsListView) v;
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            out.append("list: ").append(count).append(" rows").append(list.getChildCount() > 0 ? ", shown "
                    + list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition() : "").append('\n');
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                text(list.getChildAt(i), row);
                out.append("row ").append(list.getFirstVisiblePosition() + i).append(": ")
                        .append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
