package app.camera;

import android.graphics.Rect;
import android.util.Log;

import g.d.a.w;
import app.camera.q_2;

/** Scales images so that fill the entire frame and crop any excess outside the frame. */
public class CropScaleStrategy extends q_2 {
    public static final String TAG = "l";

    @Override
    public float c(w preview, w want) {
        if (preview.a <= 0 || preview.b <= 0) {
            return 0;
        }

        w scaled = preview.c(want);
        float scaleUp = 1.0f * scaled.a / preview.a;
        if (scaleUp > 1) {
            scaleUp = (float) Math.pow(1.0f / scaleUp, 1.1);
        }
        // How much left (or right) cropping occurs?
        float xDiff = 1.0f * scaled.a / want.a;

        // How much top (or bottom) cropping occurs?
        float yDiff = 1.0f * scaled.b / want.b;

        // Prefer a solution that both scales and crops evenly;
        float crop = xDiff + yDiff;

        return scaleUp * (1.0f / crop / crop);
    }

    @Override
    public Rect d(w preview, w want) {
        w scaled = preview.c(want);

        Log.i(TAG, "Preview: " + preview + "; Scaled: " + scaled + "; Want: " + want);
        int dx = (scaled.a - want.a) / 2;
        int dy = (scaled.b - want.b) / 2;
        return new Rect(-dx, -dy, scaled.a - dx, scaled.b - dy);
    }
}
