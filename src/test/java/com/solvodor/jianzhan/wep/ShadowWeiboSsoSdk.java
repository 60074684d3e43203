/*
 * Under Robolectric, once this shadow is registered, WeiboSsoSdk's static setup and constructor
 * run nothing and initConfig always reports success. getInstance builds a new shadowed object on
 * each call, so callers never share one instance. visitorLogin then completes the login flow by
 * itself, with no real SDK code involved.
 */
package com.solvodor.jianzhan.wep;

import com.weibo.ssosdk.VisitorLoginListener;
import com.weibo.ssosdk.WeiboSsoSdk;
import com.weibo.ssosdk.WeiboSsoSdkConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Keeps the Weibo SDK away from System.loadLibrary("sharewind") and from the network under the JVM. */
@Implements(className = "com.weibo.ssosdk.WeiboSsoSdk", isInAndroidSdk = false)
public class ShadowWeiboSsoSdk {
    @Implementation protected static void __staticInitializer__() { }
    @Implementation protected void __constructor__() { }
    @Implementation protected static boolean initConfig(WeiboSsoSdkConfig config) { return true; }
    @Implementation protected static WeiboSsoSdk getInstance() { return Shadow.newInstanceOf(WeiboSsoSdk.class); }
    /** Answers at once with a fake visitor id instead of posting to Weibo's server; that answer marks the SDK as initialised. */
    @Implementation protected void visitorLogin(VisitorLoginListener listener) {
        WeiboSsoSdk.VisitorLoginInfo info = new WeiboSsoSdk.VisitorLoginInfo();
        // Set by reflection, so this works whatever the field's access is. The other fields of
        // info keep their Java defaults.
        ReflectionHelpers.setField(info, "mAid", "test-aid");
        listener.handler(info);
    }
}
