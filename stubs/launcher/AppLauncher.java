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
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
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
    /** Robolectric's own TabHost shadow fakes tabs (no indicators, no TabWidget); these let the real code run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private static final int WIDTH = 480, HEIGHT = 800;
    private static final String APP_TAGS = "Hoopla|class com\\.zalvara.*|\\w+(Fragment|Activity|Manager|Receiver|Adapter):?";

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final List<Throwable> crashes = new ArrayList<>();
    private Application app;
    private int shot, logsShown;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // On a device an exception on any thread ends the app.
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
            String word = it.next();
            if (word.isEmpty()) continue;
            String arg = word.matches("tab|tap|register|press") ? it.next().replace('_', ' ') : "";
            String id = word.equals("push") ? it.next() : "", text = word.equals("push") ? it.next().replace('_', ' ') : "";
            String step = (word + " " + arg + id + " " + text).trim();
            System.out.println("\n>>> " + step);
            switch (word) {
                case "tab": tab(Integer.parseInt(arg)); break;
                case "tap": tap(Integer.parseInt(arg)); break;
                case "more": tap(-1); break;
                case "press": press(top().getWindow().getDecorView(), arg); break;
                case "refresh": refresh(); break;
                case "retry": retry(); break;
                case "back": top().finish(); break;
                case "push": app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .putExtra("alert", text).putExtra("notification_id", id)); break;
                case "register": app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                        .putExtra("registration_id", arg)); break;
                case "tap-push": case "dismiss-push": pushAction(word.equals("tap-push")); break;
                default: throw new IllegalArgumentException("unknown step: " + word);
            }
            settle();
            show(step);
        }
        for (ActivityController<? extends Activity> c : screens) c.pause().stop().destroy();
    }

    private Activity top() {
        if (screens.isEmpty()) throw new AssertionError("no screen is shown (the app is closed)");
        return screens.peek().get();
    }

    private void tab(int n) {
        TabHost host = (TabHost) top().findViewById(android.R.id.tabhost);
        if (host == null || n < 0 || n >= host.getTabWidget().getTabCount()) throw new AssertionError("no tab " + n + " here");
        host.getTabWidget().getChildTabViewAt(n).performClick();
        System.out.println("(tab \"" + host.getCurrentTabTag() + "\")");
    }

    /** Item click on row n of the screen's list, or a click on the row's button ("More" row); n = -1: last row. */
    private void tap(int n) {
        ListView list = findList();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        int pos = n < 0 ? count - 1 : n;
        if (pos < 0 || pos >= count) throw new AssertionError("no row " + pos + " (the list has " + count + ")");
        list.setSelection(pos);
        layout(top());
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        Button button = firstButton(row);
        if (button != null) {
            System.out.println("(row " + pos + ": button \"" + button.getText() + "\")");
            button.performClick();
        } else if (n < 0) {
            System.out.println("(no \"More\" row: the list shows every row stored)");
        } else {
            list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        }
    }

    /** A pull-down drag from the top of the list, far enough to start a refresh. */
    private void refresh() {
        ListView list = findList();
        ViewParent p = list.getParent();
        while (p != null && !(p instanceof SwipeRefreshLayout)) p = p.getParent();
        if (p == null) throw new AssertionError("the list is not in a SwipeRefreshLayout");
        SwipeRefreshLayout srl = (SwipeRefreshLayout) p;
        int[] a = new int[2], b = new int[2];
        srl.getLocationInWindow(a);
        list.getLocationInWindow(b);
        float x = srl.getWidth() / 2f, y = b[1] - a[1] + 10;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 21; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + i * 16, action, x, y + Math.min(i, 20) * 20, 0);
            srl.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private void retry() {
        View bar = top().findViewById(android.R.id.content).findViewWithTag("com.cocosw.undobar.UndoBarController");
        View button = bar != null ? firstButton(bar) : top().findViewById(R.id.noDataRetry);
        if (button == null || !button.isShown()) throw new AssertionError("no retry bar and no visible noDataRetry button");
        button.performClick();
    }

    /** The notification shade: tap (contentIntent, auto-cancel) or swipe away (deleteIntent). */
    private void pushAction(boolean tap) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = nm.getActiveNotifications();
        if (shown.length == 0) throw new AssertionError("no notification is shown");
        StatusBarNotification sbn = shown[shown.length - 1];
        Notification n = sbn.getNotification();
        if (tap && n.contentIntent == null) throw new AssertionError("the notification has no contentIntent");
        if (tap) n.contentIntent.send();
        else if (n.deleteIntent != null) n.deleteIntent.send();
        else System.out.println("(the notification has no deleteIntent)");
        if (!tap || (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), sbn.getId());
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

    /** The system's part of startActivity and finish: the started activity becomes the screen. */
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
            if (!screens.isEmpty()) screens.peek().pause().stop().saveInstanceState(new Bundle());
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
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Clicks the shown button whose text is text (any case), e.g. the list's "Completed" button. */
    private static void press(View root, String text) {
        Button button = shownButton(root, text);
        if (button == null) throw new AssertionError("no button \"" + text + "\" on this screen");
        button.performClick();
    }

    private static Button shownButton(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text)) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = shownButton(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    private static Button firstButton(View v) {
        if (v instanceof Button) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = firstButton(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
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
            if (l.tag.matches(APP_TAGS) || l.type >= Log.ERROR || l.throwable != null) {
                System.out.println("  log " + l.tag + ": " + l.msg + (l.throwable != null ? " " + l.throwable : ""));
            }
        }
        logsShown = logs.size();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            System.out.println("notification #" + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.number != 0 ? " | number " + n.number : ""));
        }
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
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        a.getWindow().getDecorView().draw(new Canvas(bitmap));
        File png = new File(String.format("target/screens/%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "-")));
        try (FileOutputStream f = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /** Shown TextViews (and Buttons) in order; a list as "row i: text | text". */
    private static void text(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof AbsListView) {
            AbsListView list = (AbsListView) v;
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            out.append("list: ").append(count).append(" rows").append(list.getChildCount() == 0 ? "" : ", shown "
                    + list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition()).append('\n');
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
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            text(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
