// Stand-in for the Douyin open SDK (sign-in), which no registry serves. authorize asks the Douyin
// app for sign-in (nothing answers on this host); handleIntent reads the answer that the Douyin app
// sends to caller_entry, in the extras named below.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String ACTION_AUTHORIZE = "com.bytedance.sdk.open.douyin.AUTHORIZE";

    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MSG = "error_msg";
    public static final String EXTRA_AUTH_CODE = "auth_code";
    public static final String EXTRA_STATE = "state";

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
                .putExtra(EXTRA_STATE, request.state)
                .putExtra("caller_package", activity.getPackageName())
                .putExtra("caller_entry", activity.getPackageName() + ".douyinapi.DouYinEntryActivity");
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERROR_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        Authorization.Response response = new Authorization.Response();
        response.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        response.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
        response.authCode = intent.getStringExtra(EXTRA_AUTH_CODE);
        response.state = intent.getStringExtra(EXTRA_STATE);
        handler.onResp(response);
        return true;
    }
}
