/*
 * Boots the app under Robolectric without naming the entry activity: it asks the package manager
 * which activity handles MAIN with LAUNCHER in this package and drives that activity through its
 * full setup. It then runs two seconds of main-looper time and prints the visible view tree as an
 * indented outline, one view per line.
 */
package com.solvodor.jianzhan.wep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as Android would (MyApplication, then the manifest's launcher activity) and prints
 * the screen. Not one of the tests: run it with mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setPackage limits the query to this app's own activities, so launchers of other
        // installed packages never match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws IndexOutOfBoundsException when no activity declares the launcher filter;
        // when several do, the first one returned is used.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the window visible; the
        // launcher intent is passed so getIntent() in the activity sees MAIN.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Moves the paused main looper's clock on by two seconds and runs every task posted to
        // fall due by then, such as delayed posts made during startup. Activities started by those
        // tasks are not printed; only the launcher instance is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Resumed: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // NO_ID is -1, so only positive ids are looked up as resource names.
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Button and EditText extend TextView, so their text is printed too. For example, a
        // TextView with id title showing Hi, two levels below the decor view, prints      TextView
        // #title "Hi".
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            // Before any page has loaded getUrl() gives null, which the builder prints as
            // url=null.
            line.append(" url=").append(((WebView) view).getUrl());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces: the decor view starts at two, its children at four.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
