/*
 * Robolectric tests of the main portal screen and of the JsBridge it gives the page as jz. Each
 * test gets a fresh MainActivity over new external storage. Helpers read what the shadow WebView
 * loaded or evaluated, take the activities the app started, and wait on the main looper for
 * answers produced off the main thread. Tests drive jz or the WebView clients the way the page and
 * WebView would, feed back results from pickers, cameras, scanners and sign-in entry screens, and
 * check the script the page receives.
 */
package com.solvodor.jianzhan.wep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.cameraview.CameraView;
import com.google.gson.Gson;
import com.google.zxing.client.android.Intents;
import com.solvodor.jianzhan.wep.douyinapi.DouYinEntryActivity;
import com.solvodor.jianzhan.wep.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.web.AppPrefs;
import app.web.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The portal's home URL; the link and deep-link tests treat URLs under it as the portal's own.
     */
    static final String HOME = "https://app.portal.example/";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The object the activity registered on its WebView as jz, called directly as the page would
     * call it.
     */
    JsBridge jz;

    @Before
    public void start() {
        // as on a phone: external storage, and all-files access left to its permission
        ShadowEnvironment.addExternalDir("sdcard");
        // each test has its own external storage: FileProvider's cached roots would point at an old one
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                        RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_DEFAULT);
        // setup takes the activity through create, start and resume, so the first page load has
        // already been requested when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        jz = (JsBridge) web().getJavascriptInterface("jz");
    }

    ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    String script() {
        // Only the most recent evaluated script is returned, so each check must come straight
        // after the call that produces it.
        return web().getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the page gets a call that starts with the given text. */
    void awaitScript(String start) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round sleeps to let background work
        // finish, then idles the main looper to run what that work posted back.
        for (int i = 0; i < 500 && (script() == null || !script().startsWith(start)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The script is the failure message, so a timeout shows what the page last received.
        assertTrue(script(), script() != null && script().startsWith(start));
    }

    /** WeChat's side of the mini program launch: it is asked through its provider. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance, not the test. It holds the
         * selection args of the last query.
         */
        static String[] asked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            asked = args;
            // Returning null is enough for the launch; the test checks only the arguments.
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    Intent nextStarted() {
        // Takes and removes the next activity started anywhere in the app, or returns null when
        // none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void portalLoadsWithTheBridgeAndAFailedLoadOffersReload() {
        assertEquals(HOME, web().getLastLoadedUrl());
        assertTrue(jz != null);
        WebView view = activity.webView;
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        // Error -2 between page start and finish must leave the WebView hidden and the reload
        // prompt shown once the page finishes.
        web().getWebViewClient().onPageStarted(view, HOME, null);
        web().getWebViewClient().onReceivedError(view, -2, "offline", HOME);
        web().getWebViewClient().onPageFinished(view, HOME);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_reload).getVisibility());

        // One click means exactly one reload. The next page start brings the WebView back and
        // hides the button.
        activity.findViewById(R.id.bt_reload).performClick();
        assertEquals(1, web().getReloadInvocations());
        web().getWebViewClient().onPageStarted(view, HOME, null);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_reload).getVisibility());

        boolean[] cancelled = {false};
        // The SslError passed is null, so the client cancels without reading its details; if
        // cancel were not called, cancelled would stay false.
        web().getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void pageAlertAndConfirmShowDialogs() {
        String[] answer = {null};
        // One receiver serves all three results, but only the alert's answer is read from it.
        JsResult.ResultReceiver receiver = result -> answer[0] = String.valueOf(result.getResult());
        web().getWebChromeClient().onJsAlert(activity.webView, HOME, "hello", new JsResult(receiver));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        // Dialog button clicks are handled through a message, so the looper is idled before the
        // result is checked.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", answer[0]);

        JsResult confirm = new JsResult(receiver);
        web().getWebChromeClient().onJsConfirm(activity.webView, HOME, "sure?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        JsResult dismissed = new JsResult(receiver);
        web().getWebChromeClient().onJsConfirm(activity.webView, HOME, "sure?", dismissed);
        // Dismissing the dialog without a button must also cancel the confirm.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dismissed).wasCancelled());
    }

    /** A main-frame link the user follows in the page. */
    static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void linksOffThePortalOpenOutsideTheWebView() {
        // false lets the WebView load a portal link itself, and nothing is started. true means the
        // app took the link and sent it out as ACTION_VIEW.
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(activity.webView, navigation(HOME + "news/1")));
        assertNull(nextStarted());
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(activity.webView, navigation("https://other.example/")));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/", outside.getDataString());
    }

    @Test
    public void backAsksThePageAndASecondPressWithinTheDelayFinishes() {
        // Each press asks the page through pageBack and acts on the answer in the evaluation
        // callback. An answer of false shows no toast.
        activity.onBackPressed();
        assertEquals("javascript:pageBack('')", script());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertNull(ShadowToast.getLatestToast());

        activity.onBackPressed();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // The first true answer only warns with a toast.
        assertEquals(activity.getString(R.string.push_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After 1600 ms the window has passed, so a true answer warns again instead of finishing.
        // A press straight after that one finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        activity.onBackPressed();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksLoadPortalLinksAndTheSearchPageOnly() {
        // The link parameter carries an encoded portal URL, which loads as given. The scan deep
        // link loads the portal's searching page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jzapp://app?link=" + Uri.encode(HOME + "news/1"))));
        assertEquals(HOME + "news/1", web().getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jzapp://scan")));
        assertEquals(HOME + "searching", web().getLastLoadedUrl());

        // Neither link loads: one names another host outright, the other starts with the home text
        // but puts another host after a backslash and @. The searching page stays the last one
        // loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jzapp://app?link=" + Uri.encode("https://evil.example/"))));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jzapp://app?link=" + Uri.encode(HOME + "\\@evil.example"))));
        assertEquals(HOME + "searching", web().getLastLoadedUrl());
    }

    @Test
    public void openedPushMessageIsStoredAndHandedToTheHomePage() {
        // A message with no n_extras is not stored.
        controller.newIntent(new Intent().putExtra("JMessageExtra", "{\"msg_id\":\"7\",\"n_title\":\"t\",\"n_content\":\"c\"}"));
        assertNull(AppPrefs.getMessages(activity));

        controller.newIntent(new Intent().putExtra("JMessageExtra", "{\"msg_id\":\"7\",\"n_title\":\"t\",\"n_content\":\"c\","
                + "\"n_extras\":{\"url\":\"u1\",\"path\":\"p1\",\"k\":\"v\"}}"));
        String stored = AppPrefs.getMessages(activity);
        // Stored messages use MessageInfo's field names, msgId rather than msg_id.
        assertTrue(stored, stored.contains("\"msgId\":\"7\"") && stored.contains("\"url\":\"u1\""));

        // Finishing the home page hands the stored message's data to notifiyMessage and clears the
        // store. url and path stay at the top level, while the remaining extra k moves under
        // datas.
        web().getWebViewClient().onPageFinished(activity.webView, HOME);
        assertNull(AppPrefs.getMessages(activity));
        assertEquals("javascript:notifiyMessage('{\"url\":\"u1\",\"path\":\"p1\",\"datas\":{\"k\":\"v\"}}')", script());
    }

    @Test
    public void localBroadcastsNotifyThePage() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // sendBroadcastSync delivers before it returns, so the script can be checked at once. The
        // notify action passes its message extra through, and notifyArrived sends the stored
        // message list.
        manager.sendBroadcastSync(new Intent("com.solvodor.jz.notify").putExtra("message", "m1"));
        assertEquals("javascript:notifiyMessage('m1')", script());
        AppPrefs.saveMessages(activity, "[1]");
        manager.sendBroadcastSync(new Intent("com.solvodor.jz.notifyArrived"));
        assertEquals("javascript:saveMessage('[1]')", script());
    }

    @Test
    public void fileInputWithoutStoragePermissionAsksAndAnswersNull() {
        // Starting with an empty array rather than null tells a null answer apart from no answer
        // at all.
        Uri[][] answer = {new Uri[0]};
        ValueCallback<Uri[]> callback = uris -> answer[0] = uris;
        web().getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        // Without all-files access the callback gets null at once and a dialog appears. Its
        // positive button opens the all-files access settings.
        assertNull(answer[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, nextStarted().getAction());
    }

    @Test
    public void fileInputPicksImagesForThePage() {
        // With the permission granted, the chooser opens an ACTION_GET_CONTENT picker, and the
        // returned data URI becomes the only element of the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        Uri[][] answer = {null};
        web().getWebChromeClient().onShowFileChooser(activity.webView, uris -> answer[0] = uris, null);
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri image = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, answer[0][0]);
    }

    @Test
    public void selectEncodesThePickedImageForThePage() throws Exception {
        File image = new File(activity.getCacheDir(), "a.jpg");
        JsBridge.writeFile(image.getPath(), new byte[]{1, 2, 3});
        File image2 = new File(activity.getCacheDir(), "b.jpg");
        JsBridge.writeFile(image2.getPath(), new byte[]{4});
        // The two picks come back as ClipData items. Their bytes are read in the background, which
        // is why awaitScript is needed.
        jz.select(2);
        Intent picker = nextStarted();
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, Uri.fromFile(image)));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(image2)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        awaitScript("javascript:photoResult");
        // The page gets a JSON array of unwrapped Base64 strings, one per file in pick order: here
        // {1,2,3} and then {4}.
        assertEquals("javascript:photoResult('" + new Gson().toJson(Arrays.asList(
                Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), Base64.encodeToString(new byte[]{4}, Base64.NO_WRAP))) + "')", script());
    }

    @Test
    public void saveWritesImagesUnderJzAndRefusesAKeyThatLeavesIt() throws Exception {
        // One byte, encoded as the page would send it.
        String data = Base64.encodeToString(new byte[]{9}, Base64.NO_WRAP);
        File jzDir = new File(Environment.getExternalStorageDirectory(), "jz");
        // The last argument names the folder under jz. ../out would resolve outside jz, so the
        // call answers false and creates nothing at the storage root.
        jz.save(new String[]{data}, new String[]{data}, "sn", "k1", "../out");
        awaitScript("javascript:saveResult");
        assertEquals("javascript:saveResult('false')", script());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "out").exists());

        // One image in the first array and two in the second, so three files are expected under
        // jz/k2.
        jz.save(new String[]{data}, new String[]{data, data}, "sn", "k1", "k2");
        awaitScript("javascript:saveResult('true')");
        File dir = new File(jzDir, "k2");
        // Files may still be appearing after the true answer, so the test waits up to about a
        // second for all three.
        for (int i = 0; i < 100 && dir.list().length < 3; i++) {
            Thread.sleep(10);
        }
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(3, names.length);
        // Sorted, the names start with above_ and end with below_. Each name carries the device
        // brand and the two other string arguments. The above file ends in _1.jpg and the last
        // below file in _2.jpg.
        assertTrue(names[0], names[0].startsWith("above_" + android.os.Build.BRAND + "_sn_k1_") && names[0].endsWith("_1.jpg"));
        assertTrue(names[2], names[2].startsWith("below_") && names[2].endsWith("_2.jpg"));
    }

    @Test
    public void weChatMiniProgramAndSharing() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering WeChatProvider under that authority captures the query the mini program
        // launch makes.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        jz.goMini("gh_1", "pages/a");
        // The launch passes both the id and the path among the query's selection args.
        assertTrue(Arrays.asList(WeChatProvider.asked).containsAll(Arrays.asList("gh_1", "pages/a")));

        jz.shareWechat("title", "desc", "news/1");
        SendMessageToWX.Req share = new SendMessageToWX.Req();
        // The share request is rebuilt from the started intent's extras to check its scene, title
        // and thumbnail.
        share.fromBundle(nextStarted().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, share.scene);
        assertEquals("title", share.message.title);
        // The thumbnail sent in thumbData decodes to an image 150 pixels wide.
        assertEquals(150, BitmapFactory.decodeByteArray(share.message.thumbData, 0, share.message.thumbData.length).getWidth());

        // sharePyq goes to the timeline scene, while shareWechat goes to a chat session.
        jz.sharePyq("title", "desc", "news/1");
        share.fromBundle(nextStarted().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
    }

    @Test
    public void weChatLoginCodeComesBackToThePage() {
        // In these tests, type 1 starts the WeChat request, 2 the Weibo one and 3 the Douyin one.
        jz.loginByOther(1);
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(nextStarted().getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        // WeChat's answer, sent the way the SDK sends its messages
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = new android.os.Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(activity, args);
        // The token goes on under wx_token_key, the key the SDK reads, before WXEntryActivity is
        // built from the recorded intent.
        Intent answer = nextStarted().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());

        // Pausing and resuming MainActivity hands the page the code the entry screen left behind.
        controller.pause().resume();
        assertEquals("javascript:getLoginCode('wx-code')", script());
    }

    @Test
    public void douyinLoginCodeComesBackToThePage() {
        jz.loginByOther(3);
        Intent asked = nextStarted();
        assertEquals("user_info", asked.getStringExtra("scope"));

        // An error_code of 0 with an auth_code reaches DouYinEntryActivity as a successful
        // authorization, so the code is kept.
        Intent answer = new Intent().putExtra("error_code", 0).putExtra("auth_code", "dy-code");
        assertTrue(Robolectric.buildActivity(DouYinEntryActivity.class, answer).setup().get().isFinishing());
        controller.pause().resume();
        assertEquals("javascript:getLoginCode('dy-code')", script());
    }

    @Test
    public void weiboErrorAndCancelToast() {
        jz.loginByOther(2);
        // Here the Weibo request ends in the error toast once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("微博授权出错", ShadowToast.getTextOfLatestToast());
        // A cancelled result for request code 32973 produces the cancel toast.
        activity.onActivityResult(32973, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("微博授权取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeTypeBadgeAgreementAndFinish() {
        assertEquals(0, jz.type());
        ShadowLog.clear();
        jz.cleanBadge();
        jz.acceptAgreement();
        // cleanBadge sets the badge number to -1, and then acceptAgreement turns push collection
        // on, in call order; acceptAgreement also saves the agreement flag.
        assertEquals("setBadgeNumber -1", ShadowLog.getLogsForTag("JPush").get(0).msg);
        assertEquals("setAuth true", ShadowLog.getLogsForTag("JPush").get(1).msg);
        assertTrue(AppPrefs.getFlag(activity, "agreement"));
        jz.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanHandsTheContentsToThePageFunctionOrScanResult() {
        jz.scan("onCode");
        Intent scan = nextStarted();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is asked for two formats, camera 0, no beep and a barcode image.
        assertEquals("CODE_128,QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS));
        assertEquals(0, scan.getIntExtra(Intents.Scan.CAMERA_ID, -1));
        assertFalse(scan.getBooleanExtra(Intents.Scan.BEEP_ENABLED, true));
        assertTrue(scan.getBooleanExtra(Intents.Scan.BARCODE_IMAGE_ENABLED, false));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // A cancelled scan leaves the page without any script.
        assertNull(script());

        jz.scan("onCode");
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "c1"));
        // A non-empty callback name is called with the contents; an empty name falls back to
        // scanResult.
        assertEquals("javascript:onCode('c1')", script());
        jz.scan("");
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "c2"));
        assertEquals("javascript:scanResult('c2')", script());
    }

    @Test
    public void scanScreenTipKeysAndBack() {
        jz.scan("");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, nextStarted()).setup().get();
        ConstraintLayout layout = scan.findViewById(R.id.layout);
        // The scan screen's permissionSnackbar is a TextView tip placed in its layout on start.
        TextView tip = (TextView) scan.permissionSnackbar;
        assertEquals(scan.getString(R.string.permission_tips), tip.getText().toString());
        assertEquals(layout, tip.getParent());
        // A denied camera answer under request code 250 removes the tip from the layout.
        scan.onRequestPermissionsResult(250, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(tip.getParent());

        // The scan screen consumes the volume-up key.
        assertTrue(scan.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        scan.findViewById(R.id.iv_back).performClick();
        assertTrue(scan.isFinishing());
    }

    CameraActivity openCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Peeking leaves the intent queued, so photoResult can still take it with nextStarted.
        return Robolectric.buildActivity(CameraActivity.class, shadowOf(activity).peekNextStartedActivity()).setup().get();
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs the work each click posts, such as the capture callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the camera screen's result to MainActivity and returns what the page got. */
    String photoResult(CameraActivity camera) {
        assertTrue(camera.isFinishing());
        // Only the result code goes back, with null data; the photos reach the page through the
        // script, and the regex unwraps its quoted argument.
        shadowOf(activity).receiveResult(nextStarted(), shadowOf(camera).getResultCode(), null);
        return script().replaceAll("^javascript:photoResult\\('(.*)'\\)$", "$1");
    }

    @Test
    public void tackPhotoGivesThePageOneJpegAsBase64() {
        jz.tackPhoto();
        CameraActivity camera = openCamera();
        click(camera, R.id.take_picture);
        byte[] jpeg = Base64.decode(photoResult(camera), Base64.NO_WRAP);
        // The first two bytes must be 0xFFD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
    }

    @Test
    public void collectPhotoTogglesFlashAndARetakeStillGivesNPictures() {
        jz.tackCollectPhoto(true, 3);
        CameraActivity camera = openCamera();
        CameraView view = camera.findViewById(R.id.camera);
        TextView mode = camera.findViewById(R.id.tv_mode);
        // tackCollectPhoto(true, 3) starts with flash mode 2 and one label. Tapping tv_mode
        // switches to mode 0 and the other label.
        assertEquals(2, view.getFlash());
        assertEquals("关灯", mode.getText().toString());
        click(camera, R.id.tv_mode);
        assertEquals(0, view.getFlash());
        assertEquals("开灯", mode.getText().toString());

        click(camera, R.id.take_picture);
        // A shot shows the preview panel. Restart hides it and discards the shot, so three shots
        // are still needed afterwards.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.cl_preview).getVisibility());
        click(camera, R.id.iv_restart);
        assertEquals(View.GONE, camera.findViewById(R.id.cl_preview).getVisibility());
        click(camera, R.id.take_picture);
        click(camera, R.id.iv_next);
        click(camera, R.id.take_picture);
        click(camera, R.id.iv_next);
        // After two accepted shots the screen stays open; the third shot, matching the count
        // given, finishes it without another next.
        assertFalse(camera.isFinishing());
        click(camera, R.id.take_picture);
        assertEquals(3, new Gson().fromJson(photoResult(camera), List.class).size());
    }

    @Test
    public void collectPhotoStopReturnsTheShotsSoFar() {
        jz.tackCollectPhoto(false, 3);
        CameraActivity camera = openCamera();
        click(camera, R.id.take_picture);
        // Stop ends early with the one shot taken.
        click(camera, R.id.iv_stop);
        assertEquals(1, new Gson().fromJson(photoResult(camera), List.class).size());
    }

    @Test
    public void cameraPermissionTipRationaleDialogAndRefusal() {
        // Built with no intent and no camera permission, so the tip shows and the camera
        // permission is requested.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = controller.get();
        assertEquals(camera.findViewById(R.id.layout), camera.permissionSnackbar.getParent());
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        // Empty arrays, as when a request is interrupted, change nothing and show no toast.
        camera.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(ShadowToast.getLatestToast());
        camera.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(camera.permissionSnackbar.getParent());
        assertEquals(camera.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With a rationale due, a new screen shows the confirmation dialog instead of the tip, and
        // its positive button requests the permission with code 1.
        shadowOf(camera.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(camera.permissionSnackbar);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(camera.getString(R.string.camera_permission_confirmation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(camera).getLastRequestedPermission().requestCode);

        // Resuming the first screen again brings up the dialog, and its negative button ends in
        // the not-granted toast.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(camera.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInputCameraHandsThePageAFileProviderUri() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // Input type 1 sends the file chooser to UvcCameraActivity instead of a picker.
        jz.setInputType(1);
        Uri[][] answer = {null};
        web().getWebChromeClient().onShowFileChooser(activity.webView, uris -> answer[0] = uris, null);
        Intent open = nextStarted();
        UvcCameraActivity uvc = Robolectric.buildActivity(UvcCameraActivity.class, open).setup().get();
        click(uvc, R.id.take_picture);
        assertTrue(uvc.isFinishing());
        Intent result = shadowOf(uvc).getResultIntent();
        // The photo extra names a file that really holds the captured bytes.
        assertTrue(new File(result.getStringExtra("photo")).length() > 0);
        shadowOf(activity).receiveResult(open, shadowOf(uvc).getResultCode(), result);
        // MainActivity turns that path into a content URI under the app's FileProvider authority
        // before answering the page.
        assertEquals("com.solvodor.jianzhan.wep.fileprovider", answer[0][0].getAuthority());

        web().getWebChromeClient().onShowFileChooser(activity.webView, uris -> answer[0] = uris, null);
        // A cancelled camera answers the chooser with null.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }
}
