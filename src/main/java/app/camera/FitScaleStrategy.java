/*
 * Ranks preview sizes for a letterboxed display and positions the chosen one. Size.scaleFit
 * resizes the preview, keeping its aspect ratio, to fit inside the wanted frame. getScore rewards
 * little scaling and little unused frame, and scalePreview centres the result.
 */
package app.camera;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

/** Scales images so that they fit entirely within the frame. */
public class FitScaleStrategy extends PreviewScalingStrategy {
    public static final String TAG = FitScaleStrategy.class.getSimpleName();

    @Override
    public float getScore(Size preview, Size want) {
        if (preview.width <= 0 || preview.height <= 0) {
            return 0;
        }

        Size scaled = preview.scaleFit(want);
        float scaleUp = 1.0f * scaled.width / preview.width;
        if (scaleUp > 1) {
            scaleUp = (float) Math.pow(1.0f / scaleUp, 1.1);
        }

        // How much not used on the left (or right)?
        float xDiff = 1.0f * want.width / scaled.width;

        // How much not used on the top (or bottom)?
        float yDiff = 1.0f * want.height / scaled.height;

        // Prefer a solution that both scales and doesn't use much frame.
        float crop = xDiff * yDiff;

        // Example with scaleUp 1: a 480x360 result in a 480x480 frame gives crop 1 x 1.33 = 1.33,
        // which cubed is 2.37, for a score of about 0.42.
        return scaleUp * (1.0f / crop / crop / crop);
    }

    @Override
    public Rect scalePreview(Size preview, Size want) {
        Size scaled = preview.scaleFit(want);

        Log.i(TAG, "Preview: " + preview + "; Scaled: " + scaled + "; Want: " + want);

        int dx = (scaled.width - want.width) / 2;
        int dy = (scaled.height - want.height) / 2;
        // For that case dy is -60, giving Rect(0, 60, 480, 420); the positive offsets leave equal
        // unused bands above and below.
        return new Rect(-dx, -dy, scaled.width - dx, scaled.height - dy);
    }
}
