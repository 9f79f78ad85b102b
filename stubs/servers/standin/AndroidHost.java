/*
 * Stand-in for the Android host, which this machine lacks: Robolectric runs the app. main launches
 * the launcher activity, MainActivity, as Android would and prints what it set going.
 */
package standin;

import com.britetra.software.nativefindmyiphone.pro.AppRater;
import com.britetra.software.nativefindmyiphone.pro.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AndroidHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + activity.getTitle() + " (" + activity.getPackageName() + "): launch "
                + activity.getSharedPreferences(AppRater.APP_RATER_PREF_FILE, 0).getLong("launch_count", 0)
                + ", network " + activity.connectionUtil.getConnectionType()
                + ", crash handler " + Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());
    }
}
