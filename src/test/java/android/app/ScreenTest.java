/*
 * Sets keep-screen, screenshot inhibition and full-screen mode to 1 and then to 0 on a set-up
 * MyNativeActivity. After idling the main looper, it checks that each setting reaches the window
 * flags or the decor and that the getters report it.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void keepScreenScreenShotAndFullScreenReachTheWindow() {
        MyNativeActivity a = Robolectric.buildActivity(MyNativeActivity.class).setup().get();
        for (int on : new int[] {1, 0}) {
            a.setKeepScreenOn(on);
            a.setInhibitScreenShot(on);
            a.setFullScreenMode(on);
            shadowOf(Looper.getMainLooper()).idle();
            int flags = a.getWindow().getAttributes().flags;
            // Checking 0 after 1 shows that the bits 128 and 8192, and the decor value, are
            // cleared again, not only set.
            assertEquals(on * 128, flags & 128);
            assertEquals(on * 8192, flags & 8192);
            assertEquals(on, a.getKeepScreenOn());
            assertEquals(on, a.getInhibitScreenShot());
            assertEquals(on * 4102, a.getWindow().getDecorView().getSystemUiVisibility());
        }
    }
}
