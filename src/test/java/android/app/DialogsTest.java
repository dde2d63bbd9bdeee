/*
 * Drives MyNativeActivity's edit, movie and wait dialogs under Robolectric with a paused main
 * looper, so each step calls idle to run what the activity posted before checking it. The edit
 * test sends key events straight into the dialog and clicks its buttons. The movie test writes a
 * short WAV file, plays it and steps the fake clock until the dialog reports finished. The wait
 * test shows a ProgressDialogWait and checks its window and content.
 */
package android.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.mywidget.ProgressDialogWait;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own set-up
     * activity.
     */
    private final MyNativeActivity a = Robolectric.buildActivity(MyNativeActivity.class).setup().get();

    /**
     * Runs the tasks queued on the main looper so far; anything the activity posts becomes visible
     * only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void key(Dialog d, int action, int code) {
        d.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /**
     * Sends down then up; the Back checks below show that some keys act only on the up event.
     */
    private static void press(Dialog d, int code) {
        key(d, KeyEvent.ACTION_DOWN, code);
        key(d, KeyEvent.ACTION_UP, code);
    }

    @Test
    public void editDialogCutsTextAndRecordsTypingOkEnterCancelBack() {
        // Full-screen mode is turned on here so the test can later check that EndEditDialog puts
        // the decor value back.
        a.setFullScreenMode(1);
        a.SetEditDialogText("abcdefgh");
        // The length limit, set after the text, cuts "abcdefgh" to its first five characters,
        // "abcde".
        a.SetEditDialogTextMaxLength(5);
        a.StartEditDialog();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && a.IsEditDialogShowing());
        assertEquals("abcde", a.mEditText.getText().toString());
        // DEL removes the final e and X adds x, giving "abcdx"; this marks the text as modified
        // but neither finishes nor cancels.
        press(d, KeyEvent.KEYCODE_DEL);
        press(d, KeyEvent.KEYCODE_X);
        assertEquals("abcdx", a.GetEditDialogText());
        assertTrue(a.IsEditDialogModified());
        assertFalse(a.IsEditDialogFinished() || a.IsEditDialogCanceled());
        press(d, KeyEvent.KEYCODE_ENTER);
        assertTrue(a.IsEditDialogFinished());
        a.mEditDialogCancelButton.performClick();
        assertTrue(a.IsEditDialogCanceled());
        View decor = a.getWindow().getDecorView();
        // 4102 is the value setFullScreenMode(1) gives the decor in ScreenTest, and EndEditDialog
        // must restore it after it was cleared.
        decor.setSystemUiVisibility(0); // the bars came back while the dialog was up
        a.EndEditDialog();
        idle();
        assertFalse(d.isShowing() || a.IsEditDialogShowing());
        assertEquals(4102, decor.getSystemUiVisibility());

        // A second start on the same activity begins with both flags clear, so they are reset for
        // each dialog.
        a.StartEditDialog();
        idle();
        d = ShadowDialog.getLatestDialog();
        assertFalse(a.IsEditDialogFinished() || a.IsEditDialogCanceled());
        a.mEditDialogOkButton.performClick();
        assertTrue(a.IsEditDialogFinished());
        // Back does nothing on key down. On key up it only sets the cancel flag, and the dialog
        // stays up until CancelEditDialog closes it.
        key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertFalse(a.IsEditDialogCanceled());
        key(d, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(a.IsEditDialogCanceled() && d.isShowing());
        a.CancelEditDialog();
        idle();
        assertFalse(d.isShowing());
    }

    /** 16-bit mono PCM WAV, written at test time. */
    private static File wav(File dir, int ms) throws Exception {
        // At 8000 samples a second, 1000 ms gives n = 8000 samples, so the buffer is a 44-byte
        // header plus 16000 data bytes.
        int rate = 8000, n = rate * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian RIFF header: chunk size 36 + 2n, then a 16-byte fmt block with format 1
        // (PCM). It sets one channel, 8000 Hz, 16000 bytes a second, 2-byte frames and 16 bits a
        // sample, then gives the data size 2n.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        // A sine wave of amplitude 8000 that advances 0.25 radian per sample, about 318 Hz, well
        // inside the 16-bit range.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i / 4.0)));
        File f = new File(dir, "tone.wav");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b.array());
        }
        return f;
    }

    /**
     * The window bit 128 and the activity's own keep-screen value must both show it on.
     */
    private boolean screenKeptOn() {
        return (a.getWindow().getAttributes().flags & 128) != 0 && a.getKeepScreenOn() == 1;
    }

    @Test
    public void movieDialogPlaysMadeFileAndPutsKeepScreenBack() throws Exception {
        File f = wav(a.getCacheDir(), 1000);
        // Keep-screen starts off, so the test can see the movie turn it on and EndMovieDialog turn
        // it off again.
        a.setKeepScreenOn(0);
        a.StartMovieDialog(f.getPath(), 0.5f);
        idle();
        MyNativeActivity.MovieDialog d = a.mMovieDialog;
        assertTrue(a.IsMovieDialogShowing() && screenKeptOn());
        View surface = d.findViewById(R.id.idMovieView);
        assertTrue(surface instanceof SurfaceView && surface.isShown());
        assertSame(d.findViewById(R.id.idFrameLayout), surface.getParent());
        assertTrue(surface.getParent() instanceof AspectRatioFrameLayout);
        d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 9, 0)); // first 3 s: ignored
        assertTrue(a.IsMovieDialogShowing() && !a.IsMovieDialogCanceled());
        // ExoPlayer's playback thread steps on the fake clock: move it until the movie ends.
        for (int i = 0; i < 1000 && !a.IsMovieDialogFinished(); i++) {
            // Each pass moves the fake clock 10 ms and then sleeps 10 real ms so the playback
            // thread can act; the 1000 passes bound the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Playing to the end both finishes and closes the dialog on its own, without counting as
        // cancelled.
        assertTrue(a.IsMovieDialogFinished() && !a.IsMovieDialogShowing() && !a.IsMovieDialogCanceled());
        a.EndMovieDialog();
        idle();
        assertFalse(screenKeptOn());

        // This time keep-screen is already on, and cancelling must leave it on: the dialog brings
        // back the earlier value instead of clearing it.
        a.setKeepScreenOn(1);
        a.StartMovieDialog(f.getPath(), 1f);
        idle();
        d = a.mMovieDialog;
        assertTrue(d.isShowing());
        a.CancelMovieDialog();
        idle();
        assertTrue(a.IsMovieDialogCanceled() && a.IsMovieDialogFinished() && !d.isShowing() && screenKeptOn());
    }

    @Test
    public void waitDialogShowsWithItsThemeAndLayout() {
        ProgressDialogWait w = new ProgressDialogWait(a);
        w.show();
        idle();
        // The latest dialog is the wait dialog itself, so nothing else was shown in its place.
        assertTrue(w.isShowing() && ShadowDialog.getLatestDialog() == w);
        assertTrue(w.getWindow().isFloating() && w.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // The content view's first child is a ProgressBar, which shows the dialog's own layout was
        // set.
        assertTrue(((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
    }
}
