/*
 * Robolectric tests of the guide screen, which is the launcher activity. On a first start it holds
 * its first frame briefly, then shows four horizontally snapping pages over a row of dots whose
 * red one follows the settled page. The last page's button saves the guide flag and opens
 * MainActivity. When the flag is already saved, the screen opens MainActivity at once and never
 * builds its pages.
 */
package com.solvodor.jianzhan.wep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.web.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    static int drawableOf(View view) {
        // Returns the resource id the view's background was created from, so dots can be compared
        // with R.drawable values.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    GuideActivity launch() {
        // Resolving the launcher intent within the app's own package shows that GuideActivity is
        // the launch entry, before the activity is built with that same intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(GuideActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);
        return Robolectric.buildActivity(GuideActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsFourSnappingGuidePagesWithTheFirstDotRed() {
        GuideActivity activity = launch();
        ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true when a listener cancels the draw, so the first frame is
        // held. After one second of main-looper time the hold is released and the call returns
        // false.
        assertTrue("held from drawing", observer.dispatchOnPreDraw());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(observer.dispatchOnPreDraw());

        RecyclerView pages = activity.findViewById(R.id.rv_guide);
        assertEquals(4, pages.getAdapter().getItemCount());
        assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) pages.getLayoutManager()).getOrientation());
        // PagerSnapHelper installs itself as the fling listener, which is how its presence is
        // detected.
        assertTrue(pages.getOnFlingListener() instanceof PagerSnapHelper);
        LinearLayout dots = activity.findViewById(R.id.ll_dot);
        assertEquals(4, dots.getChildCount());
        assertEquals(R.drawable.dot_red, drawableOf(dots.getChildAt(0)));
        assertEquals(R.drawable.dot_gray, drawableOf(dots.getChildAt(1)));
        // The next button is hidden on the first page; the following test finds it visible on the
        // last page.
        assertEquals(View.GONE, pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bt_next).getVisibility());
    }

    @Test
    public void redDotFollowsTheSettledPageAndTheLastPageOpensThePortal() {
        GuideActivity activity = launch();
        RecyclerView pages = activity.findViewById(R.id.rv_guide);
        pages.smoothScrollToPosition(3);
        // Three seconds of looper time let the smooth scroll run and settle, so the dots reflect
        // the settled page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LinearLayout dots = activity.findViewById(R.id.ll_dot);
        assertEquals(R.drawable.dot_gray, drawableOf(dots.getChildAt(0)));
        assertEquals(R.drawable.dot_red, drawableOf(dots.getChildAt(3)));

        View next = pages.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.bt_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // The click must save the guide flag as well as start MainActivity, so later launches skip
        // the pages.
        assertTrue(AppPrefs.getFlag(activity, "guide"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheGuideFlagItOpensThePortalAtOnce() {
        AppPrefs.saveFlag(RuntimeEnvironment.getApplication(), "guide", true);
        GuideActivity activity = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A null adapter shows the pages were never built when the flag sends the user straight
        // on.
        assertNull(((RecyclerView) activity.findViewById(R.id.rv_guide)).getAdapter());
    }
}
