package com.zalvara.hoopla;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvara.hoopla.challenges.ChallengesManager;
import com.zalvara.hoopla.leaderboards.LeaderboardsManager;
import com.zalvara.hoopla.notifications.HooplaNotificationManager;
import com.zalvara.hoopla.utils.BaseManager;
import com.zalvara.hoopla.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh database and fresh managers for each test (the app keeps them
 * in statics, which outlive a test in Robolectric's class loader), and the app pointed at a
 * TestBackend through its "serverUrl" setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The signed-in user of the tests: id 1, on team 101. */
    public static final String USER = "{\"id\": 1, \"name\": \"Sam\", \"teams\": [{\"id\": 101, \"name\": \"Reds\"}]}";

    protected TestBackend backend;

    @Before
    public void startBackend() throws Exception {
        // Cleared so no database session or manager from an earlier test carries over.
        setStatic(BaseManager.class, "mDaoMaster");
        setStatic(BaseManager.class, "mDaoSession");
        setStatic(UserManager.class, "sInstance");
        setStatic(ChallengesManager.class, "sInstance");
        setStatic(LeaderboardsManager.class, "sInstance");
        setStatic(HooplaNotificationManager.class, "sInstance");
        // Destroyed so the screens' isInited check sets the loader up again for this test.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        backend = new TestBackend();
        // Answered before any screen starts, so the user request finds its reply.
        backend.answer("user", USER);
        // RestClient reads this property on every request, so all requests go to this test's
        // backend.
        Utils.getInstance(RuntimeEnvironment.getApplication()).saveProperty("serverUrl", backend.url());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static void setStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so there is no receiver object.
        field.set(null, null);
    }

    /** Runs the main looper until the app's background work has been quiet for half a second. */
    protected static void idle() {
        // Gives up after 15 s. Quiet means 10 rounds in a row of 50 ms, that is, half a second.
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            // Checked before idle(), so a round that ran work resets the count. The sleep gives
            // request threads time to post their results.
            boolean hadWork = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = hadWork ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the shown TextViews (buttons included) under view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        collect(view, result);
        return result;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> result) {
        // Invisible and gone subtrees add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews and are included. A TextView's own children are not visited.
        if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), result);
            }
        }
    }

    /** The view of row position of list, as its adapter makes it. */
    protected static View row(ListView list, int position) {
        // No convert view is passed, so a new row is built for any position, whether or not the
        // list has laid it out.
        return list.getAdapter().getView(position, null, list);
    }
}
