/*
 * Receives WeChat's callbacks. onCreate creates the SDK handle with the app id and has it parse
 * the delivered intent, which leads to onReq or onResp; both close the screen. Only a successful
 * SendAuth response leaves its code in StringHolder.
 */
package com.solvodor.jianzhan.wep.wxapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solvodor.jianzhan.wep.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.web.StringHolder;

/**
 * WeChat answers here: the code of a successful sign-in goes to StringHolder, which
 * MainActivity.onResume hands to the page.
 */
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    public IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, MainActivity.WX_APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets the new delivery here. setIntent keeps getIntent current, and the
        // same api handle parses the new intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other response type or error code only finishes, leaving StringHolder as it was.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            StringHolder.INSTANCE.setValue(((SendAuth.Resp) resp).code);
        }
        finish();
    }
}
