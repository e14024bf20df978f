/*
 * Camera, surface and decoder are kept in step by a few flags. startPreview only runs once a
 * camera is open and the surface exists, so init() and surfaceCreated() each try it, and the
 * second to arrive starts the preview. Frames are pulled one at a time through one-shot preview
 * callbacks. mBusy blocks a new request until the frame is dropped or onDecoded clears it, and
 * mToken, bumped by each stopPreview, lets onDecoded drop results from a preview that has since
 * stopped. stopAndRelease() frees the camera and ends the decode thread.
 */
package com.cynovik.guide.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.cynovik.guide.util.Log;
import com.cynovik.zxing.result.ResultHandler;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview that scans for QR codes. init() opens the camera and starts scanning once the
 * surface exists; each preview frame is decoded on a worker thread, one at a time. A found code
 * goes to the listener on the main thread: true stops scanning (init() resumes it), false goes on.
 */
public class QRScanView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QRScanView";

    public interface OnBarcodeFound {
        boolean onBarcodeFound(ResultHandler resultHandler);
    }

    /**
     * Decode results are posted here, so onDecoded and the listener run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only runnables on the decode thread use the reader, and decode() resets it after every
     * frame.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private OnBarcodeFound mListener;

    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mSurfaceReady;
    private boolean mPreviewing;
    private boolean mScanning; // frames are wanted
    private boolean mBusy; // a frame is requested or being decoded
    private int mToken; // changes when the preview stops, so late decodes are dropped

    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;

    public QRScanView(Context context) {
        this(context, null);
    }

    public QRScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    public void setOnBarcodeFoundListener(OnBarcodeFound listener) {
        mListener = listener;
    }

    /**
     * Opens the camera if needed and (re)starts scanning.
     */
    public void init() {
        // A failed open leaves mCamera null, so init() returns without a thread or mScanning set;
        // a later call retries the open.
        if (mCamera == null) {
            openCamera();
            if (mCamera == null) {
                return;
            }
        }
        // The thread lives until stopAndRelease(), and a repeated init() reuses it.
        if (mDecodeThread == null) {
            mDecodeThread = new HandlerThread(TAG);
            mDecodeThread.start();
            mDecodeHandler = new Handler(mDecodeThread.getLooper());
        }
        // Set before startPreview so that, when the surface is not ready yet, surfaceCreated can
        // start the preview later.
        mScanning = true;
        startPreview();
    }

    public void stopAndRelease() {
        // Cleared first so a later surfaceCreated or a late onDecoded asks for no more frames.
        mScanning = false;
        stopPreview();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        if (mDecodeThread != null) {
            // quit() drops decode jobs still queued; a decode already running still posts its
            // result, which onDecoded ignores because stopPreview changed the token.
            mDecodeThread.quit();
            mDecodeThread = null;
            mDecodeHandler = null;
        }
    }

    private void openCamera() {
        // The first back-facing camera, else the only one there is (e.g. a tablet's front camera).
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        // With camera 0 facing back and camera 1 facing front, i=1 sets id=1 because id is still
        // -1, then i=0 replaces it. Counting down means the lowest-numbered back camera wins.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (id < 0 || info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
            }
        }
        if (id < 0) {
            Log.w(TAG, "no camera");
            return;
        }
        // info is read again because the loop left it holding camera 0, which may not be the
        // chosen one.
        Camera.getCameraInfo(id, info);
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot open camera", e);
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous picture focus refocuses without autoFocus calls; where it is unsupported, the
        // default mode stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        }
        // The size is read back, not chosen; decode() needs it to read the frame bytes.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        mCamera.setDisplayOrientation(getDisplayOrientation(info));
    }

    private int getDisplayOrientation(Camera.CameraInfo info) {
        // Display rotation in degrees; ROTATION_0 leaves 0.
        int degrees = 0;
        switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Mirrored front camera: with sensor orientation 270 and display rotation 0, the
            // result is (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: with sensor orientation 90 and display rotation 90, the result is (90 - 90
        // + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        // An already running preview is kept and only a frame is requested; this is how init()
        // resumes after the listener stopped scanning.
        if (!mPreviewing) {
            try {
                mCamera.setPreviewDisplay(getHolder());
            } catch (IOException e) {
                Log.e(TAG, "cannot show preview", e);
                return;
            }
            mCamera.startPreview();
            mPreviewing = true;
        }
        requestFrame();
    }

    private void stopPreview() {
        if (mCamera != null && mPreviewing) {
            // The pending one-shot callback is cleared so no frame of this preview arrives after
            // the stop.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
        }
        mPreviewing = false;
        // Frees the slot so the next start can request a frame; the new token marks any decode
        // still in flight as stale.
        mBusy = false;
        mToken++;
    }

    private void requestFrame() {
        // At most one frame is outstanding: mBusy stays true from here until the frame is dropped
        // or decoded.
        if (mScanning && mPreviewing && !mBusy) {
            mBusy = true;
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Copied to a local because stopAndRelease() may null the field.
        final Handler decodeHandler = mDecodeHandler;
        // An unrequested frame, or one arriving without a thread or data, is dropped and frees the
        // slot without asking for another.
        if (!mBusy || decodeHandler == null || data == null) {
            mBusy = false;
            return;
        }
        // Token and size are captured now, so the decode is checked against the preview that
        // produced the frame.
        final int token = mToken;
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final Result result = decode(data, width, height);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDecoded(token, result);
                    }
                });
            }
        });
    }

    private Result decode(byte[] data, int width, int height) {
        try {
            // The first width × height bytes are read as the luminance plane over the whole frame,
            // without horizontal reversal.
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException | IllegalArgumentException e) {
            return null; // no code in this frame
        } finally {
            // Runs after every attempt, whether a code was found or not.
            mReader.reset();
        }
    }

    private void onDecoded(int token, Result result) {
        // A stale result returns without touching mBusy, which stopPreview already cleared.
        if (token != mToken) {
            return;
        }
        mBusy = false;
        // After a stop or a found code, the slot is freed but no frame is requested.
        if (!mScanning) {
            return;
        }
        // The preview itself keeps running when the listener returns true; only frame requests
        // stop.
        if (result != null && mListener != null && mListener.onBarcodeFound(new ResultHandler(result))) {
            mScanning = false;
            return;
        }
        // Misses and declined codes ask for the next frame at once, so decodes run back to back.
        requestFrame();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        // The preview restarts only if init() asked for scanning.
        if (mScanning) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // The camera stays open while the surface is gone; surfaceCreated restarts the preview if
        // scanning is still wanted.
        stopPreview();
    }
}
