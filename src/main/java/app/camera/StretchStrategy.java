package app.camera;

import android.graphics.Rect;

import g.d.a.w;
import app.camera.q_2;

/** Scales images (non-uniformly) to fill the entire frame. */
public class StretchStrategy extends q_2 {

    @Override
    public float c(w preview, w want) {
        if (preview.a <= 0 || preview.b <= 0) {
            return 0;
        }
        float xDiff = normalizeRatio(1.0f * preview.a / want.a);
        float yDiff = normalizeRatio(1.0f * preview.b / want.b);

        // Prefer a solution that requires the smallest stretch in either dimension.
        float stretchiness = normalizeRatio(1.0f * preview.a / preview.b / (1.0f * want.a / want.b));

        return 1.0f / xDiff / yDiff * (1.0f / stretchiness / stretchiness / stretchiness);
    }

    @Override
    public Rect d(w preview, w want) {
        return new Rect(0, 0, want.a, want.b);
    }

    public static float normalizeRatio(float ratio) {
        if (ratio < 1) {
            return 1.0f / ratio;
        }
        return ratio;
    }
}
