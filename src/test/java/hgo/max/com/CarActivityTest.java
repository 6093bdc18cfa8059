/*
 * Launches CarActivity in a landscape configuration and checks its layout, its buttons and the
 * frames it writes to the audio track. drive() connects a shadowed headset before launch, gives
 * both rockers their surfaces and waits for their balls, while a Phone listener records every
 * buffer written. awaitCommand decodes the 16-bit command in the latest buffer with this screen's
 * run lengths and waits until it matches. end() closes the listener, destroys the activity and,
 * when drive() ran, the rocker surfaces.
 */
package hgo.max.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import hgo.et.song.view.CRocker;
import hgo.et.song.view.VideoSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CarActivityTest {
	/**
	 * Kept so that end() and the restart steps can drive the lifecycle of the activity that
	 * launch() built.
	 */
	private ActivityController<CarActivity> controller;
	private Phone phone;
	private CRocker left, right;

	private CarActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("hgo.max.com");
		// setup() runs create, start, resume and the first layout, so views have their sizes after
		// this call.
		controller = Robolectric.buildActivity(CarActivity.class, intent).setup();
		return controller.get();
	}

	@After
	public void end() {
		if (phone != null)
			phone.close();
		controller.pause().stop().destroy();
		if (left != null)
			Phone.surfaces(false, left, right);
	}

	/** A headset is connected, the screen opens and its rockers get their surfaces. */
	private CarActivity drive() throws InterruptedException {
		ShadowBluetoothAdapter bt = shadowOf(BluetoothAdapter.getDefaultAdapter());
		bt.setEnabled(true);
		// The headset must be connected before launch so that the activity turns SCO on and starts
		// writing frames.
		bt.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		phone = new Phone();
		CarActivity a = launch();
		left = (CRocker) a.findViewById(R.id.rocker_left);
		right = (CRocker) a.findViewById(R.id.rocker_right);
		Phone.surfaces(true, left, right);
		Phone.awaitBall(left);
		Phone.awaitBall(right);
		return a;
	}

	private byte[] awaitCommand(int command) throws InterruptedException {
		// Header of 20 low and 10 high bytes; a 1 bit is 7 low then 2 high bytes, and a 0 bit is 2
		// low then 6 high bytes.
		return phone.await(b -> Phone.command(b, 20, 10, 7, 2, 2, 6) == command);
	}

	@Test
	public void launcherOpensControlScreenFullScreenInLandscape() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("hgo.max.com");
		assertEquals(CarActivity.class.getName(), intent.getComponent().getClassName());
		Activity a = launch();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		VideoSurfaceView bg = (VideoSurfaceView) a.findViewById(R.id.video_show);
		int h = bg.getHeight();
		// With a 320 px height, each rocker is (int)(320 × 0.85) = 272 px square.
		assertEquals(320, h);
		assertEquals(470, bg.getWidth());
		for (int id : new int[] { R.id.rocker_left, R.id.rocker_right }) {
			CRocker rocker = (CRocker) a.findViewById(id);
			assertEquals((int) (h * 0.85), rocker.getWidth());
			assertEquals((int) (h * 0.85), rocker.getHeight());
		}
		View lock = a.findViewById(R.id.btn_lock);
		// h / 3 = 106 and (int)(40 × 320 / 470) = 27, so the lock button is 133 px tall; its width
		// is 470 / 6 = 78.
		assertEquals(h / 3 + (int) (40 * (h * 1.0f / 470)), lock.getHeight());
		assertEquals(470 / 6, lock.getWidth());
		for (int id : new int[] { R.id.btn_help, R.id.bnt_gyro, R.id.bnt_ldir, R.id.btn_lock })
			assertTrue(a.findViewById(id).hasOnClickListeners());
	}

	@Test
	public void bluetoothOffAsksToEnable() {
		// Without drive() the shadow adapter stays off, so launching starts the enable request.
		Intent asked = shadowOf(launch()).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
	}

	@Test
	public void dragsSetDirectionsAndSpeedInTheFrames() throws InterruptedException {
		drive();
		assertTrue(((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn());
		// 0x1000 is the frame sent with both rockers centred.
		byte[] frame = awaitCommand(0x1000);
		assertEquals(200, frame.length);
		// after the two bytes, the filler: high where i % 4 is 0 or 1
		int end = 30 + 7 * 9 + 9 * 8;
		for (int i = end; i < 200; i++)
			assertEquals("filler at " + i, i % 4 > 1 ? 0 : -1, frame[i]);
		Phone.drag(left, left.getWidth() / 2, 0, false);
		Phone.drag(right, right.getWidth(), right.getHeight() / 2, false);
		assertEquals(0, left.Y);
		// Left at the top gives Y 0 and right at its edge gives X 127. The awaited 0x1908 combines
		// 0x1108 from the left rocker with 0x1800 from the right.
		assertEquals(127, right.X);
		awaitCommand(0x1908);
		// Releasing both rockers recentres them, so the frame returns to 0x1000.
		Phone.drag(left, left.getWidth() / 2, left.getHeight(), true);
		Phone.touch(right, MotionEvent.ACTION_UP, 0, 0);
		awaitCommand(0x1000);
	}

	@Test
	public void deadZonesAndSpeeds() throws InterruptedException {
		drive();
		// Pairs of left Y and expected command. Y 56 to 72 is the dead zone. Above it sets 0x200
		// and below it 0x100, and the low nibble grows with distance: from 2 at 73 to 8 at 127,
		// and from 1 at 55 to 8 at 0.
		int[][] leftY = { { 73, 0x1202 }, { 72, 0x1000 }, { 80, 0x1203 }, { 127, 0x1208 }, { 55, 0x1101 },
				{ 56, 0x1000 }, { 40, 0x1103 }, { 0, 0x1108 } };
		for (int[] c : leftY) {
			// The field is written directly, bypassing touches, and the later frames must carry
			// the new value.
			left.Y = c[0];
			awaitCommand(c[1]);
		}
		left.Y = 64;
		// Right X has the same dead zone, setting 0x800 above it and 0x400 below it, with no speed
		// bits.
		int[][] rightX = { { 73, 0x1800 }, { 72, 0x1000 }, { 55, 0x1400 }, { 56, 0x1000 } };
		for (int[] c : rightX) {
			right.X = c[0];
			awaitCommand(c[1]);
		}
	}

	@Test
	public void lockHoldsTheThrottleWhereReleased() throws InterruptedException {
		CarActivity a = drive();
		View lock = a.findViewById(R.id.btn_lock);
		// The first click locks, and the button then shows lock_off.
		lock.performClick();
		Phone.assertImage(R.drawable.lock_off, lock);
		// Released at the top, the locked left rocker keeps Y 0 instead of snapping back.
		Phone.drag(left, left.getWidth() / 2, 0, true);
		assertEquals(0, left.Y);
		awaitCommand(0x1108);
		// Unlocking recentres the held throttle.
		lock.performClick();
		Phone.assertImage(R.drawable.lock_on, lock);
		assertEquals(64, left.Y);
		awaitCommand(0x1000);
	}

	@Test
	public void gyroSteersTheRightRockerAndLdirSwapsTheAxes() throws InterruptedException {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before launch so that the activity can find it and register on it.
		shadowOf(sensors).addSensor(accelerometer);
		CarActivity a = drive();
		View gyro = a.findViewById(R.id.bnt_gyro), ldir = a.findViewById(R.id.bnt_ldir);
		gyro.performClick();
		Phone.assertImage(R.drawable.gyro_off, gyro);
		// tilted along y only: steers right; a drag on the rocker is ignored
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 4, 0 }).build());
		// With gyro on, a tilt along y sets the right-hand 0x800 bit.
		awaitCommand(0x1800);
		Phone.drag(right, 0, right.getHeight() / 2, false);
		// While gyro steers, a press on the right ball does not start a drag.
		assertFalse(right.isPressed());
		ldir.performClick();
		Phone.assertImage(R.drawable.ldir_off, ldir);
		// After the axes are swapped the y tilt no longer steers, so the frame is neutral until an
		// x tilt arrives.
		awaitCommand(0x1000);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 4, 0, 0 }).build());
		awaitCommand(0x1400);
		ldir.performClick();
		Phone.assertImage(R.drawable.ldir_on, ldir);
		gyro.performClick();
		Phone.assertImage(R.drawable.gyro_on, gyro);
		// Turning gyro off recentres the right rocker.
		assertEquals(64, right.X);
		awaitCommand(0x1000);
		// back from another app: tilting still steers
		controller.pause().stop().restart().start().resume();
		// Gyro was left off, so this single click turns it back on after the restart.
		gyro.performClick();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 4, 0 }).build());
		awaitCommand(0x1800);
	}

	@Test
	public void linkLossStopsTheSenderAndAsksForPower() throws InterruptedException {
		CarActivity a = drive();
		awaitCommand(0x1000);
		((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(false);
		// Gives the sender time to react to the link loss before the write count is sampled.
		Thread.sleep(300);
		int writes = phone.writes;
		Thread.sleep(200);
		// No buffers written during 200 ms shows that the sender has stopped.
		assertEquals(writes, phone.writes);
		// The dialog is posted to the main looper, so it shows only once the queued work runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Exactly one dialog is shown, so the loss is reported once.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// the car is powered again and the user comes back to the screen: sending resumes
		controller.pause().stop().restart().start().resume();
		// More than two further writes show that the sender started again after the resume.
		phone.await(b -> phone.writes > writes + 2);
	}

	@Test
	public void helpOpensTheHelpScreenAndClosesThisOne() {
		CarActivity a = launch();
		a.findViewById(R.id.btn_help).performClick();
		assertEquals(ShowHelpActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The help button both starts ShowHelpActivity and finishes this screen.
		assertTrue(a.isFinishing());
	}
}
