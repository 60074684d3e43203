package app.camera;

import android.graphics.Rect;

import g.d.a.w;
import app.camera.q_2;

import java.util.List;

public class SizeSelector {
    public q_2 strategy = new FitScaleStrategy();
    public int orientation;
    public w desiredSize;

    public SizeSelector(int orientation, w desiredSize) {
        this.orientation = orientation;
        this.desiredSize = desiredSize;
    }

    public w selectBestSize(List<w> previewSizes, boolean isDisplayPortrait) {
        w displayDesiredSize = getDesiredSize(isDisplayPortrait);
        w bestPreviewSize = strategy.b(previewSizes, displayDesiredSize);
        return bestPreviewSize;
    }

    public w getDesiredSize(boolean isDisplayPortrait) {
        if (desiredSize == null) {
            return null;
        }
        return isDisplayPortrait ? desiredSize.b() : desiredSize;
    }

    public int getOrientation() {
        return orientation;
    }

    public Rect getPreviewRect(w previewSize) {
        return strategy.d(previewSize, desiredSize);
    }

    public void setStrategy(q_2 strategy) {
        this.strategy = strategy;
    }
}
