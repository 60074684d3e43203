// Stand-in for the Douyin open SDK (sign-in), which no registry serves. authorize asks the Douyin
// app for sign-in; nothing answers on this host.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;

public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String ACTION_AUTHORIZE = "com.bytedance.sdk.open.douyin.AUTHORIZE";

    public final Activity activity;
    public final String clientKey;

    public DouYinOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean authorize(Authorization.Request request) {
        Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(DOUYIN_PACKAGE)
                .putExtra("client_key", clientKey)
                .putExtra("scope", request.scope)
                .putExtra("state", request.state)
                .putExtra("caller_package", activity.getPackageName())
                .putExtra("caller_entry", activity.getPackageName() + ".douyinapi.DouYinEntryActivity");
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
