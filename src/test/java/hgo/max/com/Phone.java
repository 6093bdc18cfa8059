/*
 * Plays the device around the app in tests. A ShadowAudioTrack listener keeps the latest written
 * buffer and a write count, and static helpers fire surface callbacks, send touches and check
 * button images. command() decodes a written frame, read as alternating low and high byte runs,
 * into 16 bits so that tests can assert on what the car receives. Create a Phone before the
 * activity writes and close() it afterwards, since the listener stays on the shared shadow until
 * it is removed.
 */
package hgo.max.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import hgo.et.song.view.CRocker;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;
import java.util.function.Predicate;

/** What the phone does around the app in the tests: surfaces, touches and the audio the car hears. */
public final class Phone implements ShadowAudioTrack.OnAudioDataWrittenListener {
	/**
	 * The latest buffer. It is volatile because writes arrive on the app's sender thread while
	 * tests poll from their own thread.
	 */
	private volatile byte[] last;
	public volatile int writes;

	public Phone() {
		ShadowAudioTrack.addAudioDataListener(this);
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		// Keeps a copy, so the stored frame stays fixed even if the writer reuses its array.
		last = data.clone();
		writes++;
	}

	public void close() {
		ShadowAudioTrack.removeAudioDataListener(this);
	}

	/** Waits for a written buffer that passes the test, and returns it. */
	public byte[] await(Predicate<byte[]> test) throws InterruptedException {
		// Polls every 10 ms for up to 500 tries, about 5 s, then fails and shows the last buffer.
		for (int i = 0; i < 500; i++) {
			byte[] b = last;
			if (b != null && test.test(b))
				return b;
			Thread.sleep(10);
		}
		throw new AssertionError("no such buffer written; last " + Arrays.toString(last));
	}

	/** The system creates (or destroys) the views' surfaces. */
	public static void surfaces(boolean created, SurfaceView... views) {
		for (SurfaceView v : views) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
			// Every registered callback is called, so the view and any other listener all see the
			// event.
			for (SurfaceHolder.Callback c : holder.getCallbacks()) {
				if (created)
					c.surfaceCreated(holder);
				else
					c.surfaceDestroyed(holder);
			}
		}
	}

	/** Waits until the rocker's ball has its bitmap: a press just beside the centre hits it. */
	public static void awaitBall(CRocker rocker) throws InterruptedException {
		for (int i = 0; i < 500 && !rocker.isPressed(); i++) {
			// The press is 3 px right of centre, so it lands on the ball but off its exact centre.
			touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() / 2 + 3, rocker.getHeight() / 2);
			Thread.sleep(10);
		}
		assertTrue("ball loaded", rocker.isPressed());
		// Releasing ends the press, so the test starts with the ball idle.
		touch(rocker, MotionEvent.ACTION_UP, 0, 0);
	}

	public static void touch(View v, int action, float x, float y) {
		// Down time and event time are 0 and there is no meta state. The event is recycled after
		// dispatch because obtain takes it from a pool.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A press on the ball, a drag to (x, y) and, if asked, the release. */
	public static void drag(CRocker rocker, float x, float y, boolean release) {
		// The press starts at the centre, where the ball sits at rest.
		touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() / 2, rocker.getHeight() / 2);
		touch(rocker, MotionEvent.ACTION_MOVE, x, y);
		if (release)
			touch(rocker, MotionEvent.ACTION_UP, x, y);
	}

	public static void assertImage(int resId, View v) {
		Drawable d = v.getBackground();
		// Compares the resource the background drawable was created from, so the check follows
		// setBackgroundResource calls.
		assertEquals(resId, shadowOf(d).getCreatedFromResId());
	}

	/**
	 * Reads the two command bytes back from a frame: the header runs, then each bit as a low run
	 * (its length tells the bit) and a high run. The last high run may merge with what follows.
	 */
	public static int command(byte[] a, int headLow, int headHigh, int oneLow, int oneHigh, int zeroLow,
			int zeroHigh) {
		int i = 0, value = 0;
		// 34 runs: the header's low and high runs, then a low and a high run for each of the 16
		// bits.
		int[] run = new int[34];
		for (int r = 0; r < run.length; r++) {
			// Even runs count 0 bytes and odd runs count -1 bytes. A run is empty if the level is
			// already the other one.
			byte level = (byte) (r % 2 == 0 ? 0 : -1);
			while (i < a.length && a[i] == level) {
				run[r]++;
				i++;
			}
		}
		assertEquals("header low", headLow, run[0]);
		assertEquals("header high", headHigh, run[1]);
		for (int bit = 0; bit < 16; bit++) {
			int low = run[2 + 2 * bit], high = run[3 + 2 * bit];
			assertTrue("low run " + low, low == oneLow || low == zeroLow);
			// Bits arrive most significant first, so 0x1000 reads as three 0 bits followed by a 1
			// bit.
			value = value << 1 | (low == oneLow ? 1 : 0);
			// Only the first 15 high runs are checked against their bit.
			if (bit < 15)
				assertEquals("high run of bit " + bit, low == oneLow ? oneHigh : zeroHigh, high);
		}
		return value;
	}
}
