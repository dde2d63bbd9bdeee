/*
 * Launches the app through StartApp and checks that it brings up a resumed MyNativeActivity, held
 * in the static me, whose isForeground follows pause and resume.
 */
package android.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import libmain.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyNativeActivityTest {
    @Test
    public void startsFromLauncherAndTracksForeground() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.launch();
        Activity activity = controller.get();
        assertTrue(activity instanceof MyNativeActivity);
        assertSame(activity, MyNativeActivity.me);
        assertTrue(activity.isResumed());
        assertTrue(MyNativeActivity.isForeground());
        // Pausing must clear the foreground state and resuming must set it again, not only at
        // creation.
        controller.pause();
        assertFalse(MyNativeActivity.isForeground());
        controller.resume();
        assertTrue(MyNativeActivity.isForeground());
        controller.pause().stop().destroy();
    }
}
