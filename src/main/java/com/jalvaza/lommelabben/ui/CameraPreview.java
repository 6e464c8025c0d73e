package com.jalvaza.lommelabben.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The camera preview on the camera screen. It shows the camera's picture on its surface and tells
 * the CameraFragment when the surface is there, since the video recorder draws on it too.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /** The open camera; the fragment sets it to null when it releases the camera */
    public Camera mCamera;

    /** The frame that holds this preview, whose size it takes */
    private FrameLayout frameLayout = null;

    /** Told when the surface is ready */
    private CameraFragment parent = null;

    /**
     * @param parentViewIn The fragment's view; the preview is added to its camera frame
     */
    public CameraPreview(Context context, Camera camera, View parentViewIn) {
        super(context);
        this.mCamera = camera;
        getHolder().addCallback(this);
    }

    public void setFrameLayout(FrameLayout frameLayoutIn) {
        this.frameLayout = frameLayoutIn;
    }

    public void setParent(CameraFragment parentIn) {
        this.parent = parentIn;
    }

    /**
     * Shows the camera's picture on this view's surface.
     */
    public void startCameraPreview() {
        if (this.mCamera == null) {
            return;
        }
        try {
            this.mCamera.setPreviewDisplay(getHolder());
            this.mCamera.startPreview();
        } catch (IOException e) {
            System.err.println("Could not start the camera preview: " + e.getMessage());
        }
    }

    /**
     * Stops listening to the surface, e.g. before the camera is released.
     */
    public void removeHolderCallback() {
        getHolder().removeCallback(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.frameLayout != null && this.frameLayout.getWidth() > 0) {
            setMeasuredDimension(this.frameLayout.getWidth(), this.frameLayout.getHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (this.parent != null) {
            this.parent.surfacePreparedInSurfaceView(holder.getSurface());
        }
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview restarts on the changed surface.
        if (this.mCamera != null && holder.getSurface() != null) {
            this.mCamera.stopPreview();
            startCameraPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The fragment stops the preview and releases the camera.
    }
}
