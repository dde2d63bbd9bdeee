package android.app;

class MyNativeActivity$11 implements Runnable {
    final MyNativeActivity this$0;

    MyNativeActivity$11(MyNativeActivity myNativeActivity) {
        this.this$0 = myNativeActivity;
    }

    public void run() {
        if (this.this$0.mMovieDialog != null) {
            // stopMovie does nothing once the player has been released. The keep-screen setting
            // stored in mMovieDialogKeepScreenOn is restored even when no dialog exists.
            this.this$0.mMovieDialog.stopMovie();
            this.this$0.mMovieDialog.dismiss();
            this.this$0.mMovieDialog = null;
        }
        if (this.this$0.mMovieDialogReturnFullScreen) {
            this.this$0.setFullScreenMode(1);
        }
        this.this$0._setKeepScreenOn(this.this$0.mMovieDialogKeepScreenOn);
    }
}
