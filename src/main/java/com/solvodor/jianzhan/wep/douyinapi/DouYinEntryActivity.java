/*
 * Receives Douyin's reply to a sign-in request. onCreate passes the launching intent to the SDK,
 * which calls back onResp or onErrorIntent, and both close the screen at once. Only a successful
 * authorization leaves its code in the shared StringHolder.
 */
package com.solvodor.jianzhan.wep.douyinapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;

import app.web.StringHolder;

/**
 * Douyin answers here: the auth code of a successful sign-in goes to StringHolder, which
 * MainActivity.onResume hands to the page.
 */
public class DouYinEntryActivity extends AppCompatActivity implements IApiEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK parses the intent only here. This screen has no onNewIntent, so each reply is
        // expected to start a fresh instance.
        DouYinOpenApiFactory.create(this).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed responses, and responses of any other type, finish without touching StringHolder,
        // so whatever value it held stays there.
        if (resp instanceof Authorization.Response && resp.isSuccess()) {
            StringHolder.INSTANCE.setValue(((Authorization.Response) resp).authCode);
        }
        finish();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        finish();
    }
}
