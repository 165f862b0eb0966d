/*
 * Scans QR codes from the live camera preview. The camera is opened in onResume, after the camera
 * permission is granted, and released in onPause. The preview starts only when both the camera and
 * the surface exist, which startPreview checks because either one may be ready first. Frames are
 * requested one at a time: a frame without a code asks for the next one, and a decoded one opens
 * SaoJieGuo and closes this screen.
 */
package com.obvanix.chali.activity.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;

import java.io.IOException;

/**
 * 扫一扫: decodes the camera's preview frames as QR codes; the first text read opens SaoJieGuo
 * with it as "url", and this screen closes.
 */
public class SaoYiSao extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private ImageView iv_left;
    private TextView tv_title;
    private SurfaceView sv_show;
    private Camera camera;
    /**
     * Set by the SurfaceHolder callbacks; startPreview needs it to be true.
     */
    private boolean hasSurface;
    /**
     * One reader is reused for every frame and reset after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void setView() {
        setContentView(R.layout.activity_sao_yi_sao);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("扫一扫");
        sv_show = (SurfaceView) findViewById(R.id.sv_show);
    }

    @Override
    protected void initData() {
        // Registers for surface events; surfaceChanged starts the preview if the camera is already
        // open.
        sv_show.getHolder().addCallback(this);
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // Uses request code 1; onRequestPermissionsResult then opens the camera or closes the
            // screen.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Toast.makeText(this, "请允许使用相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so no frame is delivered to a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Reset to null so the next onResume opens the camera again.
            camera = null;
        }
    }

    private void openCamera() {
        // Both onResume and the permission result may call this method; the guard keeps the camera
        // from being opened twice.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera and throws if the
            // camera is in use; both cases end below with a toast and finish.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Rotates only the shown preview by 90° for portrait; the frames passed to onPreviewFrame
        // keep the sensor's orientation.
        camera.setDisplayOrientation(90);
        startPreview();
    }

    /** Once both the camera and the surface are there, shows the preview and asks for a frame. */
    private void startPreview() {
        if (camera == null || !hasSurface) {
            return;
        }
        try {
            camera.setPreviewDisplay(sv_show.getHolder());
        } catch (IOException e) {
            return;
        }
        // A one-shot callback delivers only one frame, so each later frame must be asked for
        // again.
        camera.setOneShotPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /** A preview frame (NV21: its first width × height bytes are the luminance). */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Drops a frame that arrives after onPause has released the camera.
        if (this.camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Uses the whole frame without cropping; false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            startActivity(new Intent(this, SaoJieGuo.class).putExtra("url", text));
            // Finishing stops scanning, so only the first decoded text is used.
            finish();
        } catch (ReaderException e) {
            // No code in this frame: ask for the next one.
            camera.setOneShotPreviewCallback(this);
        } finally {
            reader.reset();
        }
    }
}
