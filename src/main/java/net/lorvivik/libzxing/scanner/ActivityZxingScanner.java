package net.lorvivik.libzxing.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Barcode scanner: shows the camera preview under a view finder and returns the first text read.
 * Started for result with the int extra "BarcodeType" (CameraPreview's format bits); ends with
 * RESULT_OK and the String extra "SCAN_RESULT", or RESULT_CANCELED on Back.
 * 
 * @see CameraPreview
 */
public class ActivityZxingScanner extends Activity {
	private static final String EXTRA_BARCODE_TYPE = "BarcodeType";
	private static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
	/**
	 * The scanner on screen, or the last one; CameraPreview reaches it through the statics below. It is
	 * kept after onDestroy, since a scan thread that starts as its scanner ends still asks for it.
	 */
	private static volatile ActivityZxingScanner sCurrent;
	private View mViewFinder;
	private CameraPreview mPreview;
	private Camera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sCurrent = this;
		FrameLayout layout = new FrameLayout(this);
		mPreview = new CameraPreview(this);
		layout.addView(mPreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// A centered square, three quarters of the screen's shorter side; its size sets the scan crop.
		int side = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 3 / 4;
		GradientDrawable frame = new GradientDrawable();
		frame.setColor(Color.TRANSPARENT);
		frame.setStroke(Math.max(2, side / 100), Color.GREEN);
		mViewFinder = new View(this);
		mViewFinder.setBackground(frame);
		layout.addView(mViewFinder, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
		setContentView(layout);
		mPreview.setBarcodeFormat(getIntent().getIntExtra(EXTRA_BARCODE_TYPE, 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// CameraPreview lets the camera go with its surface, so it is handed in on every return.
		mCamera = Camera.open();
		mPreview.setCamera(mCamera);
	}

	@Override
	protected void onPause() {
		// Stops the scan before the camera goes.
		mPreview.setCamera(null);
		mCamera.release();
		super.onPause();
	}

	/** The view finder of the scanner on screen. */
	public static View getViewFinder() {
		return sCurrent.mViewFinder;
	}

	/** The display rotation (0-3, Surface.ROTATION_*) of the scanner on screen. */
	public static int getMyOrientation() {
		return sCurrent.getWindowManager().getDefaultDisplay().getRotation();
	}

	/** Ends the scanner on screen with RESULT_OK and the text read. */
	public static void onScanBarcode(String text) {
		sCurrent.setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCAN_RESULT, text));
		sCurrent.finish();
	}
}
