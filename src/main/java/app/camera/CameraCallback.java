package app.camera;

import g.d.a.x;

public interface CameraCallback {
    void onSuccess(x result);

    void onError(Exception error);
}
