/*
 * Full-screen capture screen. onCreate wires the shutter and back buttons, onResume starts the
 * preview once camera permission is granted and otherwise asks for it, and onPause stops the
 * preview. The shutter calls takePicture, and its bytes arrive in cameraCallback. That callback
 * writes them to a file named from the current time and then ends the activity, so each launch
 * yields at most one photo.
 */
package com.solvodor.jianzhan.wep;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.cameraview.CameraView;

import app.web.JsBridge;

import java.io.File;

/**
 * Camera for the page's file input: one shot is written to a file under the FileProvider's paths
 * and its path goes back in the "photo" extra.
 */
public class UvcCameraActivity extends AppCompatActivity {

    public CameraView cameraView;

    public CameraView.Callback cameraCallback = new CameraView.Callback() {

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] data) {
            // Photos go into a jz folder at the root of external storage. The result of mkdirs is
            // not checked, so a folder that already exists is no obstacle.
            File dir = new File(Environment.getExternalStorageDirectory(), "jz");
            dir.mkdirs();
            File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
            // The result is set only when writeFile reports success. Otherwise finish leaves the
            // default RESULT_CANCELED with no photo extra, and the file chooser's caller gets no
            // file.
            if (JsBridge.writeFile(file.getAbsolutePath(), data)) {
                setResult(RESULT_OK, new Intent().putExtra("photo", file.getAbsolutePath()));
            }
            finish();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        cameraView = findViewById(R.id.camera);
        cameraView.addCallback(cameraCallback);

        findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraView.takePicture();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview starts only with the permission already held; otherwise the request goes out
        // under code 1 and this resume shows no preview.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraView.start();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onPause() {
        // The preview stops on every pause and onResume starts it again, so it runs only while
        // this screen is in front.
        cameraView.stop();
        super.onPause();
    }
}
