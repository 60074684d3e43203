/*
 * Hosts a full-screen barcode scanner built on a DecoratedBarcodeView and a CaptureManager. The
 * activity forwards each lifecycle, permission, key and state-saving event to the manager, which
 * handles the camera and the scan result. While camera permission is missing, a tip view is shown
 * over the layout, and it is removed when a permission answer arrives.
 */
package com.solvodor.jianzhan.wep;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.web.util.ViewUtils;

public class ScanActivity extends AppCompatActivity {

    public DecoratedBarcodeView barcodeView;
    public CaptureManager captureManager;
    public View permissionSnackbar;

    @TargetApi(Build.VERSION_CODES.M)
    public final void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The tip of an earlier resume goes first, so that only one is shown
            ((ConstraintLayout) findViewById(R.id.layout)).removeView(permissionSnackbar);
            permissionSnackbar = ViewUtils.showTips(this,
                    getString(R.string.permission_tips),
                    findViewById(R.id.layout));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title and fullscreen flags are set before setContentView, because window features
        // must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_scan);

        barcodeView = findViewById(R.id.dbv_custom);
        captureManager = new CaptureManager(this, barcodeView);
        // Scan options come from the launching intent, and savedInstanceState lets the manager
        // restore its state after recreation.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view sees each key first; only keys it does not consume fall through to the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarded so the manager can act on the camera permission answer. The tip is removed
        // afterwards whatever the result.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionSnackbar != null) {
            ConstraintLayout layout = findViewById(R.id.layout);
            layout.removeView(permissionSnackbar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tip check runs before the manager resumes scanning, so it reflects the permission
        // state at resume time.
        checkCameraPermission();
        captureManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

}
