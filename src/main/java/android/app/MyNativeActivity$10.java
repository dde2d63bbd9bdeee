package android.app;

class MyNativeActivity$10 implements Runnable {
    final MyNativeActivity this$0;
    final String val$_movieFile;
    final float val$_volume;

    MyNativeActivity$10(MyNativeActivity myNativeActivity, String str, float f) {
        this.this$0 = myNativeActivity;
        this.val$_movieFile = str;
        this.val$_volume = f;
    }

    public void run() {
        this.this$0.mMovieDialog = this.this$0.new MovieDialog(MyNativeActivity.me, android.R.style.Theme_NoTitleBar_Fullscreen);
        // 8 is FLAG_NOT_FOCUSABLE. The movie window does not take input focus.
        this.this$0.mMovieDialog.getWindow().setFlags(8, 8);
        if (this.this$0.mMovieDialogReturnFullScreen) {
            // 4102 is 4096 + 4 + 2: the immersive-sticky, fullscreen and hide-navigation system UI
            // flags.
            this.this$0.mMovieDialog.getWindow().getDecorView().setSystemUiVisibility(4102);
        }
        this.this$0.mMovieDialog.show();
        // A non-null error string means playback never started, so the movie is marked finished
        // right away.
        if (this.this$0.mMovieDialog.openMovie(this.val$_movieFile, this.val$_volume) != null) {
            this.this$0.mMovieDialogFinished = true;
        }
    }
}
