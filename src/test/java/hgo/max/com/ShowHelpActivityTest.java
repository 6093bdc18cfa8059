/*
 * Opens ShowHelpActivity in landscape and checks how its help image is shown. The image is scaled
 * to the screen width, shown one view-height slice at a time, and scrolled by drags within bounds;
 * only the on-screen back button leaves the page. open() waits for the image, which appears only
 * after queued main-thread work runs.
 */
package hgo.max.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ShowHelpActivityTest {
	private ActivityController<ShowHelpActivity> controller;
	private ImageView image;

	private ShowHelpActivity open() throws InterruptedException {
		controller = Robolectric.buildActivity(ShowHelpActivity.class).setup();
		image = (ImageView) controller.get().findViewById(R.id.imageHelp);
		// Idles the main looper between sleeps so the posted drawable can be set, and gives up
		// after about 5 s.
		for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller.get();
	}

	private Bitmap shown() {
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@After
	public void end() {
		controller.pause().stop().destroy();
	}

	@Test
	public void helpImageIsScaledToTheScreenWidthAndShownAtTheViewHeight() throws InterruptedException {
		ShowHelpActivity a = open();
		assertEquals(470, shown().getWidth());
		assertEquals(320, image.getHeight());
		assertEquals(image.getHeight(), shown().getHeight());
		// 1600 × 470 / 480 rounds to 1567, the full scaled height that the view scrolls through.
		assertEquals(Math.round(1600 * 470f / 480), a.globalHeight);
	}

	@Test
	public void dragScrollsWithinTheImage() throws InterruptedException {
		ShowHelpActivity a = open();
		// back from another app: the page still shows its image and scrolls
		controller.pause().stop().restart().start().resume();
		assertFalse(shown().isRecycled());
		Phone.touch(image, MotionEvent.ACTION_DOWN, 100, 300);
		Phone.touch(image, MotionEvent.ACTION_MOVE, 100, 200);
		// Moving the finger up 100 px scrolls the image down 100 px.
		assertEquals(100, a.globalNum);
		shadowOf(Looper.getMainLooper()).idle();
		// After the scroll, the shown slice is still the height of the view.
		assertEquals(image.getHeight(), shown().getHeight());
		Phone.touch(image, MotionEvent.ACTION_MOVE, 100, -5000);
		// Scrolling clamps at the bottom, at 1567 − 320 = 1247.
		assertEquals(a.globalHeight - image.getHeight(), a.globalNum);
		Phone.touch(image, MotionEvent.ACTION_MOVE, 100, 5000);
		// It also clamps at the top, at 0.
		assertEquals(0, a.globalNum);
	}

	@Test
	public void backButtonOpensTheControlScreen() throws InterruptedException {
		ShowHelpActivity a = open();
		a.findViewById(R.id.btn_back).performClick();
		// The back button starts CarActivity and finishes the help screen.
		assertEquals(CarActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void hardwareBackKeyIsSwallowed() throws InterruptedException {
		ShowHelpActivity a = open();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A back key press and release leave the activity running.
		assertFalse(a.isFinishing());
	}
}
