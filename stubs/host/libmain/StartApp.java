/*
 * The host's launcher: Robolectric stands in for the device. It starts the app the way Android's
 * launcher does, from the manifest's MAIN/LAUNCHER activity, and prints what came up.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package libmain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Resolves the launcher intent of this package and takes its activity to resumed. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        System.out.println("launched " + activity.getComponentName().flattenToShortString()
                + " (" + activity.getTitle() + "): resumed=" + activity.isResumed()
                + ", finishing=" + activity.isFinishing()
                + ", window=" + activity.getWindow().getAttributes().getTitle());
    }
}
