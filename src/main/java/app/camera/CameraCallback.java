/*
 * Receives either a captured preview frame or the exception that stopped it.
 */
package app.camera;

import com.journeyapps.barcodescanner.SourceData;

public interface CameraCallback {
    void onSuccess(SourceData result);

    void onError(Exception error);
}
