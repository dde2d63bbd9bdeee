package android.app;

import android.view.Window;

class MyNativeActivity$2 implements Runnable {
    final MyNativeActivity this$0;
    final int val$md;

    MyNativeActivity$2(MyNativeActivity myNativeActivity, int i) {
        this.this$0 = myNativeActivity;
        this.val$md = i;
    }

    /**
     * Any nonzero md sets 8192, which is FLAG_SECURE and blocks screenshots. mInhibitScreenShot
     * tracks the flag's state.
     */
    public void run() {
        Window window = MyNativeActivity.me.getWindow();
        if (this.val$md == 0) {
            MyNativeActivity.mInhibitScreenShot = false;
            window.clearFlags(8192);
            return;
        }
        MyNativeActivity.mInhibitScreenShot = true;
        window.setFlags(8192, 8192);
    }
}
