/*
 * A surface view that owns an android.hardware.Camera, configures it and sends its preview frames
 * to OnCameraListener objects. The surface callbacks drive the camera's life. surfaceCreated opens
 * and configures the camera and starts a buffered preview. surfaceChanged restarts the preview,
 * and surfaceDestroyed releases the camera and sets the field to null. Frames arrive in
 * onPreviewFrame in one reused byte array, which is handed to listeners and queued again. A
 * GestureDetector handles taps: a confirmed single tap toggles the focus mode on a worker thread,
 * and a double tap is forwarded to listeners.
 */
package net.dorlelio.android.pecaenc.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import net.dorlelio.android.pecaenc.listener.OnCameraListener;

public class CameraView extends SurfaceView
        implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {
    private static final String LOG_TAG = "PecaEncCameraView";
    private GestureDetector gestureDetector;
    /**
     * The only frame buffer. getBufferSize() sizes it from the current preview parameters, and it
     * is queued again after every frame.
     */
    private byte[] mCallbackBuffer;
    /**
     * Written by the focus worker threads; onCameraFocusChanged reads it to decide which mode to
     * switch to.
     */
    private boolean autoFocus = false;
    private Camera camera;
    /**
     * Holds the requested width until surfaceCreated replaces it with the preview width the camera
     * accepted; imageHeight follows the same rule.
     */
    private int imageWidth = 320;
    private int imageHeight = 240;
    /**
     * Reported through getParam(); surfaceCreated also clamps a copy of it, in thousandths, to the
     * camera's fps range.
     */
    private int frameRate = 10;
    /**
     * Applied through setDisplayOrientation each time surfaceCreated runs.
     */
    private int rotation = 0;
    private List<OnCameraListener> listeners = new ArrayList<>();
    /**
     * Kept so that changePreviewSize and setPreviewDisable can attach the same surface again.
     */
    private SurfaceHolder holder;

    public CameraView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        setClickable(true);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override public boolean onTouchEvent(MotionEvent motionevent) {
        // The gesture detector sees each event first; the view's own handling runs only when the
        // detector reports the event as unhandled.
        return gestureDetector.onTouchEvent(motionevent) || super.onTouchEvent(motionevent);
    }

    /**
     * Only stores the request. It takes effect the next time surfaceCreated runs, which picks a
     * supported preview size based on imageWidth.
     */
    public void setSize(int w, int h) {
        imageWidth = w;
        imageHeight = h;
    }

    /**
     * 0,90,180,270のみ有効
     */
    public void setRotation(int rotation) {
        // Stored only; setCameraRotation applies it on the next surfaceCreated.
        this.rotation = rotation;
    }

    /**
     * Builds encoder settings from the current size and frame rate. portrait is fixed at 0 and
     * bitrate at 320, and format is left null.
     */
    public EncodeParam getParam() {
        EncodeParam param = new EncodeParam();
        param.width = imageWidth;
        param.height = imageHeight;
        param.framerate = frameRate;
        param.portrait = 0;
        param.bitrate = 320;
        return param;
    }

    /**
     * Releases the camera and runs surfaceCreated again, which reopens it and sends listeners a
     * new size event. The final size is whichever supported size surfaceCreated picks, not
     * necessarily w by h.
     */
    public void changePreviewSize(int w, int h) {
        try {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();

            imageWidth = w;
            imageHeight = h;

            surfaceCreated(holder);
        } catch (Exception e) {
            Log.e(LOG_TAG, "changePreviewSize error " + e.getMessage());
        }
    }

    /*
     * プレビューフォーマットをNV21に変更
     * YCbCr_420_SP (NV21)フォーマットがカメラのデフォルト
     */
    private void setCameraFormat() {
        // Requests NV21 only when the camera reports another format. If the camera refuses, the
        // error is logged and the camera keeps its own format, which getBufferSize later reads
        // back.
        Camera.Parameters currentParams = camera.getParameters();
        if (currentParams.getPreviewFormat() != ImageFormat.NV21) {
            try {
                currentParams.setPreviewFormat(ImageFormat.NV21);
                camera.setParameters(currentParams);
                currentParams = camera.getParameters();
            } catch (Exception e) {
                Log.e(LOG_TAG, "set preview format error " + e.getMessage());
            }
        }
    }

    /**
     * ホワイトバランス設定
     */
    private void setCameraWhiteBalance() {
        // Both settings go into one setParameters call, and any rejection of that call is
        // swallowed.
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    /**
     * プレビューサイズを設定
     */
    private void setSupportedCameraPreviewSize() {
        // Takes the first listed size, then replaces it with each later size whose width is at
        // least imageWidth, so the result is the last such size in list order. For example, widths
        // [640, 320, 176] with imageWidth 320 give 320, while [176, 320, 640] give 640. If no
        // width is large enough, the first size stays.
        Camera.Size size = null;
        List<Camera.Size> previewsizeList = camera.getParameters().getSupportedPreviewSizes();
        for (int i = 0; i < previewsizeList.size(); i++) {
            if (size == null) {
                size = previewsizeList.get(i);
            }
            if (previewsizeList.get(i).width >= imageWidth) {
                size = previewsizeList.get(i);
            }
        }
        try {
            Camera.Parameters cameraParameters = camera.getParameters();
            cameraParameters.setPreviewSize(size.width, size.height);
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.e(LOG_TAG, "size error " + e.getMessage());
        }
    }

    public boolean isCameraFocusAuto() {
        return autoFocus;
    }

    /**
     * Runs on a new thread that waits up to five times 500 ms for a camera, then requests
     * continuous-video focus; listeners are told the result from that thread.
     */
    public void setCameraFocusAuto() {

        Thread t = new Thread(new Runnable() {

            public void run() {
                for (int i = 0; i < 5; i++) {
                    if (camera != null)
                        break;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (camera == null) {
                    fireCameraAutoFocusEvent(false);
                    return;
                }

                try {
                    // サポートしているときはオートフォーカスの設定する
                    Camera.Parameters param = camera.getParameters();
                    param.setFocusMode("continuous-video");
                    camera.setParameters(param);
                    autoFocus = true;
                    fireCameraAutoFocusEvent(true);
                } catch (Exception ex) {
                    // サポートしていないときは１回だけAutoFocusする
                    try {
                        camera.autoFocus(null);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "camera focus error " + e.getMessage());
                    }
                    autoFocus = false;
                    fireCameraAutoFocusEvent(false);
                    return;
                }
            }
        });
        t.start();
    }

    /**
     * Waits for a camera in the same way as the auto variant, then fixes focus at infinity; if no
     * camera appears, listeners are not notified.
     */
    public void setCameraFocusManual() {

        Thread t = new Thread(new Runnable() {

            public void run() {
                try {

                    for (int i = 0; i < 5; i++) {
                        if (camera != null)
                            break;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (camera == null) {
                        return;
                    }
                    // マニュアルフォーカスの設定
                    Camera.Parameters param = camera.getParameters();
                    param.setFocusMode("infinity");
                    camera.setParameters(param);
                    autoFocus = false;
                    fireCameraAutoFocusEvent(false);

                } catch (Exception ex) {
                    Log.e(LOG_TAG, "camera focus error " + ex.getMessage());
                }
            }
        });
        t.start();

    }

    /**
     * Chooses the opposite of the last recorded mode; the switch happens later on a worker thread,
     * which is also where autoFocus gets updated.
     */
    private void onCameraFocusChanged() {
        try {

            if (autoFocus) {
                // オートフォカスのONOFFを切り替える
                setCameraFocusManual();
            } else {
                setCameraFocusAuto();
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "setCameraFocus error " + ex.getMessage());
        }
    }

    /**
     * カメラの向きを設定する
     */
    private void setCameraRotation() {
        // If the camera rejects the orientation, the error is ignored and the current orientation
        // stays.
        try {
            camera.setDisplayOrientation(rotation);
        } catch (Exception e) {
        }
    }

    /**
     * With disable true, only the display surface is detached. Otherwise the holder is attached
     * again, the callback buffer is registered again (allocated here if it is still null), and the
     * preview restarts.
     */
    public void setPreviewDisable(final boolean disable) {
        try {

            if (disable) {
                // プレビューを停止する
                camera.setPreviewDisplay(null);

            } else {
                camera.setPreviewDisplay(holder);
                camera.stopPreview();

                if (mCallbackBuffer == null) {
                    mCallbackBuffer = new byte[getBufferSize()];
                }

                camera.addCallbackBuffer(mCallbackBuffer);
                camera.setPreviewCallbackWithBuffer(this);
                camera.startPreview();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "setPreviewDisable error " + e.getMessage());
        }
    }

    /**
     * All parameter changes come first. Only then are the size read back, listeners notified and
     * the buffer allocated, so all three use the final parameters.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();

            // Attaches and then detaches the holder, leaving no display attached until
            // setPreviewDisable(false) attaches it again.
            camera.setPreviewDisplay(holder);
            camera.setPreviewDisplay(null);

            setCameraFormat();
            setSupportedCameraPreviewSize();
            setCameraRotation();
            setCameraWhiteBalance();

            Camera.Parameters currentParams = camera.getParameters();
            // Replaces the requested size with the size the camera accepted, which is the size
            // that listeners and getParam() then report.
            imageWidth = currentParams.getPreviewSize().width;
            imageHeight = currentParams.getPreviewSize().height;
            // Clamps frameRate*1000 into the camera's fps range, which the API gives in
            // thousandths of a frame per second; for example, 10 with a range of 15000–30000
            // becomes 15000.
            int[] fpsrange = new int[2];
            currentParams.getPreviewFpsRange(fpsrange);
            int msecFrameRate = frameRate * 1000;
            if (msecFrameRate < fpsrange[0])
                msecFrameRate = fpsrange[0];
            if (msecFrameRate > fpsrange[1])
                msecFrameRate = fpsrange[1];
            try {
                // Requests 20 to 30 frames per second, given in thousandths; if the camera rejects
                // this range, the exception is ignored and the camera keeps its own range.
                currentParams.setPreviewFpsRange(20000, 30000);
                camera.setParameters(currentParams);
            } catch (Exception e) {

            }

            currentParams.getPreviewFormat();
            firePreviewSizeChange();

            // Allocated after all parameter changes, so its length matches the frames the camera
            // will deliver.
            mCallbackBuffer = new byte[getBufferSize()];
            camera.addCallbackBuffer(mCallbackBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(LOG_TAG, "surfaceCreated error " + e.getMessage());
        }
    }

    /*
     * Restart the camera preview
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview and sends the current size to listeners again; the new width and
        // height of the surface are not used.
        try {
            camera.stopPreview();
            camera.getParameters();

            camera.startPreview();
            camera.setPreviewCallbackWithBuffer(this);
            firePreviewSizeChange();
        } catch (Exception e) {
            Log.e(LOG_TAG, "surfaceChanged error ", e);
        }

    }

    /**
     * Uses two separate try blocks so the camera is still released when stopping the preview
     * throws. Setting the field to null lets the focus threads see that there is no camera.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {

        try {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            // ignore
        }

        try {
            camera.release();
            camera = null;
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "surfaceDestroyed error " + e.getMessage());
        }
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * カメラライブラリから画像を取得するためのバッファ作成
     */
    private int getBufferSize() {
        // Bytes per frame are width × height × bits per pixel / 8; for example, NV21 (12 bits per
        // pixel) at 320x240 gives 320*240*12/8 = 115200.
        Camera.Parameters param = camera.getParameters();
        int imgformat = param.getPreviewFormat();
        int bitsperpixel = ImageFormat.getBitsPerPixel(imgformat);
        Camera.Size camerasize = param.getPreviewSize();
        return (camerasize.width * camerasize.height * bitsperpixel) / 8;
    }

    /**
     * Listeners get the buffer synchronously on the thread that delivers camera callbacks. The
     * buffer is queued again as soon as they return and a later frame overwrites it, so a listener
     * that keeps the data must copy it.
     */
    @Override public void onPreviewFrame(byte[] data, Camera camera) {
        fireCameraFrameEvent(data);
        // バッファの再登録
        camera.addCallbackBuffer(mCallbackBuffer);
    }

    /**
     * Removing first keeps one entry per listener and puts a re-added listener last.
     */
    public void addCameraListener(OnCameraListener listener) {
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void removeCameraFrameListener(OnCameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called from the focus worker threads, so listeners run off the UI thread.
     */
    public void fireCameraAutoFocusEvent(boolean autoFocus) {
        for (int i = 0; i < listeners.size(); i++) {
            OnCameraListener listener = listeners.get(i);
            listener.onCameraAutoFocus(autoFocus);
        }
    }

    public void fireCameraDoubleTapEvent() {
        for (int i = 0; i < listeners.size(); i++) {
            OnCameraListener listener = listeners.get(i);
            listener.onCameraDoubleTapEvent();
        }
    }

    public void fireCameraFrameEvent(byte[] frameBuffer) {
        for (int i = 0; i < listeners.size(); i++) {
            OnCameraListener listener = listeners.get(i);
            listener.onCameraPreview(frameBuffer);
        }
    }

    public void firePreviewSizeChange() {
        for (int i = 0; i < listeners.size(); i++) {
            OnCameraListener listener = listeners.get(i);
            listener.onCameraPreviewSizeChanged(imageWidth, imageHeight);
        }
    }

    /**
     * Required by AutoFocusCallback; the one-shot focus passes a null callback, so this class
     * never registers itself here.
     */
    @Override public void onAutoFocus(boolean success, Camera camera) {
    }

    class GestureListener
            implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        /**
         * Forwards the event to listeners; single taps go to onSingleTapConfirmed, which the
         * detector reports only when no second tap follows.
         */
        public boolean onDoubleTap(MotionEvent motionevent) {
            fireCameraDoubleTapEvent();
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent motionevent) {
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent motionevent) {
            onCameraFocusChanged();
            return false;
        }

        public boolean onDown(MotionEvent motionevent) {
            return false;
        }

        public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float velocityX, float velocityY) {
            return false;
        }

        public void onLongPress(MotionEvent motionevent) {

        }

        public boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float distanceX,
                float distanceY) {
            return false;
        }

        public void onShowPress(MotionEvent motionevent) {

        }

        public boolean onSingleTapUp(MotionEvent motionevent) {
            return false;
        }
    }

}
