/*
 * Tests ActivityZxingScanner under Robolectric by playing its camera by hand. startScanner opens a
 * scan session on MyNativeActivity, builds the scanner activity from the intent the session
 * starts, and brings up its preview surface; by then one preview buffer is queued. scan copies a
 * synthetic NV21 frame into the last queued buffer, fires the preview callback, and waits until
 * the scanner either finishes or queues a buffer again. endScanner hands the scanner's result back
 * to MyNativeActivity, whose Bc getters the tests then check. The fields hold the session of the
 * test in progress and are replaced by each startScanner.
 */
package net.lorvivik.libzxing.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.MyNativeActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityZxingScannerTest {
    private static final String QR_TEXT = "scan me: 42";
    /**
     * Thirteen digits whose last is the valid check digit, as EAN13Writer needs for a 13-digit
     * input.
     */
    private static final String EAN_TEXT = "5901234123457";

    private MyNativeActivity host;
    private Intent request;
    private ActivityController<ActivityZxingScanner> controller;
    private ActivityZxingScanner scanner;
    private Camera camera;

    @Test
    public void scansQrCodeAndHandsTextToSession() throws Exception {
        // Type 1 reads QR codes; the next test shows it passes over EAN-13, which type 2 reads.
        startScanner(1);
        // Drawn at half the frame's shorter side, so the turned code fits with a white margin all
        // round.
        assertTrue(scan(frame(new QRCodeWriter().encode(QR_TEXT, BarcodeFormat.QR_CODE, side() / 2, side() / 2))));
        assertEquals(QR_TEXT, endScanner());
        assertEquals(1, host.BcBarCodeScanGetSignal());
        assertEquals(0, host.BcBarCodeScanIsCanceled());
        assertEquals(QR_TEXT, host.BcBarCodeScanGetData());
        // The camera is released once the scanner has ended.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void readsOnlyTheSessionsFormatsAndKeepsScanningOtherFrames() throws Exception {
        startScanner(1);
        // 3/5 of the shorter side wide and 1/5 tall; since frame turns the code, its width runs
        // along the frame's height, which is never less than that side.
        BitMatrix ean = new EAN13Writer().encode(EAN_TEXT, BarcodeFormat.EAN_13, side() * 3 / 5, side() / 5);
        // False here means the scanner queued its buffer again for another frame instead of
        // ending.
        assertFalse(scan(frame(ean)));
        // A blank frame holds nothing to read and also keeps the scanner going.
        assertFalse(scan(frame(null)));
        assertTrue(scan(frame(new QRCodeWriter().encode(QR_TEXT, BarcodeFormat.QR_CODE, side() / 2, side() / 2))));
        assertEquals(QR_TEXT, endScanner());
        // A new host and session; type 2 reads the same EAN frame that type 1 passed over.
        startScanner(2);
        assertTrue(scan(frame(ean)));
        assertEquals(EAN_TEXT, endScanner());
        assertEquals(EAN_TEXT, host.BcBarCodeScanGetData());
    }

    @Test
    public void backCancelsTheSession() {
        startScanner(1);
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        // Back ends with a result other than RESULT_OK, so no text comes back, yet the host is
        // still signalled, with the canceled flag set.
        assertNull(endScanner());
        assertEquals(1, host.BcBarCodeScanGetSignal());
        assertEquals(1, host.BcBarCodeScanIsCanceled());
    }

    @Test
    public void leavingFreesTheWaitingScanAndReturningScansAgain() throws Exception {
        startScanner(1);
        SurfaceView surface = findSurface(scanner.getWindow().getDecorView());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
        // Taken after the surface change, so it is the scan thread of this preview, which must end
        // once the surface goes.
        Thread waiting = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mPreview"), "mScanPreviewThread");
        controller.pause().stop();
        // The surface's destruction is delivered to each registered callback by the test itself,
        // as a display would do when the activity leaves.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        // Waits up to 5 s; a thread still alive after that is one stuck waiting for a frame that
        // will never come.
        waiting.join(5000);
        assertFalse("the scan thread still waits for a frame after the surface went", waiting.isAlive());
        controller.restart().start().resume();
        // Back in front, the surface is created and sized anew, so a new scan can start and read
        // the next frame.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
        assertTrue(scan(frame(new QRCodeWriter().encode(QR_TEXT, BarcodeFormat.QR_CODE, side() / 2, side() / 2))));
        assertEquals(QR_TEXT, endScanner());
    }

    @Test
    public void turnedCropFitsWithSwappedExtentsAndReadsCounterClockwise() {
        byte[] frame = new byte[4 * 3];
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) i;
        // 3 x 2 read straight from column 2 would leave the 4-wide frame; turned, it reads columns 2-3, rows 0-2.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, 4, 3, 2, 0, 3, 2, false);
        source.setRotateCounterClockwiseInCrop(true);
        // Frame values equal their index, row * 4 + column. Each output row is one frame column
        // read top to bottom, rightmost first: row 0 is column 3 (3, 7, 11) and row 1 is column 2
        // (2, 6, 10).
        assertArrayEquals(new byte[] {3, 7, 11, 2, 6, 10}, source.getMatrix());
        assertArrayEquals(new byte[] {2, 6, 10}, source.getRow(1, null));
    }

    /** Starts MyNativeActivity, opens a session, builds the scanner it asks for and reports its preview surface. */
    private void startScanner(int type) {
        host = Robolectric.buildActivity(MyNativeActivity.class).setup().get();
        host.BcBarCodeScanStartSession(type);
        // The intent is kept, so that endScanner answers this same request and the host matches it
        // to its session.
        request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(ActivityZxingScanner.class.getName(), request.getComponent().getClassName());
        // Built from the session's own intent, so the scanner gets whatever the session put in it.
        controller = Robolectric.buildActivity(ActivityZxingScanner.class, request).setup();
        scanner = controller.get();
        // The camera the scanner opened, read from its private field so the test can feed frames
        // to it and inspect it.
        camera = ReflectionHelpers.getField(scanner, "mCamera");
        SurfaceView surface = findSurface(scanner.getWindow().getDecorView());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Creation and a size are reported with the surface view's own extents, as a display would
        // do. The check below relies on the scanner having queued exactly one preview buffer by
        // then.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
        assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
    }

    /**
     * Depth-first over the view tree; gives the first SurfaceView found, or null when there is
     * none.
     */
    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Plays the camera: fills the buffer the scanner queued last with the frame and hands it over, then
     * waits until the scanner either ends (true) or queues its buffer again for the next frame (false).
     */
    private boolean scan(byte[] frame) throws InterruptedException {
        ShadowCamera shadowCamera = shadowOf(camera);
        List<byte[]> buffers = shadowCamera.getAddedCallbackBuffers();
        // The shadow keeps every buffer ever added, so a growing count is the sign that the
        // scanner queued a buffer for the next frame.
        int queued = buffers.size();
        // The buffer added last is the one the scanner is waiting to have filled.
        byte[] buffer = buffers.get(queued - 1);
        // The frame is exactly one preview-sized NV21 image, the size the buffer was queued for.
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        shadowCamera.invokePreviewCallback(buffer);
        long deadline = System.currentTimeMillis() + 20000;
        // Decoding runs off the main thread, so the loop keeps idling the main looper, where
        // finishing and requeuing take effect, and allows up to 20 s.
        while (!scanner.isFinishing() && buffers.size() == queued) {
            assertTrue("the scanner neither ended nor asked for another frame", System.currentTimeMillis() < deadline);
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return scanner.isFinishing();
    }

    /** Ends the scanner, hands its result to MyNativeActivity, and returns the text it gave. */
    private String endScanner() {
        // Result code and intent are read before the scanner is destroyed.
        int resultCode = shadowOf(scanner).getResultCode();
        Intent result = shadowOf(scanner).getResultIntent();
        controller.pause().stop().destroy();
        shadowOf(host).receiveResult(request, resultCode, result);
        // SCAN_RESULT is read only for RESULT_OK; a canceled scan gives null.
        return resultCode == Activity.RESULT_OK ? result.getStringExtra("SCAN_RESULT") : null;
    }

    /** The preview frame's shorter side. */
    private int side() {
        // For a 640 x 480 preview this gives 480, and a QR code drawn at side() / 2 is 240 points
        // square.
        Camera.Size size = camera.getParameters().getPreviewSize();
        return Math.min(size.width, size.height);
    }

    /**
     * An NV21 frame of the preview size, white, with the code drawn black at its centre turned a quarter
     * clockwise: a portrait display shows the landscape frame so, and the scanner reads it turned back.
     */
    private byte[] frame(BitMatrix code) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter of
        // the points, each a pair: 640 x 480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        // 128 is neutral chroma, so the frame is plain grey-scale and only luminance carries the
        // code.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        if (code != null) {
            // The code is turned, so its height runs along the frame's width and its width along
            // the frame's height; left and top centre it that way.
            int left = (width - code.getHeight()) / 2;
            int top = (height - code.getWidth()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // Code point (x, y) lands on frame row top + x, column left + H - 1 - y. With
                    // H = 3, the code's top-left (0, 0) lands at row top, column left + 2, the top
                    // right of the block, as a quarter turn clockwise puts it.
                    if (code.get(x, y)) nv21[(top + x) * width + left + code.getHeight() - 1 - y] = 0;
                }
            }
        }
        return nv21;
    }
}
