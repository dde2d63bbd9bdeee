/*
 * Shows a camera preview centred inside a ViewGroup and decodes barcodes from its frames on a
 * background thread. The surface callbacks drive the order of work: setCamera hands in the camera,
 * surfaceCreated attaches the display, surfaceChanged starts the preview with a single callback
 * buffer and starts the scan thread, and surfaceDestroyed stops both. Each frame reaches
 * onPreviewFrame, which stores the buffer and releases a latch that the scan thread waits on. The
 * scan thread decodes a cropped region with a ZXing reader; on failure it re-queues the same
 * buffer, and on success it passes the text to ActivityZxingScanner.onScanBarcode on the UI thread
 * and ends.
 */
package net.lorvivik.libzxing.scanner;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A basic Camera preview class
 * 
 * @see ActivityZxingScanner
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback {
	private static final String LOG_TAG = "CameraPreview";
	private Activity mParent;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;
	private Camera.Size mPreviewSize;
	private List<Camera.Size> mSupportedPreviewSizes;
	private Camera mCamera;
	/**
	 * Written by the UI thread and read by the scan thread, hence volatile; once true, the scan
	 * loop exits at its next check.
	 */
	volatile boolean mTerminateScanThread;
	/**
	 * True only between surfaceChanged and stopPreviewCallback; the scan thread re-queues the
	 * frame buffer to the camera only while it is set.
	 */
	volatile boolean mReadyPreviewCallback = false;
	/**
	 * Released once per frame by onPreviewFrame, and by stopPreviewCallback; the scan thread replaces
	 * it with a fresh latch before it hands the buffer back to the camera, surfaceChanged before it
	 * starts a new scan thread.
	 */
	private CountDownLatch mScanPreviewThreadLatch = new CountDownLatch(1);
	private String mLastScanText;
	/**
	 * The one buffer the camera fills, shared by the camera callback and the scan thread;
	 * surfaceChanged allocates it and the scan thread hands it back after each failed decode.
	 */
	volatile private byte[] mPreviewFrameData;
	private int mPreviewScreenWidth, mPreviewScreenHeight;
	/**
	 * Bit mask of wanted formats: 1 QR, 2 EAN-13/8, 4 UPC-A/E, 8 ITF, 0x10 ITF_UNCHECK.
	 */
	private int mBarcodeFormat;
	private boolean mAutoFocusMode;
	private boolean mMirrorReverse;

	/**
	 * Created while the view is constructed, so delayed auto-focus requests run on that thread's
	 * looper.
	 */
	private Handler mAutoFocusHandler = new Handler();
	/**
	 * All log switches chain to veryVerbose, so they are all false and every guarded log call is
	 * skipped.
	 */
	private static final Boolean veryVerbose = false, verbose = veryVerbose, debug = verbose, info = debug;
	/**
	 * False through the same chain, so onLayout and the crop computation always take their
	 * non-fill branches.
	 */
	private static final Boolean FILL_WITH_PREVIEW = info;

	/** Returns "file(line): method()" of the caller, skipping synthetic accessor frames. */
	private static String getCallSite() {
		// Index 0 of the trace is getCallSite itself, so the search for the caller starts at index
		// 1.
		StackTraceElement[] stackTrace = new Exception().getStackTrace();
		int site = 1;
		// Method names holding '$' belong to generated accessors for inner classes; they are
		// skipped so the log names the real caller.
		while (stackTrace[site].getMethodName().contains("$")) {
			site++;
		}

		return stackTrace[site].getFileName() + "(" + stackTrace[site].getLineNumber() + ")" + ": " + stackTrace[site].getMethodName() + "()";
	}

	/**
	 * Body of the scan thread: the crop rectangle, reader and hints are worked out once per
	 * thread, then each frame is decoded in the loop below.
	 */
	private final Runnable mScanPreview = new Runnable() {
		@Override
		public void run() {
			if (veryVerbose) Log.v(LOG_TAG, getCallSite() + " - mScanPreviewThread(): start");
			int imageWidth = mPreviewSize.width;
			int imageHeight = mPreviewSize.height;
			if (info) Log.i(LOG_TAG, "mScanPreviewThread(): " + getCallSite() + ": mPreviewSize=(" + mPreviewSize.width + "," + mPreviewSize.height + "), mPreviewScreen=(" + mPreviewScreenWidth + "," + mPreviewScreenHeight + ")");
			int scanLeft = 0;
			int scanTop = 0;
			int scanWidth = 0;
			int scanHeight = 0;
			// Crops to the part of the frame under the viewfinder view, scaled from screen pixels
			// to preview pixels, then centred.
			View v = ActivityZxingScanner.getViewFinder();
			int r = ActivityZxingScanner.getMyOrientation();
			switch (r) {
				// Here the screen axes are swapped relative to the camera frame. Example: preview
				// 1280x720, screen 720x1280, viewfinder 600x600: cameraWider is false, so
				// scanWidth = 1280*600/720 = 1066 and scanHeight = 1066; clamping to height 720
				// gives 720x720, and centring gives left 280, top 0.
				case 1:
				case 3:
				{
					boolean cameraWider = mPreviewSize.height * mPreviewScreenWidth >= mPreviewScreenHeight * mPreviewSize.width;
					if (FILL_WITH_PREVIEW) {
						if (!cameraWider) {
							scanHeight = mPreviewSize.width * v.getHeight() / mPreviewScreenHeight;
							scanWidth = scanHeight * v.getWidth() / v.getHeight();
						} else {
							scanWidth = mPreviewSize.height * v.getWidth() / mPreviewScreenWidth;
							scanHeight = scanWidth * v.getHeight() / v.getWidth();
						}
					} else {
						if (cameraWider) {
							scanHeight = mPreviewSize.height * v.getHeight() / mPreviewScreenHeight;
							scanWidth = scanHeight * v.getWidth() / v.getHeight();
						} else {
							scanWidth = mPreviewSize.width * v.getWidth() / mPreviewScreenWidth;
							scanHeight = scanWidth * v.getHeight() / v.getWidth();
						}
					}
					// The two clamps shrink the rectangle to fit the frame while keeping the
					// viewfinder's aspect ratio.
					if (mPreviewSize.width < scanWidth) {
						scanHeight = scanHeight * mPreviewSize.width / scanWidth;
						scanWidth = mPreviewSize.width;
					}
					if (mPreviewSize.height < scanHeight) {
						scanWidth = scanWidth * mPreviewSize.height / scanHeight;
						scanHeight = mPreviewSize.height;
					}
					scanLeft = (mPreviewSize.width - scanWidth) / 2;
					scanTop = (mPreviewSize.height - scanHeight) / 2;
					break;
				}
				// Here scanHeight is measured along the frame's width and scanWidth along its
				// height, so the clamps and the centring pair them crosswise.
				case 0:
				case 2:
				{
					// Compares aspect ratios by cross-multiplying, which avoids integer division.
					boolean cameraWider = mPreviewSize.width * mPreviewScreenWidth >= mPreviewScreenHeight * mPreviewSize.height;
					if (FILL_WITH_PREVIEW) {
						if (!cameraWider) {
							scanHeight = mPreviewSize.width * v.getHeight() / mPreviewScreenHeight;
							scanWidth = scanHeight * v.getWidth() / v.getHeight();
						} else {
							scanWidth = mPreviewSize.height * v.getWidth() / mPreviewScreenWidth;
							scanHeight = scanWidth * v.getHeight() / v.getWidth();
						}
					} else {
						if (cameraWider) {
							scanWidth = mPreviewSize.width * v.getWidth() / mPreviewScreenHeight;
							scanHeight = scanWidth * v.getHeight() / v.getWidth();
						} else {
							scanHeight = mPreviewSize.height * v.getHeight() / mPreviewScreenWidth;
							scanWidth = scanHeight * v.getWidth() / v.getHeight();
						}
					}
					// Example: preview 1280x720, screen height 720, viewfinder 600x300,
					// cameraWider true: scanWidth = 1280*600/720 = 1066, scanHeight = 533;
					// scanWidth exceeds 720, so scanHeight = 533*720/1066 = 360 and scanWidth =
					// 720, giving left (1280-360)/2 = 460 and top 0.
					if (mPreviewSize.width < scanHeight) {
						scanWidth = scanWidth * mPreviewSize.width / scanHeight;
						scanHeight = mPreviewSize.width;
					}
					if (mPreviewSize.height < scanWidth) {
						scanHeight = scanHeight * mPreviewSize.height / scanWidth;
						scanWidth = mPreviewSize.height;
					}
					scanLeft = (mPreviewSize.width - scanHeight) / 2;
					scanTop = (mPreviewSize.height - scanWidth) / 2;
					break;
				}
			}
			if (info) Log.i(LOG_TAG, getCallSite() + " - mScanPreviewThread(): crop=(" + scanLeft + "," + scanTop + ")-(" + (scanLeft + scanWidth) + "," + (scanTop + scanHeight) + ")");
			Reader reader = new MultiFormatReader();
			List<BarcodeFormat> BarcodeTypes = new ArrayList<BarcodeFormat>();
			Map<DecodeHintType, Object> hMap = new HashMap<DecodeHintType, Object>();
			// TRY_HARDER trades decode speed for accuracy on each frame.
			hMap.put(DecodeHintType.TRY_HARDER, true);
			// The format list follows the mask; setBarcodeFormat turns 0 into 31, so all five bit
			// groups are on by default.
			if ((mBarcodeFormat & 1) != 0) BarcodeTypes.add(BarcodeFormat.QR_CODE);
			if ((mBarcodeFormat & 2) != 0) {
				BarcodeTypes.add(BarcodeFormat.EAN_13);
				BarcodeTypes.add(BarcodeFormat.EAN_8);
			}
			if ((mBarcodeFormat & 4) != 0) {
				BarcodeTypes.add(BarcodeFormat.UPC_A);
				BarcodeTypes.add(BarcodeFormat.UPC_E);
			}
			if ((mBarcodeFormat & 8) != 0) BarcodeTypes.add(BarcodeFormat.ITF);
			if ((mBarcodeFormat & 0x10) != 0) BarcodeTypes.add(BarcodeFormat.ITF_UNCHECK);
			hMap.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeTypes);
			loop: while (true) {
				if (veryVerbose) Log.v(LOG_TAG, getCallSite() + " - mScanPreviewThread(): waiting");
				try {
					// Released by onPreviewFrame when a frame arrives, or by stopPreviewCallback
					// when the scan is to end.
					mScanPreviewThreadLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (veryVerbose) Log.v(LOG_TAG, getCallSite() + " - mScanPreviewThread(): end waiting");
				// Checked after every wake-up, so a stop request ends the thread before it reads
				// the buffer again.
				if (mTerminateScanThread) break;
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(mPreviewFrameData, imageWidth, imageHeight, scanLeft, scanTop, scanWidth, scanHeight, false);
				{
					// Orientation is read again for every frame, while the crop above keeps the
					// values taken when the thread started.
					int orientation = ActivityZxingScanner.getMyOrientation();
					switch (orientation) {
						case 0:
							source.setRotateCounterClockwiseInCrop(true);
							break;
						case 1:
							source.setRotateCounterClockwiseInCrop(false);
							break;
						case 2:
							source.setRotateCounterClockwiseInCrop(true);
							break;
						case 3:
							source.setRotateCounterClockwiseInCrop(false);
							break;
					}
				}
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				try {
					// decode throws when no barcode is found; that case and any other failure go
					// to the catch below.
					String str = reader.decode(bitmap, hMap).getText();
					if (info) Log.i(LOG_TAG, getCallSite() + " - mScanPreviewThread(): read [" + str + "]");
					final String text = str;
					// The callback must run on the UI thread; the scan thread only posts it and
					// then ends itself.
					mParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActivityZxingScanner.onScanBarcode(text);
						}
					});
					mTerminateScanThread = true;
					break loop;
				}
				catch (Exception e) {
					if (veryVerbose) Log.i(LOG_TAG, getCallSite() + " - mScanPreviewThread(): cannot read");
					if (!mTerminateScanThread) {
						// The reader is reused across frames, so its state is cleared before the
						// next attempt.
						reader.reset();
						// The buffer is only re-queued while preview callbacks are still armed;
						// stopPreviewCallback clears this flag under the same lock, so the camera
						// cannot go between the check and the re-queue.
						synchronized (CameraPreview.this) {
							if (mReadyPreviewCallback) {
								// A fresh latch is installed before the buffer goes back, so the
								// next onPreviewFrame releases a latch that is not yet open.
								mScanPreviewThreadLatch = new CountDownLatch(1);
								if (veryVerbose) Log.i(LOG_TAG, getCallSite() + " - mScanPreviewThread(): addCallbackBuffer()");
								mCamera.addCallbackBuffer(mPreviewFrameData);
							}
						}
					} else break;
				}
			}
			if (info) Log.i(LOG_TAG, getCallSite() + " - mScanPreviewThread(): end");
		}
	};
	/**
	 * Placeholder thread that is never started; surfaceChanged replaces it with a new thread
	 * whenever the current one is not alive.
	 */
	private Thread mScanPreviewThread = new Thread(mScanPreview);

	public CameraPreview(Activity parent) {
		super(parent);
		mParent = parent;
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start");

		// Install a SurfaceHolder.Callback so we get notified when the underlying surface is created & destroyed.
		mSurfaceView = new SurfaceView(parent);
		// The SurfaceView is the only child, which onLayout sizes and places.
		addView(mSurfaceView);
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		// Push buffers are required for camera preview on older Android versions; later versions
		// ignore this setting.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": end");
	}

	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start: w=" + w + ", h=" + h);
		final int my_orientation = ActivityZxingScanner.getMyOrientation();
		switch (my_orientation) {
			case 0:
			case 2:
				break;
			default:
				w = h;
				break;
		}
		if (sizes == null) return null;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		for (Camera.Size size : sizes) {
			if (Math.abs(size.height - w) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - w);
			}
		}
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": end: optimalSize=" + optimalSize);
		return optimalSize;
	}

	/* (非 Javadoc)
	 * @see android.hardware.Camera.AutoFocusCallback#onAutoFocus(boolean, android.hardware.Camera)
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start: success=" + success);
		// Re-arms auto-focus every 5 seconds after each result, making a repeating cycle that
		// setAutoFocus(false) breaks by removing pending posts.
		final Camera.AutoFocusCallback preview = this;
		Runnable mAutoFocus = new Runnable() {
			@Override
			public void run() {
				// The camera may have been released within the 5-second delay; surfaceDestroyed
				// sets it to null.
				if (mCamera != null) mCamera.autoFocus(preview);
			}
		};
		mAutoFocusHandler.postDelayed(mAutoFocus, 5000);
	}

	/**
	 * onLayout -- called when having changed SurfaceView resolution
	 * 
	 * @see ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start: changed=" + changed + ", l=" + l + ", t=" + t + ", r=" + r + ", b=" + b);
		if (changed && getChildCount() > 0) {
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			// Saved for the scan thread, which scales the viewfinder from these screen pixels into
			// preview pixels.
			mPreviewScreenWidth = width;
			mPreviewScreenHeight = height;

			int previewWidth = width;
			int previewHeight = height;
			if (mPreviewSize != null) {
				previewWidth = mPreviewSize.width;
				previewHeight = mPreviewSize.height;
			}

			int orientation = ActivityZxingScanner.getMyOrientation();
			// For orientations other than 0 and 2 the preview's width and height are swapped
			// before they are compared with the view.
			if (orientation != 0 && orientation != 2) {
				int swap = previewHeight;
				previewHeight = previewWidth;
				previewWidth = swap;
			}
			if (FILL_WITH_PREVIEW) {
				// Center the child SurfaceView within the parent.
				if (width * previewWidth < height * previewHeight) {
					final int scaledChildWidth = height * previewHeight / previewWidth;
					if (verbose) Log.v(LOG_TAG, getCallSite() + String.format(": child.layout(l=%d, t=%d, r=%d, b=%d)", (width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height));
					child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
				} else {
					final int scaledChildHeight = width * previewWidth / previewHeight;
					if (verbose) Log.v(LOG_TAG, getCallSite() + String.format(": child.layout(l=%d, t=%d, r=%d, b=%d)", 0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2));
					child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
				}
			} else {
				// Center the child SurfaceView within the parent.
				if (width * previewWidth >= height * previewHeight) {
					final int scaledChildWidth = height * previewHeight / previewWidth;
					if (verbose) Log.v(LOG_TAG, getCallSite() + String.format(": child.layout(l=%d, t=%d, r=%d, b=%d)", (width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height));
					child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
				} else {
					final int scaledChildHeight = width * previewWidth / previewHeight;
					if (verbose) Log.v(LOG_TAG, getCallSite() + String.format(": child.layout(l=%d, t=%d, r=%d, b=%d)", 0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2));
					child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
				}
			}
		}
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": end");
	}

	/* (非 Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start: widthMeasureSpec=" + widthMeasureSpec + ", heightMeasureSpec=" + heightMeasureSpec);
		// We purposely disregard child measurements because act as a
		// wrapper to a SurfaceView that centers the camera preview instead
		// of stretching it.
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// resolveSize takes the size offered by the parent, or the minimum if the spec is
		// unspecified, so the view fills what it is given.
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": end");
	}

	/* (非 Javadoc)
	 * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)
	 */
	synchronized
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (veryVerbose) Log.v(LOG_TAG, getCallSite() + ": start");
		// Always the same array given by addCallbackBuffer; the camera does not deliver another
		// frame until the scan thread re-queues it.
		mPreviewFrameData = data;
		// Synchronized with the re-queue in the scan thread and with stopPreviewCallback, so the
		// latch swap and this release cannot interleave.
		mScanPreviewThreadLatch.countDown();
		if (veryVerbose) Log.v(LOG_TAG, getCallSite() + ": end");
	}

	/**
	 * setAutoFocus(boolean sw)
	 * 
	 * @param sw true -- switch on; false -- switch off
	 */
	void setAutoFocus(boolean sw) {
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start: sw=" + sw);
		try {
			// Enabling starts one focus run, and onAutoFocus keeps repeating it; disabling also
			// drops any repeat that is already queued. Failures such as a null camera are caught
			// and printed.
			mAutoFocusMode = sw;
			if (sw) {
				mCamera.autoFocus(this);
			} else {
				mCamera.cancelAutoFocus();
				mAutoFocusHandler.removeCallbacksAndMessages(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBarcodeFormat(int type) {
		// 0 selects every format: 31 is bits 1, 2, 4, 8 and 0x10 together.
		if (type == 0) mBarcodeFormat = 31;
		else mBarcodeFormat = type;
	}

	/**
	 * setCamera(Camera cam)
	 * 
	 * @param cam -- Camera
	 */
	synchronized
	public void setCamera(Camera cam) {
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start");
		// Stops callbacks and the scan thread before the camera reference changes, so the thread
		// never re-queues to a replaced camera.
		stopPreviewCallback();
		mCamera = cam;
		if (mCamera != null) {
			// The preview size drives both the child layout and the scan crop; requestLayout lets
			// onLayout place the child with it. A null camera leaves the old size in place.
			mPreviewSize = mCamera.getParameters().getPreviewSize();
			requestLayout();
		}
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": end");
	}

	void setMirrorReverse(boolean sw) {
		mMirrorReverse = sw;
	}

	public synchronized void stopPreviewCallback() {
		// Cleared first so the scan thread stops re-queuing the buffer, then the thread is asked
		// to end and woken if it waits for a frame.
		mReadyPreviewCallback = false;
		mTerminateScanThread = true;
		// Counting down a latch that is already open does nothing, so repeated calls are harmless.
		mScanPreviewThreadLatch.countDown();
	}

	/* (非 Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start: format=" + format + ", w=" + w + ", h=" + h);
		// Now that the size is known, set up the camera parameters and begin the preview.
		Camera.Parameters parameters = mCamera.getParameters();
		requestLayout();

		mCamera.setParameters(parameters);

		// Important: Call startPreview() to start updating the preview surface.
		mCamera.startPreview();
		int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
		int bytesPerPixel = bitsPerPixel / 8;
		Camera.Size previewSize = parameters.getPreviewSize();
		int previewWidth = previewSize.width;
		int previewHeight = previewSize.height;
		// Sized from the format's bits per pixel; for a 12-bit format such as NV21, 1280x720 needs
		// 1280*720*12/8 = 1,382,400 bytes.
		mPreviewFrameData = new byte[previewWidth * previewHeight * bitsPerPixel / 8];
		// Buffered callbacks deliver frames only into queued buffers, so the single buffer is
		// registered after the callback and the scan thread re-queues it.
		mCamera.setPreviewCallbackWithBuffer(this);
		mCamera.addCallbackBuffer(mPreviewFrameData);
		// A thread asked to stop is let end first, while the flags below still tell it to, so it
		// cannot take them as its own.
		if (mTerminateScanThread) {
			try {
				mScanPreviewThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Set only after any stopped thread has ended, so re-queuing starts again for the new run
		// only.
		mReadyPreviewCallback = true;

		mLastScanText = "";
		mTerminateScanThread = false;
		// A thread starts only once: an ended scan begins again on a new thread with a fresh latch,
		// one still waiting for a frame goes on.
		if (!mScanPreviewThread.isAlive()) {
			mScanPreviewThreadLatch = new CountDownLatch(1);
			mScanPreviewThread = new Thread(mScanPreview);
			mScanPreviewThread.start();
		}
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": end");
	}

	/* (非 Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start");
		// The Surface has been created, tell the camera where to draw.
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, getCallSite() + ": IOException caused by setPreviewDisplay()", e);
		}
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": end");
	}

	/* (非 Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	synchronized
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": start");
		// Surface will be destroyed when we return, so stop the preview.
		stopPreviewCallback();

		if (mCamera != null) {
			mCamera.stopPreview();
			// Dropping the reference stops the repeating auto-focus; a later surface needs
			// setCamera again before surfaceChanged.
			mCamera = null;
		}
		if (verbose) Log.v(LOG_TAG, getCallSite() + ": end");
	}
}
