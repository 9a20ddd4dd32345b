/*
 * Checks where VideoLayoutView places its surface view in each view mode. layOut builds a view
 * with a 400x300 video, measures and lays it out at exactly 800x400, and asserts that the
 * first-frame image view got the same rect. It then returns that rect, and the test compares one
 * rect per mode, with scale and align flags ORed together.
 */
package kr.co.sysavan.movie;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoLayoutViewTest {

    /** Lays a 400x300 video out in an 800x400 view; returns the video's rect after checking the first-frame image shares it. */
    private static Rect layOut(int mode, boolean custom) {
        VideoLayoutView view = new VideoLayoutView(RuntimeEnvironment.getApplication());
        view.setVideoSize(400, 300);
        view.setViewMode(mode);
        if (custom) {
            view.setCustomVideoPosition(10, 20, 100, 50);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 400);
        View video = view.getSurfaceView();
        View image = view.getImageView();
        Rect rect = new Rect(video.getLeft(), video.getTop(), video.getRight(), video.getBottom());
        assertEquals(rect, new Rect(image.getLeft(), image.getTop(), image.getRight(), image.getBottom()));
        return rect;
    }

    @Test
    public void viewModesScaleAndAlignTheVideo() {
        assertEquals(new Rect(0, 0, 800, 400), layOut(VideoLayoutView.VIEWMODE_SCALE_FIT_XY, false));
        // FULL_INSIDE scales by min(800/400, 400/300) = 1.333, giving 533x400 centred across: left
        // (800-533)/2 = 133, right 133+533 = 666.
        assertEquals(new Rect(133, 0, 666, 400), layOut(VideoLayoutView.VIEWMODE_SCALE_FULL_INSIDE, false));
        // FULL_CROP scales by max(2, 1.333) = 2, giving 800x600; ALIGN_TOP keeps the top at 0, so
        // 200 pixels hang below the view.
        assertEquals(new Rect(0, 0, 800, 600),
                layOut(VideoLayoutView.VIEWMODE_SCALE_FULL_CROP | VideoLayoutView.VIEWMODE_ALIGN_TOP, false));
        // FIT_WIDTH scales by 2 to 800x600 and centres it vertically: (400-600)/2 = -100.
        assertEquals(new Rect(0, -100, 800, 500), layOut(VideoLayoutView.VIEWMODE_SCALE_FIT_WIDTH, false));
        // FIT_HEIGHT scales by 1.333 to 533x400; ALIGN_RIGHT puts the right edge at 800, so the
        // left edge rounds to 267.
        assertEquals(new Rect(267, 0, 800, 400),
                layOut(VideoLayoutView.VIEWMODE_SCALE_FIT_HEIGHT | VideoLayoutView.VIEWMODE_ALIGN_RIGHT, false));
        // ORIGINAL keeps 400x300. Left alignment spans 0..400 across, and bottom alignment spans
        // 100..400 down.
        assertEquals(new Rect(0, 100, 400, 400), layOut(VideoLayoutView.VIEWMODE_SCALE_ORIGINAL
                | VideoLayoutView.VIEWMODE_ALIGN_LEFT | VideoLayoutView.VIEWMODE_ALIGN_BOTTOM, false));
        // The custom position overrides the mode: 10,20 with 100,50 gives 10,20,110,70, so the
        // last two arguments are width and height, not right and bottom.
        assertEquals(new Rect(10, 20, 110, 70), layOut(VideoLayoutView.VIEWMODE_SCALE_FIT_XY, true));
    }
}
