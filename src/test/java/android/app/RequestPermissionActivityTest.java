/*
 * Tests RequestPermissionActivity's static request flow under Robolectric. A request starts the
 * activity from the main activity, an explanation dialog appears, and worker threads wait for OK
 * on it before the system request is made. The helpers idle the paused main looper in a loop with
 * short real sleeps, because the dialogs and the request come from other threads. The tests then
 * deliver a grant, a denial or an empty cancelled result by hand through
 * onRequestPermissionsResult. They check the signal and result flags and that the activity
 * finishes.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    /** Idles the paused main looper until the worker threads have done their part (bounded). */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A 5-second real-time limit: the assert fails with "timed out" instead of hanging if the
        // condition never holds.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs what the workers posted to the main thread, and the sleep gives them
            // time to post their next step.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Waits for a showing dialog other than {@code previous}, checks its text, checks that the next
     * step still waits for OK (the worker is given time to run ahead), then presses OK.
     */
    private static AlertDialog pressOk(AlertDialog previous, int textId, BooleanSupplier waiting)
            throws InterruptedException {
        idleUntil(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Excluding previous matters because the explanation dialog stays the latest dialog
            // until the failure dialog replaces it.
            return d != null && d != previous && d.isShowing();
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(textId),
                shadowOf(dialog).getMessage().toString());
        // The pause and idle give the worker a chance to run ahead; if waiting still holds, that
        // step is really blocked on OK.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waiting.getAsBoolean());
        // Pressing OK releases the worker, and the idle that follows lets the dialog close.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    /** From a started app: asks for the camera, presses OK on the explanation, sees the system request. */
    private static RequestPermissionActivity requestCamera(MyNativeActivity main) throws InterruptedException {
        // RequestPermission returns true and starts the activity, but the signal stays false until
        // a result is delivered.
        assertTrue(RequestPermissionActivity.RequestPermission(RequestPermissionActivity.REQUEST_PERMISSIONS_CAMERA));
        assertFalse(RequestPermissionActivity.GetRequestPermissionSignal());
        // Robolectric records the started intent without launching it, so the test builds the
        // activity from that intent itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), started.getComponent().getClassName());
        RequestPermissionActivity req =
                Robolectric.buildActivity(RequestPermissionActivity.class, started).setup().get();
        // No system request may have been made before OK is pressed; afterwards it appears once
        // the worker runs.
        pressOk(null, R.string.text_request_permissions_camera,
                () -> shadowOf(req).getLastRequestedPermission() == null);
        idleUntil(() -> shadowOf(req).getLastRequestedPermission() != null);
        assertEquals(CAMERA, shadowOf(req).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(RequestPermissionActivity.GetRequestPermissionSignal());
        return req;
    }

    @Test
    public void checksThenRequestsCameraAndReportsGrant() throws Exception {
        MyNativeActivity main = Robolectric.buildActivity(MyNativeActivity.class).setup().get();
        // The camera is denied so that CheckPermission reports false and the request path is
        // taken.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        assertFalse(RequestPermissionActivity.CheckPermission(RequestPermissionActivity.REQUEST_PERMISSIONS_CAMERA));
        // Requested only up to SDK 28, so not requested here: treated as granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(RequestPermissionActivity.CheckPermission(RequestPermissionActivity.REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE));
        RequestPermissionActivity req = requestCamera(main);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // The request code comes from the recorded request, so the callback matches what the
        // activity asked for.
        req.onRequestPermissionsResult(shadowOf(req).getLastRequestedPermission().requestCode,
                new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(RequestPermissionActivity.GetRequestPermissionSignal());
        assertTrue(RequestPermissionActivity.GetRequestPermissionResult());
        assertTrue(req.isFinishing());
        assertTrue(RequestPermissionActivity.CheckPermission(RequestPermissionActivity.REQUEST_PERMISSIONS_CAMERA));
    }

    @Test
    public void denialShowsFailureTextThenSignalsWithoutResult() throws Exception {
        // Denied before the activity is built; each loop pass makes a fresh request through the
        // same main activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        MyNativeActivity main = Robolectric.buildActivity(MyNativeActivity.class).setup().get();
        // Denied, then cancelled: an interrupted request delivers empty arrays.
        for (boolean cancelled : new boolean[] {false, true}) {
            RequestPermissionActivity req = requestCamera(main);
            // The explanation dialog is kept so that pressOk waits for the later failure dialog,
            // not this one.
            AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

            req.onRequestPermissionsResult(shadowOf(req).getLastRequestedPermission().requestCode,
                    cancelled ? new String[0] : new String[] {CAMERA},
                    cancelled ? new int[0] : new int[] {PackageManager.PERMISSION_DENIED});
            // After a denial or a cancel the failure text is shown first, and until OK the signal
            // stays unset and the activity keeps running.
            pressOk(explanation, R.string.text_request_permissions_camera_failed,
                    () -> !RequestPermissionActivity.GetRequestPermissionSignal() && !req.isFinishing());
            idleUntil(RequestPermissionActivity::GetRequestPermissionSignal);
            // After OK the signal is set but the result is false, and the activity finishes.
            assertFalse(RequestPermissionActivity.GetRequestPermissionResult());
            assertTrue(req.isFinishing());
        }
    }
}
