package com.solvodor.jianzhan.wep;

import android.app.Application;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import app.web.AppPrefs;

import g.b.a.a.b.a_2;
import g.b.a.a.b.d_2;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        d_2.b(new a_2("YOUR_APP_KEY"));

        // Until the "agreement" flag is set, collection auth is switched off before
        // JPushInterface.init runs.
        if (!AppPrefs.getFlag(this, "agreement")) {
            JCollectionAuth.setAuth(this, false);
        }

        JPushInterface.init(this);
    }

}
