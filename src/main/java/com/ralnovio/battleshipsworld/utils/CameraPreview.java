/*
 * Shows a live preview from a Camera supplied by the caller on this SurfaceView. The surface
 * callbacks drive it: creation attaches the holder and starts the preview, and each size or format
 * change stops, reattaches and restarts it. The camera is never opened or released here, so that
 * stays with the caller.
 */
package com.ralnovio.battleshipsworld.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder previewHolder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and changed.
        previewHolder = getHolder();
        previewHolder.addCallback(this);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	if (previewHolder.getSurface() == null) {
			return;
		}
		// Stops the preview before reattaching so that the restart uses the current surface. A
		// failure here is only printed, so the restart below still runs.
		try {
			this.camera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.camera.setPreviewDisplay(previewHolder);
			this.camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
