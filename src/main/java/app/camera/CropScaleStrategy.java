/*
 * Ranks preview sizes for a fill-and-crop display and positions the chosen one. Size.scaleCrop
 * resizes the preview, keeping its aspect ratio, until it covers the wanted frame. getScore
 * rewards little scaling and little overflow, and scalePreview centres the overflow.
 */
package app.camera;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

/** Scales images so that fill the entire frame and crop any excess outside the frame. */
public class CropScaleStrategy extends PreviewScalingStrategy {
    public static final String TAG = CropScaleStrategy.class.getSimpleName();

    @Override
    public float getScore(Size preview, Size want) {
        if (preview.width <= 0 || preview.height <= 0) {
            return 0;
        }

        Size scaled = preview.scaleCrop(want);
        float scaleUp = 1.0f * scaled.width / preview.width;
        if (scaleUp > 1) {
            // A shrink keeps its linear factor, but an enlargement is penalised slightly harder: a
            // 2x upscale gives 0.5^1.1, about 0.47.
            scaleUp = (float) Math.pow(1.0f / scaleUp, 1.1);
        }
        // How much left (or right) cropping occurs?
        float xDiff = 1.0f * scaled.width / want.width;

        // How much top (or bottom) cropping occurs?
        float yDiff = 1.0f * scaled.height / want.height;

        // Prefer a solution that both scales and crops evenly;
        float crop = xDiff + yDiff;

        return scaleUp * (1.0f / crop / crop);
    }

    @Override
    public Rect scalePreview(Size preview, Size want) {
        Size scaled = preview.scaleCrop(want);

        Log.i(TAG, "Preview: " + preview + "; Scaled: " + scaled + "; Want: " + want);
        // Example: scaled 640x480 with want 480x480 gives dx 80, dy 0 and Rect(-80, 0, 560, 480),
        // which hides 80 pixels on each side.
        int dx = (scaled.width - want.width) / 2;
        int dy = (scaled.height - want.height) / 2;
        return new Rect(-dx, -dy, scaled.width - dx, scaled.height - dy);
    }
}
