/*
 * Shows a horizontal, page-snapping carousel of four guide images with a row of dots marking the
 * current page. If the "guide" flag in AppPrefs is already set, it starts MainActivity instead.
 * Drawing of the content view is held back for one second after creation by a pre-draw listener,
 * which waits on a flag set by a delayed runnable on the main handler. initPager wires the list
 * and its scroll listener and then calls buildDots, which highlights the first dot; later
 * highlights come from the scroll listener.
 */
package com.solvodor.jianzhan.wep;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.web.AppPrefs;
import app.web.GuideAdapter;
import app.web.util.ViewUtils;

import androidx.recyclerview.widget.PagerSnapHelper;

public class GuideActivity extends AppCompatActivity {
    public RecyclerView guideList;
    public LinearLayout dotContainer;

    /**
     * Set by the delayed runnable. Until then the pre-draw listener cancels every draw.
     */
    public boolean delayElapsed = false;
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds one 6dp dot per guide, with an 8dp gap before each dot but the first: four guides
     * give four dots and three gaps. Zero or one guide gets no dots, and any earlier set is
     * cleared first so a second call does not duplicate them.
     */
    public final void buildDots(int[] guides) {
        if (guides.length <= 1) {
            return;
        }

        dotContainer.removeAllViews();

        for (int i = 0; i < guides.length; i++) {
            View dot = new View(this);
            dot.setBackgroundResource(R.drawable.dot_gray);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewUtils.dpToPx(this, 6.0F), ViewUtils.dpToPx(this, 6.0F));
            if (i != 0) {
                params.leftMargin = ViewUtils.dpToPx(this, 8.0F);
            }
            dot.setLayoutParams(params);
            dotContainer.addView(dot);
        }

        highlightDot(0);
    }

    public final void initPager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // A horizontal list plus PagerSnapHelper makes each swipe settle on exactly one full page.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        guideList.setLayoutManager(layoutManager);

        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(guideList);

        int[] guides = new int[]{
                R.drawable.bg_guide_search,
                R.drawable.bg_guide_product,
                R.drawable.bg_guide_master,
                R.drawable.bg_guide_news,
        };
        GuideAdapter adapter = new GuideAdapter(guides);
        guideList.setAdapter(adapter);
        // Dots update only when scrolling settles, not while dragging. A null view from
        // snapHelper.findSnapView leaves them as they are.
        guideList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snap = snapHelper.findSnapView(guideList.getLayoutManager());
                    if (snap != null) {
                        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                        int pos = manager.getPosition(snap);
                        highlightDot(pos);
                    }
                }
            }

        });

        buildDots(guides);
    }

    /**
     * Colors the dot at which red and every other dot gray. An index outside the dots leaves all
     * of them gray.
     */
    public final void highlightDot(int which) {
        for (int i = 0; i < dotContainer.getChildCount(); i++) {
            View view = dotContainer.getChildAt(i);
            if (which == i) {
                view.setBackgroundResource(R.drawable.dot_red);
            } else {
                view.setBackgroundResource(R.drawable.dot_gray);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if (delayElapsed) {
                            content.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return delayElapsed;
                    }

                });

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                delayElapsed = true;
            }

        }, 1000L);

        guideList = findViewById(R.id.rv_guide);
        dotContainer = findViewById(R.id.ll_dot);

        // The one-second draw delay applies on both paths.
        if (AppPrefs.getFlag(this, "guide")) {
            MainActivity.start(this);
        } else {
            initPager();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending delay runnable so it does not run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

}
