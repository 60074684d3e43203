/*
 * Robolectric tests of app start-up and the update installer. Start-up must switch push data
 * collection off before push init until the agreement flag is saved; the tests check this through
 * messages logged under the JPush tag. download() registers a one-byte apk with the shadow
 * DownloadManager at a chosen status. install() runs DownloadInstaller and returns the activity it
 * started, or null.
 */
package com.solvodor.jianzhan.wep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.web.AppPrefs;
import app.web.DownloadInstaller;
import app.web.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static List<String> pushCalls() {
        List<String> calls = new ArrayList<>();
        // Only the messages are kept, in logging order, so a test can compare the exact call
        // sequence.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPush")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startSwitchesCollectionOffBeforePushInitUntilTheAgreement() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has already run MyApplication.onCreate before the test body, so these two
        // calls come from that start.
        assertEquals(MyApplication.class, app.getClass());
        assertEquals(Arrays.asList("setAuth false", "init"), pushCalls());

        AppPrefs.saveFlag(app, "agreement", true);
        // Clearing first leaves only this second onCreate's calls; with the flag saved, there is
        // no setAuth false.
        ShadowLog.clear();
        app.onCreate();
        assertEquals(Arrays.asList("init"), pushCalls());
    }

    static DownloadManager.Request download(int status) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // each test has its own external storage: FileProvider's cached roots would point at an old one
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
        // A real one-byte file is written at the destination before the request is enqueued.
        JsBridge.writeFile(apk.getPath(), new byte[]{1});
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://app.portal.example/update.apk"))
                .setDestinationUri(Uri.fromFile(apk));
        context.getSystemService(DownloadManager.class).enqueue(request);
        // The shadow request's status decides what the installer sees; tests change it later
        // through the returned request.
        shadowOf(request).setStatus(status);
        return request;
    }

    static Intent install() {
        DownloadInstaller.installCompletedDownload(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes the intent it returns, so each install() sees only what
        // that call started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aSuccessfulDownloadOpensTheInstaller() {
        download(DownloadManager.STATUS_SUCCESSFUL);
        Intent install = install();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk goes out as a content URI under the app's FileProvider authority, not as a file
        // URI.
        assertEquals("com.solvodor.jianzhan.wep.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void noOrUnfinishedDownloadStartsNothing() {
        // With nothing enqueued, and then at pending, running and failed, the installer starts no
        // activity.
        assertNull(install());
        DownloadManager.Request request = download(DownloadManager.STATUS_PENDING);
        assertNull(install());
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        assertNull(install());
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        assertNull(install());
    }
}
