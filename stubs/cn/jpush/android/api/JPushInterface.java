// Stand-in for the JPush SDK's JPushInterface, which no registry serves: it only logs what it is told.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class JPushInterface {

    /**
     * Unlike the JPush SDK's init, this starts no push service.
     */
    public static void init(Context context) {
        Log.i("JPush", "init");
    }

    public static void setBadgeNumber(Context context, int number) {
        Log.i("JPush", "setBadgeNumber " + number);
    }

    public static void requestRequiredPermission(Activity activity) {
        Log.i("JPush", "requestRequiredPermission");
    }
}
