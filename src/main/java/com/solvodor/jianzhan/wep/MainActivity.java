/*
 * Hosts one WebView that shows the portal site and connects it to native features: a JsBridge
 * built with this activity is exposed to page script, and native results go back through
 * JsBridge.callJs under names such as photoResult, saveResult or getLoginCode. Scanners, cameras,
 * image pickers, social logins and WeChat shares are started from public methods, and their
 * results come back through launchers registered when the activity is constructed. Fields such as
 * filePathCallback, pendingAction and JsBridge.pendingText hold state from the moment an activity
 * is launched until its result arrives. Push notifications arrive as intents or local broadcasts;
 * parseMessageIntent stores them in AppPrefs and in pendingMessage, and these are sent to the page
 * once the portal home page finishes loading. Deep links are checked against the portal prefix
 * before they are loaded.
 */
package com.solvodor.jianzhan.wep;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.activity.result.contract.ActivityResultContracts;

import cn.jpush.android.api.JPushInterface;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvodor.jianzhan.wep.bean.MblogAuthInfoBean;
import com.solvodor.jianzhan.wep.bean.MessageInfo;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.web.JsBridge;
import app.web.StringHolder;
import app.web.ScanOptionsFactory;
import app.web.AppPrefs;
import app.web.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields are public and the activity is handed to the JsBridge it creates, so other classes may
 * read or change this state. The launchers below are created as field initialisers because
 * registerForActivityResult must be called before the activity reaches the STARTED state.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Created lazily in loginWeibo and null until then, which is why onActivityResult checks it
     * before forwarding a result.
     */
    public IWBAPI wbApi;
    /**
     * Created in registerWxApp during onCreate; sharing, mini-program launch and WeChat login all
     * dereference it, so they rely on onCreate having run.
     */
    public IWXAPI wxApi;
    public WebView webView;
    public View permissionView;
    /**
     * Set by onReceivedError and read in onPageFinished to swap the WebView for the reload
     * controls; the reload button clears it before retrying.
     */
    public boolean loadFailed = false;
    /**
     * Notification parsed from the launching intent, held until the portal home page finishes
     * loading, then sent to the page and cleared.
     */
    public MessageInfo pendingMessage;
    public BroadcastReceiver messageReceiver;
    public BroadcastReceiver wxRefreshReceiver;
    public LocalBroadcastManager localBroadcastManager;
    public TextView reloadText;
    public Button reloadButton;

    /**
     * A message with what 0 arrives 1500 ms after the first accepted back press and closes the
     * exit window; onBackPressed cancels it when the second press comes in time.
     */
    public Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if(msg.what == 0){
                exitPending = false;
            }
            return false;
        }
    });
    /**
     * True between the first accepted back press and either the second press or the handler
     * timeout.
     */
    public boolean exitPending = false;
    /**
     * Name of the page function that receives the scan text; startScan sets it and onScanResult
     * reads it.
     */
    public String pendingAction = null;

    /**
     * Each launcher is paired with one result method; a scan result with null contents is a
     * cancelled scan.
     */
    public final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(new ScanContract(), response -> onScanResult(response));
    /**
     * Used by openCamera; the returned Intent is ignored and the page data comes from
     * JsBridge.pendingText instead.
     */
    public ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPhotoResult(result));
    /**
     * GetMultipleContents returns a list that is empty when the user backs out without choosing.
     */
    public final ActivityResultLauncher<String> imagePicker = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uriList -> onImagesPicked(uriList));
    /**
     * Used for the page file chooser when fileChooserMode is nonzero.
     */
    public ActivityResultLauncher<Intent> uvcLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCameraResult(result));
    /**
     * Chooser callback from a page upload; non-null means the page is waiting. Every result path
     * answers it once and then clears it, because a stale value would send the next in-app image
     * pick to the old page callback instead of to encodePhotos.
     */
    public ValueCallback<Uri[]> filePathCallback = null;
    /**
     * 0 routes the page file chooser to the image picker; any other value routes it to
     * UvcCameraActivity.
     */
    public int fileChooserMode = 0;
    /**
     * The all-files access result is only logged; access is checked again the next time
     * onShowFileChooser runs.
     */
    public ActivityResultLauncher<Intent> storageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() != Activity.RESULT_OK) {
            Log.e("jz", "文件权限获取失败");
        }
    });

    /**
     * Used only inside handleIntentLink and reset to null before that method returns.
     */
    public String pendingLink = null;

    /**
     * Used both to create the API and to register again whenever WeChat sends its refresh
     * broadcast.
     */
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Created on the first Douyin login and reused afterwards.
     */
    public DouYinOpenApi authApi;

    /**
     * Plain explicit intent with no data and no extras, so parseMessageIntent and handleIntentLink
     * find nothing to act on.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, MainActivity.class);
        context.startActivity(starter);
    }

    /**
     * The picker serves two callers: a page file input (filePathCallback set) or the app's own
     * photo request (callback null), whose images are Base64-encoded for the page.
     */
    private void onImagesPicked(List<Uri> uriList) {
        // An empty list means the picker was cancelled; only a waiting page callback needs an
        // answer, and it gets null.
        if (uriList.size() > 0) {
            if (filePathCallback == null) {//app内部使用，编码图片
                encodePhotos(uriList);
            } else {
                // ValueCallback takes an array, so the list is copied in pick order; three picks
                // become a three-element array.
                Uri[] uris = new Uri[uriList.size()];
                for (int i = 0; i < uriList.size(); i++) {
                    uris[i] = uriList.get(i);
                }
                filePathCallback.onReceiveValue(uris);
                filePathCallback = null;
            }
        } else if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Only page uploads use this path: the returned "photo" extra is a file path that is turned
     * into a content URI the WebView can read.
     */
    private void onCameraResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && filePathCallback != null) {
            String imgPath = result.getData().getStringExtra("photo");
            Uri[] uris = null;
            if (imgPath != null) {
                uris = new Uri[1];
                File file = new File(imgPath);
                // The authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException.
                uris[0] = FileProvider.getUriForFile(getApplicationContext(),
                        "com.solvodor.jianzhan.wep.fileprovider", file);
            }
            // When no path came back, uris stays null and the page receives no file.
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        } else if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * The scanned text goes to the page function named by pendingAction; a null result sends
     * nothing.
     */
    private void onScanResult(ScanIntentResult result) {
        if (result.getContents() != null) {
            JsBridge.callJs(webView, pendingAction, result.getContents(), new JsBridge.ResultCallback() {
                @Override
                public void onResult(String value) {

                }
            });
        }
    }

    /**
     * openCamera empties pendingText before launching, so only a value written during this camera
     * session is sent; the callback clears it once the page has answered, so it is not sent twice.
     */
    private void onPhotoResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && !TextUtils.isEmpty(JsBridge.pendingText)) {
            JsBridge.callJs(webView, "photoResult", JsBridge.pendingText, new JsBridge.ResultCallback() {
                @Override
                public void onResult(String value) {
                    JsBridge.pendingText = "";
                }
            });
        }
    }

    /**
     * Stored messages are cleared before sending, so each stored batch reaches the page once; null
     * means nothing was stored.
     */
    public final void sendStoredMessage() {
        String messages = AppPrefs.getMessages(this);
        AppPrefs.clearMessages(this);
        if (messages != null) {
            JsBridge.callJs(webView, "saveMessage", messages, null);
        }
    }

    /**
     * Clearing loadFailed before reloading lets onPageFinished show the WebView again if the retry
     * succeeds; onPageStarted hides the reload controls.
     */
    public final void setupReloadButton() {
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFailed = false;
                webView.reload();
            }
        });
    }

    /**
     * Settings and both clients are set before loadUrl so the first page load already has the
     * bridge, error handling and link filtering.
     */
    public final void initViews() {
        webView = findViewById(R.id.wv_show);
        reloadText = findViewById(R.id.tv_reload);
        reloadButton = findViewById(R.id.bt_reload);

        setupWebSettings();
        setupWebViewClient();
        setupWebChromeClient();
        webView.loadUrl("https://app.portal.example/");
    }

    /**
     * Host "app" loads the "link" query parameter if it passes isPortalLink; host "scan" loads the
     * portal search page; any other host, and a link without a host, loads nothing.
     */
    public final void handleIntentLink(Intent intent) {
        Uri linkUri = intent.getData();
        if (linkUri != null) {
            String host = linkUri.getHost();
            if (TextUtils.isEmpty(host)) {
                return;
            }

            if (host.equals("app")) {
                String link = linkUri.getQueryParameter("link");
                if (isPortalLink(link)) {
                    pendingLink = link;
                }
            } else if (host.equals("scan")) {
                pendingLink = "https://app.portal.example/searching";
            }

            // Shared by both cases; a rejected or missing link leaves pendingLink empty and
            // nothing is loaded.
            if (!TextUtils.isEmpty(pendingLink)) {
                webView.loadUrl(pendingLink);
            }
            // Cleared so a later intent cannot reuse this link.
            pendingLink = null;
        }
    }

    private boolean isPortalLink(String link) {
        return !TextUtils.isEmpty(link)
                && link.startsWith("https://app.portal.example/")
                && link.indexOf('\\') < 0;
    }

    /**
     * Registers the app id with the WeChat SDK now and again on every refresh broadcast from
     * WeChat; the receiver is kept in wxRefreshReceiver so onDestroy can unregister it.
     */
    public final void registerWxApp() {
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        wxApi.registerApp(WX_APP_ID);
        registerReceiver(wxRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                wxApi.registerApp(WX_APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * The first argument goes into userName and the path may carry query parameters.
     */
    public void launchMiniProgram(final String appId, final String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = appId; // 填小程序原始id
        req.path = path;                  ////拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = 0;// 可选打开 开发版，体验版和正式版
        wxApi.sendReq(req);
    }

    /**
     * Android 11 and later need the all-files access settings screen, reached through a
     * confirmation dialog; Android 6 to 10 use runtime permissions with a tips view shown; earlier
     * versions grant storage at install, so nothing is done.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(this)
                        .setMessage("当前服务需获取文件权限")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                Uri uri = Uri.parse("package:" + getPackageName());
                                intent.setData(uri);
                                storageLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                // The tips view is kept so onRequestPermissionsResult can remove it from the
                // layout.
                permissionView = ViewUtils.showTips(this, getString(R.string.permission_tips), findViewById(R.id.layout));
                // Request code 1024 is the one onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
            }
        }
    }

    /**
     * Posts to the UI thread because WebView calls must run there and this may be called from
     * another thread; result + "" gives "true" or "false".
     */
    public void notifySaveResult(final boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsBridge.callJs(webView, "saveResult", result + "", new JsBridge.ResultCallback() {
                    @Override
                    public void onResult(String value) {

                    }
                });
            }
        });
    }

    public void openImagePicker(int count) {
        imagePicker.launch("image/*");
    }

    /**
     * Takes effect on the next onShowFileChooser call.
     */
    public void setFileChooserMode(int mode) {
        this.fileChooserMode = mode;
    }

    public void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadFailed) {
                    view.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                    reloadText.setVisibility(View.VISIBLE);
                } else {
                    if (url.equals("https://app.portal.example/") && pendingMessage != null) {
                        sendStoredMessage();
                        Gson gson = new Gson();
                        notifyMessage(gson.toJson(pendingMessage.getData()));
                        pendingMessage = null;
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new load always starts with the WebView visible and the reload controls
                // hidden.
                super.onPageStarted(view, url, favicon);
                reloadButton.setVisibility(View.GONE);
                reloadText.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any reported error marks the load as failed until the reload button clears it.
                loadFailed = true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Reject pages whose certificate could not be verified
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages off the portal open in another app, away from the bridge
                if (!isPortalLink(url)) {
                    // Returning true stops the WebView from loading the URL; if no installed app
                    // handles it, the ActivityNotFoundException is only logged.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Portal URLs are left to the WebView's normal handling.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The base implementation forwards to the String overload above, so the portal
                // check also applies on newer API levels.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The base implementation calls the older overload only for main-frame requests,
                // so only main-frame failures set loadFailed.
                super.onReceivedError(view, request, error);
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    public void setupWebSettings() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required for the page to reach the bridge interface added at the end of
        // this method.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);             //将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true);      // 缩放至屏幕的大小

        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Every load goes to the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);      //设置缓存
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        webSettings.setSaveFormData(false);

        // getDir creates the private folder if it is missing; it is used as the geolocation
        // database path.
        String dir = this.getDir("database", MODE_PRIVATE).getPath();//设置数据库缓存路径

        webSettings.setDatabaseEnabled(true);   //开启数据库缓存
        webSettings.setGeolocationDatabasePath(dir);  // 设置定位的数据库路径
        webSettings.setDomStorageEnabled(true);  //开启DOM storage缓存
        webSettings.setGeolocationEnabled(true);  //开启地理定位
        webSettings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTP content on an HTTPS portal page is always blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setBlockNetworkImage(false);
        // Page script reaches the bridge as window.jz; it exists only for pages loaded after this
        // call.
        webView.addJavascriptInterface(new JsBridge(this), "jz");
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and keeps the whole stream in memory; a
     * 2500-byte image takes reads of 1024, 1024 and 452 bytes. The caller closes the stream.
     */
    public byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Alert");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Confirm");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                // Back or an outside tap must still resolve the JsResult, or the page's confirm
                // call would never return.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                builder.create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {

                // Runs the same version-dependent storage checks as requestStoragePermission;
                // without access it asks for it and answers the chooser with null at once, so the
                // page must try the upload again afterwards.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) ||
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                        PackageManager.PERMISSION_GRANTED ||
                                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                PackageManager.PERMISSION_GRANTED))) {
                    requestStoragePermission();
                    filePathCallback.onReceiveValue(null);
                    return true;
                }

                // Saved for onImagesPicked or onCameraResult, whichever launcher runs next.
                MainActivity.this.filePathCallback = filePathCallback;
                if (fileChooserMode != 0) {
                    openUvcCamera();
                } else {
                    openImagePicker(1);
                }
                return true;
            }
        });
    }

    public final void shareWebpage(String title, String content, String url, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "https://app.portal.example/" + url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_app);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(thumb, 150, 150, true);
        thumb.recycle();
        msg.thumbData = ViewUtils.bitmapToBytes(resizedBitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A timestamped transaction id such as "webpage12345" lets each request be told apart.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
    }

    public void shareWebpageToSession(String title, String content, String url) {
        // Chat-session scene.
        shareWebpage(title, content, url, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareWebpageToTimeline(String title, String content, String url) {
        // Timeline scene.
        shareWebpage(title, content, url, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * On success the token and uid are serialised to JSON and sent to getLoginCode, the same page
     * function onResume uses for codes from StringHolder; errors and cancels only show a toast.
     */
    public final void authorizeWeibo() {
        wbApi.authorizeClient(this, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {
                MblogAuthInfoBean bean = new MblogAuthInfoBean();
                bean.setToken(oauth2AccessToken.getAccessToken());
                bean.setUid(oauth2AccessToken.getUid());
                Gson gson = new Gson();
                JsBridge.callJs(webView, "getLoginCode", gson.toJson(bean), null);
            }

            @Override
            public void onError(UiError uiError) {
                Toast.makeText(MainActivity.this, "微博授权出错", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(MainActivity.this, "微博授权取消", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears pendingText before launching so onPhotoResult cannot send data from an earlier
     * session; "flash" and "number" are passed to CameraActivity as extras.
     */
    public void openCamera(boolean hasFlash, int number) {
        JsBridge.pendingText = "";
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("flash", hasFlash);
        intent.putExtra("number", number);
        cameraLauncher.launch(intent);
    }

    /**
     * A null or empty action falls back to "scanResult" as the page function name.
     */
    public void startScan(String action) {
        if (TextUtils.isEmpty(action)) {
            pendingAction = "scanResult";
        } else {
            pendingAction = action;
        }
        ScanOptions scanOptions = ScanOptionsFactory.createScanOptions();
        scanLauncher.launch(scanOptions);
    }

    /**
     * The result goes to onCameraResult, which answers the page file chooser.
     */
    public void openUvcCamera() {
        Intent intent = new Intent(this, UvcCameraActivity.class);
        uvcLauncher.launch(intent);
    }

    /**
     * Only request code 32973 is forwarded to the Weibo SDK, and only once wbApi exists; the other
     * results arrive through the registered launchers.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Weibo authorization result
        if (32973 == requestCode) {
            if (wbApi != null) {
                wbApi.authorizeCallback(this, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The page decides first: only the reply "true" starts or completes the exit; "false" or a
        // null reply (Boolean.valueOf gives false) does nothing, and super.onBackPressed is never
        // called.
        JsBridge.callJs(webView, "pageBack", "", new JsBridge.ResultCallback() {
            @Override
            public void onResult(String value) {
                Boolean back = Boolean.valueOf(value);
                if (back) {
                    if (exitPending) {
                        exitPending = false;
                        // Stops the pending timeout so it cannot change exitPending after the
                        // activity finishes.
                        handler.removeCallbacksAndMessages(null);
                        finish();
                    } else {
                        exitPending = true;
                        Toast.makeText(MainActivity.this, getString(R.string.push_back), Toast.LENGTH_SHORT).show();
                        // With presses 1 s apart the second press finishes the activity; with
                        // presses 2 s apart the window has closed and the second press shows the
                        // prompt again.
                        handler.sendEmptyMessageDelayed(0, 1500);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews must run before the intent handlers below, because handleIntentLink calls
        // loadUrl on the WebView it creates.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        initViews();

        setupReloadButton();

        JPushInterface.requestRequiredPermission(this);

        registerWxApp();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Local broadcasts: "notify" sends its "message" extra straight to the page, while
        // "notifyArrived" sends the stored message batch.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solvodor.jz.notify")) {
                    String title = intent.getStringExtra("message");
                    if (title != null) {
                        notifyMessage(title);
                    }
                } else if (intent.getAction().equals("com.solvodor.jz.notifyArrived")) {
                    sendStoredMessage();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.solvodor.jz.notify");
        intentFilter.addAction("com.solvodor.jz.notifyArrived");
        localBroadcastManager.registerReceiver(messageReceiver, intentFilter);

        // Parsing the intent before the first page load finishes makes pendingMessage ready for
        // onPageFinished.
        parseMessageIntent(getIntent());
        handleIntentLink(getIntent());

        JPushInterface.setBadgeNumber(this, -1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are released here.
        localBroadcastManager.unregisterReceiver(messageReceiver);
        unregisterReceiver(wxRefreshReceiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same handling as onCreate; a parsed message is delivered only when the portal home page
        // next finishes loading.
        parseMessageIntent(intent);
        handleIntentLink(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The tips view is removed whatever the request code; a refused 1024 request is only
        // logged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionView != null) {
            ConstraintLayout parent = findViewById(R.id.layout);
            parent.removeView(permissionView);
        }

        if (requestCode == 1024) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                Log.e("jz", "存储权限获取失败");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes the login code and clears it in one step so it reaches the page only once, even
        // across repeated resumes.
        StringHolder holder = StringHolder.INSTANCE;
        String loginCode = holder.getValue();
        holder.setValue(null);
        if (loginCode != null) {
            JsBridge.callJs(webView, "getLoginCode", loginCode, null);
        }
    }

    public void loginDouyin() {
        if (authApi == null) {
            // Created once and reused; the state "jzapp" is sent with the request.
            authApi = DouYinOpenApiFactory.create(this);
        }
        Authorization.Request request = new Authorization.Request();  // 官方SDK用法
        request.scope = "user_info";                               //用户授权时必选权限
        request.state = "jzapp";
        authApi.authorize(request);
    }

    public void loginWeibo() {
        // The SDK is registered only on first use; every call then starts a new authorization.
        if (wbApi == null) {
            AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "all");
            wbApi = WBAPIFactory.createWBAPI(this);
            wbApi.registerApp(this, authInfo);
        }
        authorizeWeibo();
    }

    public void loginWeChat() {
        //用于第三方应用登录微信的Req
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";//应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
        req.state = "jzapp";
        // The request carries the same "jzapp" state value as the Douyin login.
        wxApi.sendReq(req);
    }

    public final String buildTransaction(final String type) {
        // Appends the current millisecond time to the type, e.g. "webpage" at 12345 ms gives
        // "webpage12345"; a null type gives the time alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public final void encodePhotos(List<Uri> uris) {
        // Uris are emitted on an IO thread, but observeOn moves onNext and onComplete to the main
        // thread, so reading, encoding and the WebView call all happen there.
        Observable.fromIterable(uris).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Uri>() {
            // One list per subscription; an image that fails to read is skipped, so the list can
            // be shorter than the list of picked Uris.
            public ArrayList<String> encodedImages = new ArrayList<>(uris.size());

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Uri uri) {

                try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                    String result = Base64.encodeToString(readStream(inputStream), Base64.NO_WRAP);
                    encodedImages.add(result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                Gson gson = new Gson();
                // A JSON array of Base64 strings, one per readable image; pendingText is cleared
                // once the page answers.
                JsBridge.pendingText = gson.toJson(encodedImages);
                JsBridge.callJs(webView, "photoResult", JsBridge.pendingText, new JsBridge.ResultCallback() {
                    @Override
                    public void onResult(String value) {
                        JsBridge.pendingText = "";
                    }
                });
            }
        });
    }

    /**
     * The JSON comes either from the intent's data URI string or from its "JMessageExtra" extra;
     * anything that does not parse, or lacks "n_extras", produces no message.
     */
    public final void parseMessageIntent(Intent intent) {
        Uri data = intent.getData();
        String uriString = null;
        if (data != null) {
            uriString = data.toString();
        }

        if (TextUtils.isEmpty(uriString) && intent.getExtras() != null) {
            uriString = intent.getExtras().getString("JMessageExtra");
        }

        if (!TextUtils.isEmpty(uriString)) {
            try {
                JSONObject jsonObject = new JSONObject(uriString);

                String extras = jsonObject.optString("n_extras");
                if (TextUtils.isEmpty(extras)) {
                    // An earlier pendingMessage is left as it was when this notification has no
                    // extras.
                    return;
                }
                pendingMessage = new MessageInfo();

                pendingMessage.setMsgId(jsonObject.optString("msg_id"));
                pendingMessage.setTitle(jsonObject.optString("n_title"));
                pendingMessage.setContent(jsonObject.optString("n_content"));

                Gson gson = new Gson();

                Map extraMap = gson.fromJson(extras, Map.class);

                // Removing "url" and "path" leaves the other extras as datas; a missing key gives
                // the string "null", because String.valueOf(null) on an Object does.
                String url = String.valueOf(extraMap.remove("url"));
                String path = String.valueOf(extraMap.remove("path"));

                MessageInfo.MessageParams params = new MessageInfo.MessageParams();
                params.url = url;
                params.path = path;
                params.datas = extraMap;
                pendingMessage.setData(params);

                // The message is added to the stored list so sendStoredMessage later delivers
                // every message that arrived, not only this one.
                String messages = AppPrefs.getMessages(this);
                List<MessageInfo> messageInfoList;
                if (messages != null) {
                    Type type = new TypeToken<List<MessageInfo>>() {
                    }.getType();
                    messageInfoList = gson.fromJson(messages, type);
                } else {
                    messageInfoList = new ArrayList<>(30);
                }

                messageInfoList.add(pendingMessage);

                AppPrefs.saveMessages(this, gson.toJson(messageInfoList));

            } catch (Exception e) {
                // Any parse failure is only logged; pendingMessage may already have been replaced
                // if the failure came after it was created.
                e.printStackTrace();
            }
        }
    }

    public void notifyMessage(String message) {
        // The page must define a function with exactly this name; the string is passed through
        // unchanged.
        JsBridge.callJs(webView, "notifiyMessage", message, null);
    }
}
