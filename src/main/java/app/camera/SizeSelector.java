/*
 * Chooses the camera preview size and its on-screen rectangle through a swappable
 * PreviewScalingStrategy, which defaults to FitScaleStrategy. selectBestSize swaps the desired
 * width and height when the display is portrait before asking the strategy. getPreviewRect passes
 * desiredSize as it is stored.
 */
package app.camera;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

import java.util.List;

public class SizeSelector {
    public PreviewScalingStrategy strategy = new FitScaleStrategy();
    /**
     * Only stored and returned by getOrientation; no selection step reads it.
     */
    public int orientation;
    /**
     * May be null; getDesiredSize then returns null, and selectBestSize hands that null to the
     * strategy.
     */
    public Size desiredSize;

    public SizeSelector(int orientation, Size desiredSize) {
        this.orientation = orientation;
        this.desiredSize = desiredSize;
    }

    public Size selectBestSize(List<Size> previewSizes, boolean isDisplayPortrait) {
        Size displayDesiredSize = getDesiredSize(isDisplayPortrait);
        Size bestPreviewSize = strategy.getBestPreviewSize(previewSizes, displayDesiredSize);
        return bestPreviewSize;
    }

    public Size getDesiredSize(boolean isDisplayPortrait) {
        if (desiredSize == null) {
            return null;
        }
        return isDisplayPortrait ? desiredSize.rotate() : desiredSize;
    }

    public int getOrientation() {
        return orientation;
    }

    public Rect getPreviewRect(Size previewSize) {
        return strategy.scalePreview(previewSize, desiredSize);
    }

    public void setStrategy(PreviewScalingStrategy strategy) {
        this.strategy = strategy;
    }
}
