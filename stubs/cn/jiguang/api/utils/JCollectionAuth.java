// Stand-in for the JPush SDK's JCollectionAuth, which no registry serves: it only logs what it is told.
package cn.jiguang.api.utils;

import android.content.Context;
import android.util.Log;

public class JCollectionAuth {

    public static void setAuth(Context context, boolean auth) {
        Log.i("JPush", "setAuth " + auth);
    }
}
