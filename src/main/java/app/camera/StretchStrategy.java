/*
 * Ranks preview sizes for a display that stretches the preview to exactly the wanted frame,
 * possibly by different amounts in each direction. getScore penalises the size mismatch on each
 * axis and, cubed, the aspect-ratio mismatch. scalePreview ignores the preview and returns the
 * whole frame.
 */
package app.camera;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

/** Scales images (non-uniformly) to fill the entire frame. */
public class StretchStrategy extends PreviewScalingStrategy {

    @Override
    public float getScore(Size preview, Size want) {
        if (preview.width <= 0 || preview.height <= 0) {
            return 0;
        }
        float xDiff = normalizeRatio(1.0f * preview.width / want.width);
        float yDiff = normalizeRatio(1.0f * preview.height / want.height);

        // Prefer a solution that requires the smallest stretch in either dimension.
        float stretchiness = normalizeRatio(1.0f * preview.width / preview.height / (1.0f * want.width / want.height));

        return 1.0f / xDiff / yDiff * (1.0f / stretchiness / stretchiness / stretchiness);
    }

    @Override
    public Rect scalePreview(Size preview, Size want) {
        return new Rect(0, 0, want.width, want.height);
    }

    /**
     * Folds a ratio below 1 to its reciprocal, so 0.5 and 2 both give 2 and oversize and undersize
     * count alike.
     */
    public static float normalizeRatio(float ratio) {
        if (ratio < 1) {
            return 1.0f / ratio;
        }
        return ratio;
    }
}
