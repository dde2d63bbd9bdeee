package android.app;

class MyNativeActivity$9 implements Runnable {
    final MyNativeActivity this$0;

    MyNativeActivity$9(MyNativeActivity myNativeActivity) {
        this.this$0 = myNativeActivity;
    }

    /**
     * Dismisses the dialog only if it is still showing, drops the reference either way, then
     * restores full screen if that was requested.
     */
    public void run() {
        if (this.this$0.mEditDialog != null) {
            if (this.this$0.mEditDialog.isShowing()) {
                this.this$0.mEditDialog.dismiss();
            }
            this.this$0.mEditDialog = null;
        }
        if (this.this$0.mEditDialogReturnFullScreen) {
            this.this$0.setFullScreenMode(1);
        }
    }
}
