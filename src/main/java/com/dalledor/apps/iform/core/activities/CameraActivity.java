package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.IOException;

public class CameraActivity extends Activity implements Camera.AutoFocusCallback, Camera.ErrorCallback,
        Camera.PictureCallback, Camera.PreviewCallback, Camera.ShutterCallback, SurfaceHolder.Callback {

    private SurfaceView _cameraDisplay;
    private SurfaceHolder _holder;

    Camera _camera;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        _cameraDisplay = (SurfaceView) findViewById(R.id.camera_display);
        _holder = _cameraDisplay.getHolder();
        _holder.addCallback(this);
        // Camera preview needs SURFACE_TYPE_PUSH_BUFFERS before API 11. Later releases set it
        // automatically and ignore this call.
        _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        Button takePictureButton = (Button) findViewById(R.id.take_picture);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZLog.d("CameraActivity", "Calling Camera.takePicture");
                // this is passed as the shutter and JPEG callback, so onPictureTaken() gets the
                // JPEG data. No second picture may be asked for before it arrives (takePicture()
                // throws), so the button takes one tap.
                v.setEnabled(false);
                _camera.takePicture(CameraActivity.this, null, CameraActivity.this);
            }
        });
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    @Override
    public void onShutter() {
        ZLog.d("CameraActivity", "onShutter");
    }

    @Override
    public void onError(int error, Camera camera) {
        ZLog.d("CameraActivity", "onError");
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        ZLog.d("CameraActivity", "onPictureTaken");
        // The JPEG goes back to the caller (ImageEditor) in the extra "data".
        setResult(RESULT_OK, new Intent().putExtra("data", data));
        finish();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        ZLog.d("CameraActivity", "onPreviewFrame");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // surfaceChanged() follows surfaceCreated(), where _camera is opened (none: the screen is
        // closing). setParameters() throws if the camera does not support a size, so only supported
        // sizes are asked for: the smallest picture holding 480 x 480, and the surface's size for
        // the preview where the camera has it (else its own preview size stays).
        if (_camera == null) return;
        Camera.Parameters params = _camera.getParameters();
        Camera.Size picture = null;
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            if (size.width >= 480 && size.height >= 480
                    && (picture == null || size.width * size.height < picture.width * picture.height)) {
                picture = size;
            }
        }
        if (picture != null) params.setPictureSize(picture.width, picture.height);
        if (params.getSupportedPreviewSizes().contains(_camera.new Size(width, height))) params.setPreviewSize(width, height);
        _camera.setParameters(params);
        _camera.startPreview();
        // autoFocus() is valid only while the preview is running, so it must come after
        // startPreview().
        _camera.autoFocus(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the first back-facing camera. The call returns null if the device has none, and
        // the screen then closes with no picture.
        _camera = Camera.open();
        if (_camera == null) {
            finish();
            return;
        }

        _camera.setErrorCallback(this);
        try {
            _camera.setPreviewDisplay(_holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera for the next picture.
        if (_camera != null) _camera.release();
    }
}
