/*
 * Captures one or more photos with a CameraView and hands them back to the web layer through the
 * static JsBridge.pendingText, finishing with RESULT_OK. The intent extra "number" chooses the
 * mode. Zero gives a single shot returned as one Base64 string. A positive count runs a loop in
 * which each shot but the last is previewed and then kept, retaken or used to stop early, and the
 * kept shots are returned as a JSON array. photoCount, pictures and currentImage are the state
 * shared between the camera callback and the preview buttons. The camera is started in onResume
 * once permission is held and stopped in onPause.
 */
package com.solvodor.jianzhan.wep;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.cameraview.CameraView;
import com.google.gson.Gson;

import app.web.JsBridge;
import app.web.util.ViewUtils;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.util.ArrayList;

public class CameraActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public CameraView cameraView;
    public TextView modeText;
    public ConstraintLayout previewLayout;
    public ImageView previewImage;

    public View permissionSnackbar;

    /**
     * Counts down once per shot taken. Zero at the start means single-shot mode; in multi-shot
     * mode, reaching zero ends the activity.
     */
    public int photoCount = 0; //需要拍的照片数

    /**
     * Created only when a positive count was requested, sized to that count. Holds the Base64
     * strings of accepted shots in the order they were accepted.
     */
    public ArrayList<String> pictures = null;
    /**
     * Base64 of the shot now on the preview overlay, waiting for next, stop or restart to decide
     * whether it is kept.
     */
    public String currentImage = null;
    public Gson gson = new Gson();


    public View.OnClickListener takePictureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.take_picture) {
                if (cameraView != null) {
                    cameraView.takePicture();
                }
            }
        }

    };

    /**
     * Receives camera events; only onPictureTaken does work, the other two just log.
     */
    public CameraView.Callback cameraCallback = new CameraView.Callback() {

        @Override
        public void onCameraClosed(CameraView cameraView) {
            Log.d("MainActivity", "onCameraClosed");
        }

        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d("MainActivity", "onCameraOpened");
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            // Zero here means single-shot mode, since the multi-shot branch below finishes the
            // activity as soon as its count reaches zero.
            if (photoCount == 0) {
                // NO_WRAP keeps the string free of line breaks. The result is left in
                // JsBridge.pendingText for the caller to read, not put in a result intent.
                JsBridge.pendingText = Base64.encodeToString(data, Base64.NO_WRAP);
                setResult(RESULT_OK);
                finish();
            } else {
                currentImage = Base64.encodeToString(data, Base64.NO_WRAP);
                // With number=3: the first shot leaves 2 and is previewed, the second leaves 1 and
                // is previewed, and the third reaches 0 and ends the loop.
                photoCount--;

                // The last shot of the count is accepted without a preview and joins the list
                // before it is serialized.
                if (photoCount == 0) {
                    pictures.add(currentImage);
                    JsBridge.pendingText = gson.toJson(pictures);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Otherwise the shot waits on the preview overlay while the camera keeps
                    // running behind it; the next, stop and restart buttons decide what happens to
                    // currentImage.
                    previewLayout.setVisibility(View.VISIBLE);
                    MultiTransformation<Bitmap> transition = new MultiTransformation<>(new CenterCrop());
                    // Glide loads the captured byte array directly and center-crops it into the
                    // preview, with the launcher icon as placeholder until it is ready.
                    RequestBuilder<Drawable> drawable = Glide.with(CameraActivity.this).load(data);
                    drawable.apply(RequestOptions.bitmapTransform(transition));
                    drawable.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.ic_launcher));
                    drawable.into(previewImage);
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        cameraView = findViewById(R.id.camera);
        modeText = findViewById(R.id.tv_mode);
        previewLayout = findViewById(R.id.cl_preview);
        previewImage = findViewById(R.id.iv_preview);

        if (cameraView != null) {
            cameraView.addCallback(cameraCallback);
        }

        // A missing extra yields 0, the single-shot mode.
        photoCount = getIntent().getIntExtra("number", 0);

        if (photoCount > 0) {
            pictures = new ArrayList<>(photoCount);
        }

        // 默认关灯
        boolean flash = getIntent().getBooleanExtra("flash", false);
        // The label text is the only record of the flash mode, and the toggle below reads it back.
        // The label set here must therefore match the flash value chosen.
        if (!flash) {
            cameraView.setFlash(0);
            modeText.setText("开灯");
        } else {
            cameraView.setFlash(2);
            modeText.setText("关灯");
        }

        findViewById(R.id.take_picture).setOnClickListener(takePictureListener);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        modeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flash value and the label together, based on the label written in
                // onCreate or by the previous tap.
                if (modeText.getText().toString().equals("关灯")) {
                    cameraView.setFlash(0);
                    modeText.setText("开灯");
                } else {
                    cameraView.setFlash(2);
                    modeText.setText("关灯");
                }
            }
        });

        findViewById(R.id.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts the previewed shot and returns to the live camera. photoCount was
                // already lowered when the shot was taken.
                previewLayout.setVisibility(View.GONE);
                pictures.add(currentImage);
            }
        });

        findViewById(R.id.iv_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts the previewed shot and returns every shot kept so far as a JSON array,
                // even if that is fewer than the requested number.
                pictures.add(currentImage);
                JsBridge.pendingText = gson.toJson(pictures);
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.iv_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewLayout.setVisibility(View.GONE);
                // Drops the previewed shot; nothing is added to pictures, and the shot it took is
                // counted back so that it is taken again.
                currentImage = null;
                photoCount++;
            }
        });
    }

    @Override
    public void onPause() {
        // The camera is released whenever the activity leaves the foreground, and onResume opens
        // it again.
        cameraView.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The tip shown while the system dialog was up is removed, whatever the answer.
        if (permissionSnackbar != null) {
            ConstraintLayout layout = findViewById(R.id.layout);
            layout.removeView(permissionSnackbar);
        }

        // 1 is the request code used both by onResume and by the rationale dialog.
        if (requestCode == 1) { // REQUEST_CAMERA_PERMISSION
            // An interrupted request gives empty arrays and counts as a cancellation. Exactly one
            // permission was requested, so any other array length throws.
            if (grantResults.length == 0) {
                return;
            }
            if (permissions.length != 1 || grantResults.length != 1) {
                throw new RuntimeException("Error on requesting camera permission.");
            }

            // A denial only shows a toast. The camera is not started here; the next onResume
            // checks the permission again and starts it if granted.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.camera_permission_not_granted,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Three paths: start at once when granted, explain first when the system says a rationale
        // should be shown, and otherwise show the tip and ask the system directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraView.start();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            PermissionDialogFragment.newInstance(R.string.camera_permission_confirmation,
                    new String[]{Manifest.permission.CAMERA},
                    1,
                    R.string.camera_permission_not_granted)
                    .show(getSupportFragmentManager(), "dialog");
        } else {
            permissionSnackbar = ViewUtils.showTips(this,
                    getString(R.string.permission_tips),
                    findViewById(R.id.layout));

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }
    }

    /**
     * Explains why the camera is needed before asking again. All its inputs travel in the
     * arguments bundle, so the dialog can be rebuilt from them after recreation.
     */
    public static class PermissionDialogFragment extends DialogFragment {

        public static PermissionDialogFragment newInstance(int messageId,
                                                           String[] permissions,
                                                           int requestCode,
                                                           int notGrantedMessageId) {
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            Bundle args = new Bundle();
            args.putInt("message", messageId);
            args.putStringArray("permissions", permissions);
            args.putInt("request_code", requestCode);
            args.putInt("not_granted_message", notGrantedMessageId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle arguments = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(arguments.getInt("message"))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A missing array throws rather than silently requesting
                                    // nothing. The request's answer reaches the host activity's
                                    // onRequestPermissionsResult.
                                    String[] permissions = arguments.getStringArray("permissions");
                                    if (permissions == null) {
                                        throw new IllegalArgumentException();
                                    }
                                    ActivityCompat.requestPermissions(getActivity(),
                                            permissions, arguments.getInt("request_code"));
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel only shows the not-granted message; no permission
                                    // request is made.
                                    Toast.makeText(getActivity(),
                                            arguments.getInt("not_granted_message"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                    .create();
        }

    }

}
