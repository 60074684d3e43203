/*
 * Robolectric tests for the camera helpers. The first group covers SizeSelector with its fit, crop
 * and stretch strategies, which pick a preview size from a list and place it within a wanted size.
 * The last test covers CameraThread, one shared worker thread that each user opens and that ends
 * when the last user closes. sizes() gives every call a fresh mutable list.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraHelpersTest {

    static List<Size> sizes() {
        return new ArrayList<>(Arrays.asList(new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)));
    }

    @Test
    public void fitPicksTheBestSizeForTheDesiredOneRotatedInPortrait() {
        // Rotation 90 with a 1280x720 target. No strategy is set, and getPreviewRect below shows
        // letterboxing as the default.
        SizeSelector selector = new SizeSelector(90, new Size(1280, 720));
        assertEquals(new Size(1280, 720), selector.selectBestSize(sizes(), false));
        // With the boolean set, the same selector and the same sizes give 640x480 instead of
        // 1280x720.
        assertEquals(new Size(640, 480), selector.selectBestSize(sizes(), true));
        // letterboxed: 640x480 fits 1280x720 as 960x720, centred
        assertEquals(new Rect(160, 0, 1120, 720), selector.getPreviewRect(new Size(640, 480)));
    }

    @Test
    public void cropAndStretchScoreAndPlaceThePreviewTheirOwnWay() {
        SizeSelector selector = new SizeSelector(0, new Size(1280, 720));
        selector.setStrategy(new CropScaleStrategy());
        assertEquals(new Size(1280, 720), selector.selectBestSize(sizes(), false));
        // 640x480 covers 1280x720 as 1280x960, cropped evenly top and bottom
        assertEquals(new Rect(0, -120, 1280, 840), selector.getPreviewRect(new Size(640, 480)));
        selector.setStrategy(new StretchStrategy());
        assertEquals(new Size(1280, 720), selector.selectBestSize(sizes(), false));
        // Stretch ignores the aspect ratio: 640x480 fills the whole 1280x720 target.
        assertEquals(new Rect(0, 0, 1280, 720), selector.getPreviewRect(new Size(640, 480)));
    }

    @Test
    public void aSizeWithAZeroSideScoresZero() {
        Size want = new Size(1280, 720);
        // A delta of 0 demands exactly zero, so a zero side must not produce NaN or infinity from
        // a division.
        assertEquals(0, new FitScaleStrategy().getScore(new Size(0, 480), want), 0);
        assertEquals(0, new CropScaleStrategy().getScore(new Size(640, 0), want), 0);
        assertEquals(0, new StretchStrategy().getScore(new Size(0, 0), want), 0);
    }

    @Test
    public void cameraThreadRunsWorkOnOneSharedThreadUntilTheLastUserCloses() throws Exception {
        CameraThread camera = CameraThread.getInstance();
        try {
            // Posting before any open must throw IllegalStateException; reaching fail means it did
            // not.
            camera.post(() -> { });
            fail("post before open");
        } catch (IllegalStateException expected) {
        }

        // Capacity 4 holds all three recordings. Each poll has a five-second timeout, so work that
        // never runs fails the test instead of hanging it.
        BlockingQueue<Thread> ran = new ArrayBlockingQueue<>(4);
        camera.openAndPost(() -> ran.add(Thread.currentThread()));
        camera.openAndPost(() -> ran.add(Thread.currentThread()));
        Thread first = ran.poll(5, TimeUnit.SECONDS);
        assertEquals("CameraThread", first.getName());
        assertEquals(first, ran.poll(5, TimeUnit.SECONDS));

        // Two opens need two closes: the thread survives the first close and ends within five
        // seconds of the second.
        camera.close();
        assertTrue(first.isAlive());
        camera.close();
        first.join(5000);
        assertFalse(first.isAlive());

        // Opening after the last close starts a new thread rather than reviving the old one.
        camera.openAndPost(() -> ran.add(Thread.currentThread()));
        assertNotSame(first, ran.poll(5, TimeUnit.SECONDS));
        camera.close();
    }
}
