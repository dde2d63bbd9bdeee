/*
 * Connects a native-code app to Android UI services: native methods declared here are bound when
 * the class loads, and Java methods called from native code drive window flags, a barcode scan,
 * timer alerts, a one-line text entry dialog and a full-screen movie player. Most features follow
 * a polling pattern. A Start call resets status flags and posts work to the UI thread with
 * runOnUiThread, UI callbacks set those flags, and native code reads them back through Is/Get
 * methods. The static field me, set in onCreate, is the activity that the runnables and static
 * setters use for windows and contexts, so onCreate must run before any of them. onActivityResult
 * offers each result to the permission and cloud helpers first, then to the barcode scanner.
 */
package android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.view.WindowCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import net.lorvivik.cloud.CloudManager;
import net.lorvivik.libzxing.scanner.ActivityZxingScanner;
import np.dcc.protect.EntryPoint;

/**
 * Extends NativeActivity so native code drives the app. Methods meant for native callers return
 * ints, using 1/0 for booleans and 0 or -1 for status, rather than Java booleans.
 */
public class MyNativeActivity extends NativeActivity {
    /** Callback code for Activity. */
    private static final int ACTIVITY_LIBZXING_SCANNER = 1;
    /**
     * Request codes must differ from each other so onActivityResult can tell which started
     * activity a result belongs to.
     */
    private static final int ACTIVITY_PHOTO_SHOOT = 2;
    private static final int ACTIVITY_PHOTO_PICKUP = 3;

    /** Layout sizes */
    private static final int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
    /**
     * These equal the generic ViewGroup.LayoutParams constants, which is why MyDialog can also
     * write them into window attributes.
     */
    private static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

    /** System UI flags that hide the bars, for setFullScreenMode and the movie dialog. */
    private static final int FULL_SCREEN_UI_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private static final String LIBNAME = "main";
    private static final String TAG = "MyNativeActivity";

    /** Compile Flag */
    private static final boolean INFO = true;
    private static final boolean DEBUG = false;

    /**
     * Each per-area log switch is derived from INFO or DEBUG, so changing those two constants
     * toggles every area at once; code guarded by a false constant is left out by the compiler.
     */
    private static final boolean notificationInfo = INFO;
    private static final boolean notificationDebug = DEBUG;
    private static final boolean notificationVerbose = false;
    private static final boolean notificationVeryVerbose = false;

    private static final boolean networkInfo = INFO;
    private static final boolean networkDebug = DEBUG;
    private static final boolean networkVerbose = false;
    private static final boolean networkVeryVerbose = false;

    private static final boolean VERBOSE = false;
    private static final boolean VERY_VERBOSE = false;
    private static final boolean RELEASE = false;

    private static final boolean barCodeInfo = INFO;
    private static final boolean barCodeDebug = DEBUG;
    private static final boolean barCodeVerbose = false;
    private static final boolean barCodeVeryVerbose = false;

    private static final boolean photoShootInfo = INFO;
    private static final boolean photoShootDebug = DEBUG;
    private static final boolean photoShootVerbose = false;
    private static final boolean photoShootVeryVerbose = false;

    // Registers the native implementations of this class.
    static {
        // Runs once, when the class is first loaded, before any native method declared below can
        // be called.
        EntryPoint.stub(20);
    }

    /**
     *  Java->Native APIs
     */

    /** Returns "file(line): method()" of the caller, skipping synthetic accessor frames. */
    private static String getCallerInfo() {
        // Frame 0 is getCallerInfo itself, so the search starts at 1. For example, a call from
        // MovieDialog.onTouchEvent may pass through a synthetic access$ method at index 1; that
        // frame is skipped and index 2, onTouchEvent, is reported.
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        int i = 1;
        while (stackTrace[i].getMethodName().contains("$")) ++i;
        return stackTrace[i].getFileName() + "(" + stackTrace[i].getLineNumber() + "): " + stackTrace[i].getMethodName() + "()";
    }

    private native void _y9f_q01();

    public static native Activity getActivity();

    private native void tattoo();

    public native String getObbFile();

    public native float getDpiX();

    public native float getDpiY();

    public native float getRefreshRate();

    public native String getLanguage();

    public native String getCountry();

    public native String getSystemString();

	public native String getCpuInfoString();

    public native int getTimeZone();

    public native int getRotation();

    public native String getFilesDirectoryPath();

    public native String getStorageDirectoryPath();

    public native String getBaseDirectoryPath();

    public void _setKeepScreenOn(int onOff) {
        // The flag change is posted to the UI thread, so getKeepScreenOn can still return the old
        // value until the posted KeepScreenOnSetter has run.
        runOnUiThread(new KeepScreenOnSetter(onOff));
    }

    public void setKeepScreenOn(int onOff) {
        _setKeepScreenOn(onOff);
    }

    public int getKeepScreenOn() {
        // Reads the static flag, which only KeepScreenOnSetter writes, so it reflects the last
        // setter that actually ran.
        return mKeepScreenOn ? 1 : 0;
    }

    public void setInhibitScreenShot(int onOff) {
        // Posted like the keep-screen setter, so getInhibitScreenShot lags until
        // InhibitScreenShotSetter runs on the UI thread.
        runOnUiThread(new InhibitScreenShotSetter(onOff));
    }

    public int getInhibitScreenShot() {
        return mInhibitScreenShot ? 1 : 0;
    }

    /**
     * Static, so it holds no reference to an outer instance; it acts on MyNativeActivity.me
     * instead, which onCreate must already have set.
     */
    private static class KeepScreenOnSetter implements Runnable {
        final int md;

        KeepScreenOnSetter(int md) {
            this.md = md;
        }

        /**
         * Any nonzero md turns on FLAG_KEEP_SCREEN_ON. The static mKeepScreenOn tracks the flag's
         * state.
         */
        public void run() {
            Window window = MyNativeActivity.me.getWindow();
            if (md == 0) {
                MyNativeActivity.mKeepScreenOn = false;
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
            MyNativeActivity.mKeepScreenOn = true;
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private static class InhibitScreenShotSetter implements Runnable {
        final int md;

        InhibitScreenShotSetter(int md) {
            this.md = md;
        }

        /**
         * Any nonzero md sets FLAG_SECURE, which blocks screenshots. mInhibitScreenShot tracks the
         * flag's state.
         */
        public void run() {
            Window window = MyNativeActivity.me.getWindow();
            if (md == 0) {
                MyNativeActivity.mInhibitScreenShot = false;
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                return;
            }
            MyNativeActivity.mInhibitScreenShot = true;
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public native void setVolumeButtonMode(int mode);

    /** A nonzero flag hides the system bars. */
    public void setFullScreenMode(int flag) {
        // mFullScreen is kept so StartEditDialog and StartMovieDialog can record whether full
        // screen must be put back when their dialog closes. Unlike the setters above, this method
        // does not post to the UI thread, so the caller picks the thread; the dialog closers call
        // it from UI-thread runnables.
        mFullScreen = flag;
        getWindow().getDecorView().setSystemUiVisibility(flag != 0 ? FULL_SCREEN_UI_FLAGS : 0);
    }

    public native void OpenBrowser(String url);

    public native void setOrientation();

    public native String UuidGetString();

    public native int ExecApp(String applicationID, String option, String path, String data, String caller, String black, String white, String flags, String flagSets);

    public native int PsPhotoPickupStartSession();
    public native int PsPhotoPickupEndSession();
    public native int PsPhotoPickupIsAvailable();
    public native int PsPhotoShootStartSession(boolean saveAndPut, boolean save);
    public native int PsPhotoShootEndSession();
    public native int PsPhotoShootIsAvailable(int interval);
    public native int PsPhotoGetSignal();
    public native int PsPhotoIsCanceled();
    public native String PsPhotoGetImagePath();
    public native int PsPhotoFlushPictureData();

    public static native void onNativeSample();

    /** Barcode Scan */
    private boolean BcBScanSignal;
    private boolean BcBScanCanceled;
    private int BcBScanFormat;
    private String BcBScanData;

    public int BcBarCodeScanStartSession(int barcodeType) {
        // Ending first clears the signal, cancel flag and data of any earlier scan, so a poller
        // cannot read a stale result.
        BcBarCodeScanEndSession();
        BcBScanFormat = barcodeType;
        Intent intent = new Intent(this, ActivityZxingScanner.class);
        intent.putExtra("BarcodeType", barcodeType);
        // Returns 0 at once. The result arrives later in onActivityResult, so native code polls
        // BcBarCodeScanGetSignal until it reads 1, then checks BcBarCodeScanIsCanceled and
        // BcBarCodeScanGetData.
        startActivityForResult(intent, ACTIVITY_LIBZXING_SCANNER);
        return 0;
    }
    public int BcBarCodeScanEndSession() {
        // BcBScanFormat is left as it is; only the result state is reset.
        BcBScanSignal = false;
        BcBScanCanceled = false;
        BcBScanData = null;
        return 0;
    }
    public int BcBarCodeScanIsAvailable() {
        // FEATURE_CAMERA_ANY counts a camera facing either way.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? 1 : 0;
    }
    public int BcBarCodeScanGetSignal() {
        return BcBScanSignal ? 1 : 0;
    }
    public int BcBarCodeScanIsCanceled() {
        return BcBScanCanceled ? 1 : 0;
    }
    public String BcBarCodeScanGetData() {
        // null before a scan finishes and after a canceled scan.
        return BcBScanData;
    }

    /** Photo Shoot */
    private boolean mPsPhotoSignal;
    private boolean mPsPhotoCanceled;
    private boolean mPsPhotoSave;
    private String mPsPhotoImagePath;
    private Uri mPsPhotoImageUri;
    private long mPsPhotoDateMs;

    private native File PsGetAppPhotoStorageFile();
    private native Uri PsPhotoRecordContentUri(String pictureFileName);

    /** Device Orientation */
    private int mRotationOriginal;
    private int mRotation;
    private int mOrientation;
    /**
     * 0, or the nonzero flag last passed to setFullScreenMode.
     */
    private int mFullScreen;
    private String mObbFile;

    public static native void onActivityCreated();

    private native HashMap getProcMemInfo();
    private native String getProcMemInfoName(byte[] data, int [] array);
    private native long getProcMemInfoSize(byte[] data, int [] array);

    public native int getAvailMemoryKB();
    public native int getUsedMemoryKB();
    public native int getTotalMemoryKB();

    public native int NaNetworkGetReachability();
    public int NtfSetTimerAlertBySecond(int seconds, String title, String message, String sound, int repeat, int repeatInterval, int maxCycle) {
        // Turns a relative delay into an absolute time by adding MyAlarmSystem.int2ul(seconds) to
        // the current epoch milliseconds, then follows the NtfSetTimerAlertByTime path.
        return NtfSetTimerAlertByTime(System.currentTimeMillis() + MyAlarmSystem.int2ul(seconds), title, message, sound, repeat, repeatInterval, maxCycle);
    }

	/** date is epoch milliseconds; repeat holds MyAlarmSystem's TIMERALERTFLAG_* bits. Returns 0, or -1 when it can never fire. */
	public int NtfSetTimerAlertByTime(long date, String title, String message, String sound, int repeat, int repeatInterval, int maxCycle) {
		// A new MyAlarmSystem is built for each call and is passed to ReceiveAlarmActivity only if
		// setTimerAlert accepts it.
		MyAlarmSystem myAlarmSystem = new MyAlarmSystem();
		// The argument after sound is the total repeat span, repeatInterval times maxCycle. For
		// example, an interval of 60 and a maxCycle of 5 pass 300.
		if (!myAlarmSystem.setTimerAlert(date, message, title, sound, repeat, repeatInterval, repeatInterval * maxCycle)) {
			return -1;
		}
		ReceiveAlarmActivity.setTimerAlert(getApplicationContext(), myAlarmSystem);
		return 0;
	}

	/** date is local time as "yyyy/MM/dd HH:mm:ss". */
	public int NtfSetTimerAlertByDate(String date, String title, String message, String sound, int repeat, int repeatInterval, int maxCycle) {
		try {
			// A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe.
			// Locale.US keeps the digits ASCII, and the string is read in the device's default
			// time zone. parse(String) ignores any text after the seconds field.
			return NtfSetTimerAlertByTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(date).getTime(), title, message, sound, repeat, repeatInterval, maxCycle);
		} catch (ParseException e) {
			// A malformed date is logged and reported as -1, the same code as an alert that can
			// never fire.
			Log.e(TAG, getCallerInfo() + ": date=[" + date + "]", e);
			return -1;
		}
	}
    public int NtfClearTimerAlert() {
        // These Ntf wrappers pass the application context, which outlives this activity, to
        // ReceiveAlarmActivity. Each wrapper with an int result returns 0 whatever that call does.
        ReceiveAlarmActivity.clearTimerAlert(getApplicationContext());
        return 0;
    }

    public int NtfGetTimerAlertFired() {
        return ReceiveAlarmActivity.getTimerAlertFired(getApplicationContext());
    }

    public int NtfClearTimerAlertFired() {
        ReceiveAlarmActivity.clearTimerAlertFired(getApplicationContext());
        return 0;
    }

    public double NtfGetTimerAlertLastFired() {
        return ReceiveAlarmActivity.getTimerAlertLastFired(getApplicationContext());
    }

	public int NtfClearNotification() {
		ReceiveAlarmActivity.clearNotification(getApplicationContext());
		return 0;
	}

    public native byte[] encryptAES256(byte[] data, byte[] aeskey);
    public native byte[] decryptAES256(byte[] data, byte[] aeskey);

    public native int[] MakeFontBitmap(String utf16, int fontSize, float fontScaleFactor);

    public native void SetNativeFontScaleFactor(float fontScaleFactor);
    public native float GetNativeFontScaleFactor();

    public native void SetNativeFontAscent(float fontAscent);
    public native float GetNativeFontAscent();

	/** String dialog */
    Dialog mEditDialog;
    LinearLayout mEditDialogLayout;
	EditText mEditText;
    KeyListener mEditTextDefaultKeyListener;
	/**
	 * Applied only when the dialog is built, so call SetEditDialogTextMaxLength before
	 * StartEditDialog.
	 */
	int mEditDialogTextMaxLength = 255;
	/**
	 * Input and output of the dialog. The opener calls length() on it, so it must be non-null
	 * before StartEditDialog; the text watcher then overwrites it on every edit.
	 */
	String mEditDialogText;
	private boolean mEditDialogCanceled;
	private boolean mEditDialogFinished;
	private boolean mEditDialogModified;
	/**
	 * Captured in StartEditDialog so EditDialogCloser knows whether to put full screen back.
	 */
	boolean mEditDialogReturnFullScreen;
	boolean mEditDialogShowing;
	Button mEditDialogCancelButton;
	Button mEditDialogOkButton;

    /** Movie Player */
	MovieDialog mMovieDialog;
	private boolean mMovieDialogCanceled;
	boolean mMovieDialogFinished;
	boolean mMovieDialogReturnFullScreen;
	int mMovieDialogKeepScreenOn;

    /**
     * Static; true only between onResume and onPause.
     */
    private static boolean mIsForeground;
    static boolean mKeepScreenOn;
    static boolean mInhibitScreenShot;
    /**
     * Set in onCreate; static so that the runnables and static setter classes can reach the window
     * and context without an outer reference.
     */
    static Activity me;

    private float mFontScaleFactor = 0.6f;
    private float mFontAscent = 5.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so the helpers initialized next, and any runnable posted
        // later, find the activity in place.
        me = this;
        RequestPermissionActivity.Initialize(this);
        CloudManager.Initialize(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CloudManager.GdcOnResume is called on every resume, not only the first.
        mIsForeground = true;
        CloudManager.GdcOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Hands each result to the part that started it: permissions, cloud, then the barcode scanner. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each helper returns true when it consumed the result. Order matters: a request code
        // claimed by an earlier handler never reaches the scanner check.
        if (RequestPermissionActivity.RequestPermissionOnActivityResult(requestCode, resultCode, data)) return;
        if (CloudManager.GdcOnActivityResult(requestCode, resultCode, data)) return;
        if (requestCode == ACTIVITY_LIBZXING_SCANNER) {
            // For example, backing out of the scanner gives RESULT_CANCELED, so canceled is true
            // and the data stays null. The signal is written last, after the data and the cancel
            // flag.
            BcBScanCanceled = resultCode != RESULT_OK || data == null;
            BcBScanData = BcBScanCanceled ? null : data.getStringExtra("SCAN_RESULT");
            BcBScanSignal = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    public static boolean isForeground() {
        return mIsForeground;
    }

    /**
     * Docked at the bottom at full width, with no dimming. FLAG_NOT_TOUCH_MODAL lets touches
     * outside the dialog reach the activity window behind it.
     */
    public class MyDialog extends Dialog {
        public MyDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            WindowManager.LayoutParams lp;
            lp = getWindow().getAttributes();
            lp.width = MATCH_PARENT;
            lp.height = WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            getWindow().setAttributes(lp);
        }
    }

    /** Edit Dialog */
    public void StartEditDialog() {
        // The flags are reset on the caller's thread before the opener is posted.
        // mEditDialogShowing becomes true only once the opener has run, so IsEditDialogShowing can
        // return false right after this call.
        mEditDialogCanceled = false;
        mEditDialogFinished = false;
        mEditDialogModified = false;
        mEditDialogReturnFullScreen = mFullScreen != 0;
        runOnUiThread(new EditDialogOpener());
    }

    public boolean IsEditDialogShowing() {
        return mEditDialogShowing;
    }

    public void CancelEditDialog() {
        // Sets canceled before closing, so a poller never sees the dialog closed without the
        // cancel flag.
        mEditDialogCanceled = true;
        EndEditDialog();
    }

    public void EndEditDialog() {
        // Cleared at once on the caller's thread, before the posted closer dismisses the window.
        mEditDialogShowing = false;
        runOnUiThread(new EditDialogCloser());
    }

    public boolean IsEditDialogCanceled() {
        return mEditDialogCanceled;
    }

    public boolean IsEditDialogFinished() {
        return mEditDialogFinished;
    }

    public boolean IsEditDialogModified() {
        return mEditDialogModified;
    }

    public void SetEditDialogText(String text) {
        mEditDialogText = text;
    }

    public String GetEditDialogText() {
        return mEditDialogText;
    }

    public void SetEditDialogTextMaxLength(int length) {
        mEditDialogTextMaxLength = length;
    }

    private class EditDialogOpener implements Runnable {
        public void run() {
            // Builds a horizontal row: the EditText, with weight 1.0, takes the width left over
            // after the Ok and Cancel buttons.
            mEditDialogLayout = new LinearLayout(MyNativeActivity.me);
            mEditDialogLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            mEditDialogLayout.setGravity(Gravity.CENTER);
            mEditDialogLayout.setOrientation(LinearLayout.HORIZONTAL);
            mEditText = new EditText(MyNativeActivity.me);
            mEditText.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1.0f));
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mEditDialogTextMaxLength)});
            // The watcher is attached before setText, so the filtered initial text is copied back
            // into mEditDialogText and the length used by setSelection matches what the field
            // holds. For example, max length 5 with text "abcdefg" leaves "abcde" and the cursor
            // at 5.
            mEditText.addTextChangedListener(mOnEditTextWatcher);
            // The default listener is saved before it is replaced, so the wrapper can pass
            // ordinary keys on to it.
            mEditTextDefaultKeyListener = mEditText.getKeyListener();
            mEditText.setKeyListener(mOnEditTextKeyListener);
            mEditText.setText(mEditDialogText);
            mEditText.setSelection(mEditDialogText.length());
            mEditText.setMaxLines(1);
            mEditDialogLayout.addView(mEditText);
            mEditDialogOkButton = new Button(MyNativeActivity.me);
            mEditDialogOkButton.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            mEditDialogOkButton.setText("Ok");
            mEditDialogOkButton.setSingleLine(true);
            mEditDialogOkButton.setOnClickListener(mEditDialogOkButtonListener);
            mEditDialogLayout.addView(mEditDialogOkButton);
            mEditDialogCancelButton = new Button(MyNativeActivity.me);
            mEditDialogCancelButton.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            mEditDialogCancelButton.setText("Cancel");
            mEditDialogCancelButton.setSingleLine(true);
            mEditDialogCancelButton.setOnClickListener(mEditDialogCancelButtonListener);
            mEditDialogLayout.addView(mEditDialogCancelButton);
            mEditDialog = new MyDialog(MyNativeActivity.me);
            mEditDialog.setContentView(mEditDialogLayout);
            // Not cancelable, so Back and outside touches do not dismiss the dialog. Back is
            // handled by the key listener instead.
            mEditDialog.setCancelable(false);
            mEditDialog.setOnCancelListener(mOnEditTextCancelListener);
            mEditDialog.setOwnerActivity(MyNativeActivity.me);
            mEditDialog.show();
            // Set only after show() returns, on the UI thread.
            mEditDialogShowing = true;
        }
    }

    private class EditDialogCloser implements Runnable {
        public void run() {
            // Checks for null because the closer can run when no dialog exists, for example after
            // a second EndEditDialog.
            if (mEditDialog != null) {
                if (mEditDialog.isShowing()) {
                    mEditDialog.dismiss();
                }
                mEditDialog = null;
            }
            // Puts full screen back only if it was on when StartEditDialog ran.
            if (mEditDialogReturnFullScreen) {
                setFullScreenMode(1);
            }
        }
    }

    final DialogInterface.OnCancelListener mOnEditTextCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mEditDialogCanceled = true;
        }
    };

    /**
     * Wraps the EditText's default listener. Enter and D-pad center set finished on key down, and
     * Back and Escape set canceled on key up. The other half of each of these keys is consumed, so
     * the default listener never sees them.
     */
    final KeyListener mOnEditTextKeyListener = new KeyListener() {
        @Override
        public int getInputType() {
            // Delegating keeps the keyboard type the EditText would have by default.
            return mEditTextDefaultKeyListener.getInputType();
        }

        @Override
        public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
            switch (keyCode) {
                // Back key down is consumed with no action; the matching key up sets canceled.
                case KeyEvent.KEYCODE_BACK        : break;
                case KeyEvent.KEYCODE_DPAD_CENTER :
                case KeyEvent.KEYCODE_ENTER       : mEditDialogFinished = true; break;
                case KeyEvent.KEYCODE_ESCAPE      : break;
                // Any other key gets the default listener's result, so normal typing works.
                default : return mEditTextDefaultKeyListener.onKeyDown(view, text, keyCode, event);
            }
            return true;
        }

        @Override
        public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER :
                case KeyEvent.KEYCODE_ENTER       : return true;
                case KeyEvent.KEYCODE_BACK        :
                case KeyEvent.KEYCODE_ESCAPE      : mEditDialogCanceled = true; break;
                default : return mEditTextDefaultKeyListener.onKeyUp(view, text, keyCode, event);
            }
            return true;
        }

        @Override
        public void clearMetaKeyState(View view, Editable text, int states) {
            mEditTextDefaultKeyListener.clearMetaKeyState(view, text, states);
        }

        @Override
        public boolean onKeyOther(View view, Editable text, KeyEvent event) {
            return mEditTextDefaultKeyListener.onKeyOther(view, text, event);
        }
    };

    final TextWatcher mOnEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            mEditDialogModified = true;
            // The whole text is copied on each change, so GetEditDialogText always returns the
            // current contents.
            mEditDialogText = sequence.toString();
        }

        @Override
        public void afterTextChanged(Editable sequence) {
        }
    };

    View.OnClickListener mEditDialogOkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only flags the result; native code must call EndEditDialog once it sees
            // IsEditDialogFinished.
            mEditDialogFinished = true;
        }
    };

    View.OnClickListener mEditDialogCancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only sets the flag, unlike CancelEditDialog, so the dialog stays open until native
            // code ends it.
            mEditDialogCanceled = true;
        }
    };

    /** Movie Player */
    public class MovieDialog extends Dialog implements Player.Listener {
        private SimpleExoPlayer mPlayer;

        public MovieDialog(Context context, int theme) {
            super(context, theme);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPlayer = new SimpleExoPlayer.Builder(context).build();
            mPlayer.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    AspectRatioFrameLayout layout = findViewById(R.id.idFrameLayout);
                    // For example, a 1920x1080 video gives a ratio of about 1.78, which the frame
                    // layout uses to size the view.
                    float ratio = (float) width / (float) height;
                    Log.d(TAG, "onVideoSizeChanged() called with: width / height = [" + width + " / " + height + " = " + ratio + "], unappliedRotationDegrees = [" + unappliedRotationDegrees + "], pixelWidthHeightRatio = [" + pixelWidthHeightRatio + "]");
                    layout.setAspectRatio(ratio);
                }
            });
        }

        public boolean IsPlayingMovie() {
            // Counts loading as playing, so the result is true while the file is still buffering.
            return (mPlayer != null && (mPlayer.isLoading() || mPlayer.isPlaying())) ? true : false;
        }

        public void finishMovie() {
            if (mPlayer != null) {
                // Releasing and then nulling the player makes later calls to finishMovie and
                // stopMovie skip the player; finishMovie still sets the finished flag each time.
                mPlayer.release();
                mPlayer = null;
            }
            mMovieDialogFinished = true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // From API 28, short-edges cutout mode and setDecorFitsSystemWindows(false) let the
            // video draw into the cutout and behind the system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Window window = getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(layoutParams);
                    WindowCompat.setDecorFitsSystemWindows(window, false);
                }
            }
            setContentView(R.layout.movieplayer);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // The surface is attached here, when show() creates the dialog. MovieDialogOpener
            // calls openMovie only after show(), so the surface is in place before prepare.
            if (mPlayer != null) {
                SurfaceView view = findViewById(R.id.idMovieView);
                mPlayer.setVideoSurfaceView(view);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // When playback stops, finishMovie sets mMovieDialogFinished for native code.
            // mMovieDialog still refers to the dismissed dialog until MovieDialogCloser runs, and
            // IsMovieDialogShowing returns false because isShowing does.
            if (!isPlaying) {
                finishMovie();
                cancel();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            long d = mPlayer.getCurrentPosition();
            Log.d(TAG, MyNativeActivity.getCallerInfo() + ":touch time:" + d);
            // Touches in the first 3000 ms of playback are ignored. For example, a touch at 2500
            // ms does nothing, while one at 3200 ms cancels and finishes the movie.
            if (d > 3000) {
                mMovieDialogCanceled = true;
                finishMovie();
                cancel();
            }
            return true;
        }

        public String openMovie(String movieFile, float volume) {
            String errorString = null;
            try {
                if (mPlayer != null) {
                    String uriString = "file://" + movieFile;
                    MediaItem item = MediaItem.fromUri(uriString);
                    // Registers this dialog so onIsPlayingChanged can end it when playback stops.
                    mPlayer.addListener(this);
                    mPlayer.setMediaItem(item);
                    mPlayer.setVolume(volume);
                    mPlayer.setPlayWhenReady(true);
                    // prepare loads in the background, so errors found later while loading are not
                    // returned here. The method returns null on success, or when no player exists.
                    mPlayer.prepare();
                }
            } catch (Exception ex) {
                finishMovie();
                // On failure the player has already been released, and the exception's message is
                // returned to the caller.
                errorString = ex.getLocalizedMessage();
            }
            return errorString;
        }

        public void stopMovie() {
            if (mPlayer != null) {
                // Does nothing once the player has been released, so mMovieDialogFinished is left
                // as it was.
                mPlayer.stop();
                finishMovie();
            }
        }
    }

    /** The screen stays on while the movie plays; MovieDialogCloser puts the earlier state back. */
    public void StartMovieDialog(String movieFile, float volume) {
        mMovieDialogCanceled = false;
        mMovieDialogFinished = false;
        mMovieDialogReturnFullScreen = mFullScreen != 0;
        // The keep-screen state is saved before it is forced on, so MovieDialogCloser can restore
        // it.
        mMovieDialogKeepScreenOn = getKeepScreenOn();
        _setKeepScreenOn(1);
        runOnUiThread(new MovieDialogOpener(movieFile, volume));
    }

    public void CancelMovieDialog() {
        mMovieDialogCanceled = true;
        EndMovieDialog();
    }

    public void EndMovieDialog() {
        // Does not set canceled; only CancelMovieDialog or a late touch does.
        runOnUiThread(new MovieDialogCloser());
    }

    public boolean IsMovieDialogShowing() {
        // False before the opener runs, after the closer clears the field, and once the dialog
        // cancels itself.
        return mMovieDialog != null && mMovieDialog.isShowing();
    }

    public boolean IsMovieDialogCanceled() {
        return mMovieDialogCanceled;
    }

    public boolean IsMovieDialogFinished() {
        return mMovieDialogFinished;
    }

    private class MovieDialogOpener implements Runnable {
        final String movieFile;
        final float volume;

        MovieDialogOpener(String movieFile, float volume) {
            this.movieFile = movieFile;
            this.volume = volume;
        }

        public void run() {
            mMovieDialog = new MovieDialog(MyNativeActivity.me, android.R.style.Theme_NoTitleBar_Fullscreen);
            // The movie window does not take input focus.
            mMovieDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // The dialog has its own decor view, so the bars are hidden on its window as well, but
            // only when the app was full screen at start.
            if (mMovieDialogReturnFullScreen) {
                mMovieDialog.getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_UI_FLAGS);
            }
            mMovieDialog.show();
            // A non-null result means the player was already released while the dialog is still
            // showing; native code sees the finished flag and should call EndMovieDialog to
            // dismiss it.
            if (mMovieDialog.openMovie(movieFile, volume) != null) {
                mMovieDialogFinished = true;
            }
        }
    }

    private class MovieDialogCloser implements Runnable {
        public void run() {
            if (mMovieDialog != null) {
                // Stops the player (a no-op if it is already released), dismisses the dialog and
                // drops the reference so IsMovieDialogShowing returns false.
                mMovieDialog.stopMovie();
                mMovieDialog.dismiss();
                mMovieDialog = null;
            }
            if (mMovieDialogReturnFullScreen) {
                setFullScreenMode(1);
            }
            // Restores the value saved in StartMovieDialog; for example, 0 clears the keep-screen
            // flag again.
            _setKeepScreenOn(mMovieDialogKeepScreenOn);
        }
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        // layoutInDisplayCutoutMode exists only from API level 28, so callers must not reach this
        // method on older systems.
        params.layoutInDisplayCutoutMode = mode;
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        // NotificationChannel exists only from API level 26, so callers must check the version
        // before calling this method.
        return new NotificationChannel(id, name, importance);
    }

    public static void noOp() {
    }
}
