package com.peltalor.imageprocessing.views;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Live preview of the back camera in portrait. The camera opens with the view, so getCamera works
 * from the start; it is released when the surface goes and reopened by start.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    static final String TAG = CameraPreview.class.getSimpleName();

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private boolean isPreview = false;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        openCamera();
    }

    /**
     * Turned like the photo AddPageActivity rotates: 90 degrees, 270 on the Nexus 5X.
     */
    private void openCamera() {
        mCamera = Camera.open();
        mCamera.setDisplayOrientation(Build.MODEL.equals("Nexus 5X") ? 270 : 90);
        mPreviewSize = mCamera.getParameters().getPreviewSize();
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Opens the camera if needed and starts the preview; does nothing while it runs.
     */
    public void start() {
        if (mCamera == null) {
            openCamera();
        }
        if (!isPreview) {
            try {
                mCamera.setPreviewDisplay(getHolder());
                mCamera.startPreview();
                isPreview = true;
            } catch (IOException e) {
                Log.e(TAG, "preview", e);
            }
        }
    }

    /**
     * Stops the preview; the camera stays open for the next start.
     */
    public void stop() {
        if (mCamera != null && isPreview) {
            mCamera.stopPreview();
        }
        isPreview = false;
    }

    /**
     * On-screen preview width in portrait: the screen width.
     */
    public int getPreviewWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * On-screen preview height in portrait, keeping the camera's preview aspect.
     */
    public int getPreviewHeight() {
        return getPreviewWidth() * mPreviewSize.width / mPreviewSize.height;
    }

    /**
     * Focuses and meters on the area (camera coordinates, -1000..1000; the part outside is cut
     * off).
     */
    public void doTouchFocus(Rect focusRect) {
        Rect area = new Rect(focusRect);
        if (mCamera == null || !area.intersect(-1000, -1000, 1000, 1000)) {
            return;
        }
        List<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(area, 1000));

        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(areas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        mCamera.setParameters(parameters);
        mCamera.autoFocus(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getPreviewWidth(), getPreviewHeight());
    }

    /**
     * (Re)starts the preview on the new surface; one started before it existed shows nothing.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        stop();
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }
}
