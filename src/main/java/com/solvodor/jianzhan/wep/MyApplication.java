/*
 * Sets up the Douyin open SDK and JPush when the process starts. Before JPush is initialized, it
 * turns Jiguang collection authorization off unless the "agreement" flag in AppPrefs has been set.
 */
package com.solvodor.jianzhan.wep;

import android.app.Application;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import app.web.AppPrefs;

import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        DouYinOpenApiFactory.init(new DouYinOpenConfig("YOUR_APP_KEY"));

        if (!AppPrefs.getFlag(this, "agreement")) {
            JCollectionAuth.setAuth(this, false);
        }

        JPushInterface.init(this);
    }

}
