package android.app;

import android.view.WindowManager;

/**
 * These helpers use NotificationChannel (API 26) and layoutInDisplayCutoutMode (API 28), so call
 * them only on those versions or later.
 */
public final class MyNativeActivity$$ExternalSyntheticApiModelOutline0 {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        return notificationChannel;
    }

    public static void noOp() {
    }
}
