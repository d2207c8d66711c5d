/*
 * Camera preview surface that sizes itself to a wanted aspect ratio and relays between the camera
 * and whoever wants frames. The camera registers itself as Listener; setting or clearing the frame
 * listener then starts or stops its frame callbacks, so setListener has to come first for that
 * switch to reach the camera. The SurfaceTexture is made only when createTexture is called and is
 * handed out through getSurfaceTexture. A Handler on the main looper is created with the view for
 * posting to the UI thread.
 */
package com.valrevex.streaming.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

/**
 * The camera preview view. It keeps the preview's aspect ratio when measured, hands camera frames
 * to the frame listener and tells the camera (its Listener) to start or stop frame delivery when
 * a frame listener is set or cleared.
 */
public class SurfaceView extends android.view.SurfaceView {

    /** Wanted width:height of the preview; 0 or less means "fill the parent". */
    public static class AspectRatio {
        /**
         * Read at every measure, so a change shows only after the next layout pass.
         */
        public double value;
    }

    /** Receives each camera frame (NV21); the array is reused after the call returns. */
    public interface OnFrameListener {
        void onData(byte[] data);
    }

    /** The camera behind the view. */
    public interface Listener {
        void setFrameCallback();

        void clearPreviewCallback();

        void setZoom(double ratio);
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AspectRatio aspectRatio = new AspectRatio();
    public OnFrameListener onFrameListener;
    public Listener listener;
    public SurfaceTexture surfaceTexture;

    public SurfaceView(Context context) {
        super(context);
    }

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A listener makes the camera deliver frames; null makes it stop.
     */
    public void setOnFrameListener(OnFrameListener onFrameListener) {
        this.onFrameListener = onFrameListener;
        // With no camera listener yet, only the field is stored and the camera is not told.
        if (listener != null) {
            if (onFrameListener != null) {
                listener.setFrameCallback();
            } else {
                listener.clearPreviewCallback();
            }
        }
    }

    public void createTexture() {
        // The API 26 constructor makes a texture detached from any GL texture; older versions need
        // a texture name, here 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            surfaceTexture = new SurfaceTexture(false);
        } else {
            surfaceTexture = new SurfaceTexture(0);
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double ratio = aspectRatio.value;
        if (ratio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The largest size of that ratio that fits inside the space the parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example with ratio 16/9: offered 1080x1920, 1080 > 1920*1.78 is false, so height becomes
        // round(1080/1.78)=608 and the view measures 1080x608; offered 2000x1000, width becomes
        // round(1000*1.78)=1778.
        if (width > height * ratio) {
            width = (int) Math.round(height * ratio);
        } else {
            height = (int) Math.round(width / ratio);
        }
        setMeasuredDimension(width, height);
    }
}
