/*
 * Drives CRocker through simulated touches on a 200 × 200 view and checks how a drag becomes X and
 * Y values around the centre value 64 for each style. Each test builds its rocker through
 * rocker(), which fires the surface callbacks and waits for the ball bitmap. end() destroys that
 * surface again so the rocker's worker stops. One test slows loading and drawing off the main
 * thread, then checks that losing the surface mid-work leaves no new threads and no uncaught
 * exceptions.
 */
package hgo.et.song.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;

import hgo.et.song.value.IValue;
import hgo.max.com.Phone;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CRockerTest {
	/**
	 * Set by rocker() or by the slow test, so that end() can destroy the surface of whichever
	 * rocker the test made.
	 */
	private CRocker rocker;

	/** A 200 x 200 rocker of the style, surface created and bitmaps loaded: radius 100, travel 50. */
	private CRocker rocker(int style) throws InterruptedException {
		rocker = new CRocker(RuntimeEnvironment.getApplication());
		rocker.layout(0, 0, 200, 200);
		rocker.AddStyle(style);
		Phone.surfaces(true, rocker);
		// Until the ball bitmap exists a press on the centre does not register, so any drag before
		// this point would be ignored.
		Phone.awaitBall(rocker);
		return rocker;
	}

	@After
	public void end() {
		Phone.surfaces(false, rocker);
	}

	@Test
	public void portraitMapsTheVerticalDragOntoYWithClamping() throws InterruptedException {
		CRocker r = rocker(IValue.ROCKER_STYLE_PORTRAIT);
		// Portrait ignores the horizontal 180, so X stays 64. The drag ends 25 px below centre,
		// half the 50 px travel, so Y = 64 + 25 × 64 / 50 = 96.
		Phone.drag(r, 180, 125, false);
		assertEquals(96, r.Y);
		assertEquals(64, r.X);
		Phone.touch(r, MotionEvent.ACTION_MOVE, 100, 150);
		// 50 px below centre gives 64 + 64 = 128, which is held at the top of the range, 127.
		assertEquals(127, r.Y);
		Phone.touch(r, MotionEvent.ACTION_MOVE, 100, 49);
		// 51 px above centre passes the travel and clamps to 0; exactly 50 px above also reaches
		// 0.
		assertEquals(0, r.Y);
		Phone.touch(r, MotionEvent.ACTION_MOVE, 100, 50);
		assertEquals(0, r.Y);
		Phone.touch(r, MotionEvent.ACTION_UP, 100, 50);
		// Releasing snaps the axis back to the centre value.
		assertEquals(64, r.Y);
	}

	@Test
	public void landscapeMapsTheHorizontalDragOntoXWithClamping() throws InterruptedException {
		CRocker r = rocker(IValue.ROCKER_STYLE_LANDSCAPE);
		Phone.drag(r, 125, 0, false);
		assertEquals(96, r.X);
		assertEquals(64, r.Y);
		Phone.touch(r, MotionEvent.ACTION_MOVE, 149, 100);
		// 49 px right of centre gives 64 + 49 × 64 / 50 = 126.72, and 126 is expected, so the
		// fraction is dropped.
		assertEquals(126, r.X);
		Phone.touch(r, MotionEvent.ACTION_MOVE, 150, 100);
		assertEquals(127, r.X);
		Phone.touch(r, MotionEvent.ACTION_MOVE, 0, 100);
		assertEquals(0, r.X);
	}

	@Test
	public void allStyleFollowsTheDragInsideTheRingAndPinsItOnTheRing() throws InterruptedException {
		CRocker r = rocker(IValue.ROCKER_STYLE_ALL);
		Phone.drag(r, 130, 90, false);
		// The expected X 34 is 64 minus the 30 px rightward offset, and Y 74 is 64 plus the 10 px
		// upward offset.
		assertEquals(34, r.X);
		assertEquals(74, r.Y);
		// 300 px below centre is far outside the ring: X returns to 64 and Y reaches 0.
		Phone.touch(r, MotionEvent.ACTION_MOVE, 100, 400);
		assertEquals(64, r.X);
		assertEquals(0, r.Y);
	}

	/**
	 * Delays in milliseconds, read by the overridden getResources and draw on worker threads. They
	 * are volatile so those threads see the values the test thread sets.
	 */
	private static volatile int slowLoad, slowDraw;

	/** Loading or drawing takes a while, as on a slow phone. */
	private static void slow(int ms) {
		// The main thread is never delayed, so layout, touches and the surface callbacks run at
		// full speed and only background loading or drawing is slowed.
		if (!Looper.getMainLooper().isCurrentThread())
			try {
				Thread.sleep(ms);
			}
			catch (InterruptedException e) {
			}
	}

	@Test
	public void surfaceLostWhileLoadingOrDrawingEndsCleanly() throws InterruptedException {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on any thread, including the workers of the rocker and the video view, are
		// collected here instead of reaching the runner. The handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			rocker = new CRocker(RuntimeEnvironment.getApplication()) {
				public Resources getResources() { slow(slowLoad); return super.getResources(); }
				public void draw() { slow(slowDraw); super.draw(); }
			};
			VideoSurfaceView video = new VideoSurfaceView(RuntimeEnvironment.getApplication(), null) {
				public Resources getResources() { slow(slowLoad); return super.getResources(); }
				public void draw() { slow(slowDraw); super.draw(); }
			};
			rocker.layout(0, 0, 200, 200);
			video.layout(0, 0, 200, 200);
			for (SurfaceView v : new SurfaceView[] { rocker, video })
				for (int slowLoading = 1; slowLoading >= 0; slowLoading--) {
					// the surface goes while the images load slowly, then while a frame draws slowly
					slowLoad = 200 * slowLoading;
					// The first pass delays each resource access by 200 ms, so the surface goes
					// while images load. The second pass delays each frame by 200 ms.
					slowDraw = 200 - slowLoad;
					// A snapshot of the live threads, so that only threads started by this surface
					// creation remain in left.
					Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
					Phone.surfaces(true, v);
					Thread.sleep(50);
					// The destroy callback must not return before the worker threads started by
					// the creation have finished; otherwise left is non-empty.
					Phone.surfaces(false, v);
					Set<Thread> left = new HashSet<>(Thread.getAllStackTraces().keySet());
					left.removeAll(running);
					assertEquals("drawing and loading ended", Collections.emptySet(), left);
				}
			// Gives a worker that fails after the surface is destroyed time to throw before the
			// crashes are checked.
			Thread.sleep(300);
		}
		finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void onlyAPressOnTheBallStartsADrag() throws InterruptedException {
		CRocker r = rocker(IValue.ROCKER_STYLE_LANDSCAPE);
		// (180, 100) is 80 px right of centre, away from the ball, so neither the press nor the
		// move starts a drag.
		Phone.touch(r, MotionEvent.ACTION_DOWN, 180, 100);
		Phone.touch(r, MotionEvent.ACTION_MOVE, 190, 100);
		assertFalse(r.isPressed());
		assertEquals(64, r.X);
		r.ByGyroOn();
		// With gyro on, even a press on the centre is not taken as a drag.
		Phone.drag(r, 190, 100, false);
		assertFalse(r.isPressed());
		assertEquals(64, r.X);
	}

	/**
	 * Native graphics mode makes Draw produce real pixels, which lit reads back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ballIsLitWhilePressedLockedOrInGyro() throws InterruptedException {
		CRocker r = rocker(IValue.ROCKER_STYLE_PORTRAIT);
		assertFalse(lit(r));
		Phone.touch(r, MotionEvent.ACTION_DOWN, 100, 100);
		assertTrue(lit(r));
		Phone.touch(r, MotionEvent.ACTION_UP, 100, 100);
		assertFalse(lit(r));
		r.ByLockOn();
		assertTrue(lit(r));
		r.ByLockOff();
		r.ByGyroOn();
		assertTrue(lit(r));
	}

	/** Whether the ball is drawn in the lit image's yellow rather than the unlit grey. */
	private static boolean lit(CRocker r) {
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		r.Draw(new Canvas(b), new Paint());
		// A pixel a couple of px from the centre, inside the ball. A red value more than 100 above
		// blue tells the lit colour from grey.
		int c = b.getPixel(98, 102);
		return Color.red(c) - Color.blue(c) > 100;
	}
}
