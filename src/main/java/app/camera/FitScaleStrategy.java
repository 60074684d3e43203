package app.camera;

import android.graphics.Rect;
import android.util.Log;

import g.d.a.w;
import app.camera.q_2;

/** Scales images so that they fit entirely within the frame. */
public class FitScaleStrategy extends q_2 {
    public static final String TAG = "n";

    @Override
    public float c(w preview, w want) {
        if (preview.a <= 0 || preview.b <= 0) {
            return 0;
        }

        w scaled = preview.d(want);
        float scaleUp = 1.0f * scaled.a / preview.a;
        if (scaleUp > 1) {
            scaleUp = (float) Math.pow(1.0f / scaleUp, 1.1);
        }

        // How much not used on the left (or right)?
        float xDiff = 1.0f * want.a / scaled.a;

        // How much not used on the top (or bottom)?
        float yDiff = 1.0f * want.b / scaled.b;

        // Prefer a solution that both scales and doesn't use much frame.
        float crop = xDiff * yDiff;

        return scaleUp * (1.0f / crop / crop / crop);
    }

    @Override
    public Rect d(w preview, w want) {
        w scaled = preview.d(want);

        Log.i(TAG, "Preview: " + preview + "; Scaled: " + scaled + "; Want: " + want);

        int dx = (scaled.a - want.a) / 2;
        int dy = (scaled.b - want.b) / 2;
        return new Rect(-dx, -dy, scaled.a - dx, scaled.b - dy);
    }
}
