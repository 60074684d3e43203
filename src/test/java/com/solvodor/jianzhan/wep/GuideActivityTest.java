package com.solvodor.jianzhan.wep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    static int drawableOf(android.view.View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void launcherShowsFourGuidePagesWithTheFirstDotRed() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(GuideActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView pages = activity.findViewById(R.id.rv_guide);
        assertEquals(4, pages.getAdapter().getItemCount());
        LinearLayout dots = activity.findViewById(R.id.ll_dot);
        assertEquals(4, dots.getChildCount());
        assertEquals(R.drawable.dot_red, drawableOf(dots.getChildAt(0)));
        assertEquals(R.drawable.dot_gray, drawableOf(dots.getChildAt(1)));
    }
}
