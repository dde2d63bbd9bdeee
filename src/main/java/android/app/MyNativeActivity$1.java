package android.app;

import android.view.Window;

class MyNativeActivity$1 implements Runnable {
    final MyNativeActivity this$0;
    final int val$md;

    MyNativeActivity$1(MyNativeActivity myNativeActivity, int i) {
        this.this$0 = myNativeActivity;
        this.val$md = i;
    }

    /**
     * Any nonzero md turns on 128, which is FLAG_KEEP_SCREEN_ON. The static mKeepScreenOn tracks
     * the flag's state.
     */
    public void run() {
        Window window = MyNativeActivity.me.getWindow();
        if (this.val$md == 0) {
            MyNativeActivity.mKeepScreenOn = false;
            window.clearFlags(128);
            return;
        }
        MyNativeActivity.mKeepScreenOn = true;
        window.setFlags(128, 128);
    }
}
