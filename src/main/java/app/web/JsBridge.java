/*
 * Connects page JavaScript and MainActivity in both directions. The page calls the
 * @JavascriptInterface methods on the WebView's JavaScript thread, not the main thread. Most of
 * them forward to MainActivity inside a try that logs any exception instead of letting it reach
 * the page. callJs runs a named page function with one string argument. save decodes Base64 images
 * from the page into .jpg files under a jz directory on external storage and reports the outcome
 * through notifySaveResult.
 */
package app.web;

import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.solvodor.jianzhan.wep.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.Observable;
import rx.Observer;
import rx.schedulers.Schedulers;

public class JsBridge {

    public MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    public static void callJs(WebView webView, String fun, String msg, final ResultCallback callback) {
        StringBuilder call = new StringBuilder();
        // Example: fun "onScan" and msg "abc" produce javascript:onScan('abc'); msg is placed
        // verbatim between the single quotes.
        call.append("javascript:").append(fun).append("(").append("'").append(msg).append("')");
        // Before KitKat only loadUrl is used, which returns no value, so callback is never
        // invoked. From KitKat on, evaluateJavascript hands the function's JSON-encoded result to
        // callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl(call.toString());
        } else {
            webView.evaluateJavascript(call.toString(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (callback != null)
                        callback.onResult(value);
                }
            });
        }
    }

    @JavascriptInterface
    public void scan(String requestId) {
        try {
            activity.startScan(requestId);
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public int type() {
        return 0;
    }

    @JavascriptInterface
    public void tackPhoto() {
        try {
            activity.openCamera(false, 0);
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void tackCollectPhoto(boolean ck, int max) {
        try {
            activity.openCamera(ck, max);
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void setInputType(int type) {
        try {
            activity.setFileChooserMode(type);
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void goMini(String id, String path) {
        try {
            activity.launchMiniProgram(id, path);
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void shareWechat(String title, String desc, String url) {
        try {
            activity.shareWebpageToSession(title, desc, url);
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void select(int count) {
        try {
            activity.openImagePicker(count);
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void sharePyq(String title, String desc, String url) {
        try {
            activity.shareWebpageToTimeline(title, desc, url);
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void cleanBadge() {
        try {
            JPushInterface.setBadgeNumber(activity, -1);
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void acceptAgreement() {
        // No try wraps these calls: if setAuth throws, the agreement flag is not saved.
        JCollectionAuth.setAuth(activity, true);
        AppPrefs.saveFlag(activity, "agreement", true);
    }

    @JavascriptInterface
    public void finish() {
        try {
            activity.finish();
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void loginByOther(int type) {
        try {
            // A type of 1 calls loginWeChat and 2 calls loginWeibo; every other value, including 0
            // and negatives, calls loginDouyin.
            if (type == 1) {
                activity.loginWeChat();
            } else if (type == 2) {
                activity.loginWeibo();
            } else {
                activity.loginDouyin();
            }
        } catch (Exception e) {
            Log.e("context", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void save(String[] aboveImages, String[] belowImages, String sn, String key1, String key2) {
        // key2 names a subdirectory of jz. isWithin compares resolved paths, so a key2 such as
        // "../x" that leaves jz is rejected with a false result before anything is written.
        File rootDir = new File(Environment.getExternalStorageDirectory(), "jz");
        File saveDir = new File(rootDir, key2);
        if (!isWithin(rootDir, saveDir)) {
            activity.notifySaveResult(false);
            return;
        }
        long time = System.currentTimeMillis();
        // Example: brand X, sn 7, key1 a and time 1000 give X_7_a_1000, so the first files are
        // above_X_7_a_1000_1.jpg and below_X_7_a_1000_1.jpg.
        StringBuilder fileName = new StringBuilder().append(Build.BRAND).append("_").append(sn)
                .append("_").append(key1).append("_").append(time);
        // sn and key1 may contain separators, so this confirms the built names still resolve
        // inside saveDir; later names differ only in the trailing index.
        if (!isWithin(saveDir, new File(saveDir, "above_" + fileName + "_1.jpg"))
                || !isWithin(saveDir, new File(saveDir, "below_" + fileName + "_1.jpg"))) {
            activity.notifySaveResult(false);
            return;
        }
        // mkdirs creates any missing parents, jz included, in one call.
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        // Both batches run concurrently on the io scheduler, and only the below batch notifies.
        // The reported result therefore covers only the below files and may arrive before the
        // above files finish.
        saveImages(aboveImages, saveDir.getAbsolutePath() + File.separator, "above_", fileName.toString(), false);
        saveImages(belowImages, saveDir.getAbsolutePath() + File.separator, "below_", fileName.toString(), true);
    }

    /**
     * Each string is Base64-decoded and written to out + prefix + name + "_" + index + ".jpg",
     * with index counting from 1 in emission order. A failed write clears success, but later items
     * still run. An empty array completes at once with success true.
     */
    public final void saveImages(String[] datas, final String out, final String prefix, final String name, final boolean notify) {
        Observable.from(datas)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {

                    public int index = 1;
                    public boolean success = true;

                    @Override
                    public void onCompleted() {
                        if (notify)
                            activity.notifySaveResult(success);
                    }

                    // An exception thrown from onNext, such as one from Base64.decode on malformed
                    // input, ends the stream here instead of in onCompleted, so no result is
                    // reported.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String data) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(out).append(prefix)
                                .append(name).append("_").append(index).append(".jpg");
                        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                        boolean result = writeFile(builder.toString(), bytes);
                        if (!result) {
                            success = false;
                        }
                        index++;
                    }
                });
    }

    /**
     * FileOutputStream replaces any existing file at the path. Any exception while opening,
     * writing or closing returns false after a best-effort close.
     */
    public static boolean writeFile(String filePath, byte[] bytes) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(filePath));
            fos.write(bytes);
            fos.close();
            return true;
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Requiring a separator
     * after basePath keeps a sibling such as jz2 from counting as inside jz. An IOException counts
     * as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static String pendingText = "";

    public interface ResultCallback {
        void onResult(String msg);
    }
}
