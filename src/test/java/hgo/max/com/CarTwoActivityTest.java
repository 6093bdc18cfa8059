/*
 * Launches CarTwoActivity through its launcher entry with a bonded headset, whose name and
 * connection state each test picks. It checks the three rockers, SCO, the written frames and what
 * happens when the link is lost. open() sets up the shadow adapter and a Phone listener before
 * building the activity. surfaces() creates the rocker surfaces and records that it did, so
 * close() tears down only what was made. close() is also called mid-test to reopen the screen with
 * another headset.
 */
package hgo.max.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import hgo.et.song.view.CRocker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CarTwoActivityTest {
	private ActivityController<CarTwoActivity> controller;
	private Phone phone;
	private CRocker lock, left, right;
	/**
	 * True between a call to surfaces() and the next close().
	 */
	private boolean surfaced;

	/** The phone has the named headset bonded (connected or not); the screen opens from its launcher entry. */
	private CarTwoActivity open(String headset, boolean connected) {
		ShadowBluetoothAdapter bt = shadowOf(BluetoothAdapter.getDefaultAdapter());
		bt.setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(headset);
		// Only this one device is bonded, so its name is the only one the activity can see.
		bt.setBondedDevices(Collections.singleton(device));
		bt.setProfileConnectionState(BluetoothProfile.HEADSET,
				connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("hgo.max.com");
		Intent intent = null;
		// Looks up the launcher entry that names CarTwoActivity; if none matches, intent stays
		// null.
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
			if (r.activityInfo.name.equals(CarTwoActivity.class.getName()))
				intent = new Intent(launcher).setClassName("hgo.max.com", r.activityInfo.name);
		// The listener is registered before setup so that the first frames written are recorded.
		phone = new Phone();
		controller = Robolectric.buildActivity(CarTwoActivity.class, intent).setup();
		CarTwoActivity a = controller.get();
		lock = (CRocker) a.findViewById(R.id.btn_lock);
		left = (CRocker) a.findViewById(R.id.rocker_left);
		right = (CRocker) a.findViewById(R.id.rocker_right);
		return a;
	}

	@After
	public void close() {
		phone.close();
		controller.pause().stop().destroy();
		// as on the phone, only surfaces that were created are destroyed
		if (surfaced)
			Phone.surfaces(false, lock, left, right);
		surfaced = false;
	}

	private void surfaces() {
		Phone.surfaces(true, lock, left, right);
		surfaced = true;
	}

	private boolean scoOn() {
		return ((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn();
	}

	private byte[] awaitCommand(int command) throws InterruptedException {
		// This screen's timings: a header of 40 low and 20 high bytes, a 1 bit of 10 low and 6
		// high, and a 0 bit of 4 low and 12 high.
		return phone.await(b -> Phone.command(b, 40, 20, 10, 6, 4, 12) == command);
	}

	@Test
	public void launcherEntryOpensTheSecondControlScreen() throws InterruptedException {
		CarTwoActivity a = open("ISSCBTHS-1", true);
		surfaces();
		for (CRocker r : new CRocker[] { lock, left, right }) {
			// All three rockers, the lock included, are 272 px square.
			assertEquals(272, r.getWidth());
			assertEquals(272, r.getHeight());
			Phone.awaitBall(r);
		}
		// the centre lock rocker does not move
		Phone.drag(lock, 0, 0, false);
		// The press registers on the ball, yet the drag leaves X and Y at 64.
		assertTrue(lock.isPressed());
		assertEquals(64, lock.X);
		assertEquals(64, lock.Y);
		View ldir = a.findViewById(R.id.bnt_ldir);
		// Each click toggles the ldir image, so two clicks bring it back to ldir_on.
		ldir.performClick();
		Phone.assertImage(R.drawable.ldir_off, ldir);
		ldir.performClick();
		Phone.assertImage(R.drawable.ldir_on, ldir);
	}

	@Test
	public void helpOpensTheHelpScreenAndClosesThisOne() {
		CarTwoActivity a = open("ISSCBTHS-1", true);
		a.findViewById(R.id.btn_help).performClick();
		assertEquals(ShowHelpActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void scoOnlyForAConnectedIsscHeadset() {
		open("ISSCBTHS-1", true);
		assertTrue(scoOn());
		// Closed mid-test so the next open() starts with a fresh activity and Phone listener;
		// @After then closes the last one.
		close();
		open("Other headset", true);
		assertFalse(scoOn());
		close();
		// A matching name alone is not enough: with the headset disconnected, SCO stays off.
		open("ISSCBTHS-1", false);
		assertFalse(scoOn());
	}

	@Test
	public void framesCarryTheRockers() throws InterruptedException {
		open("ISSCBTHS-1", true);
		surfaces();
		Phone.awaitBall(left);
		Phone.awaitBall(right);
		byte[] buffer = awaitCommand(0x1000);
		// Each buffer is 1024 bytes. Bytes 316 to 947 repeat the buffer with a period of 316, and
		// bytes 948 to 1023 copy the bytes 200 earlier.
		assertEquals(1024, buffer.length);
		for (int i = 316; i < 948; i++)
			assertEquals("repeat at " + i, buffer[i - 316], buffer[i]);
		for (int i = 948; i < 1024; i++)
			assertEquals("tail at " + i, buffer[i - 200], buffer[i]);
		Phone.drag(left, left.getWidth() / 2, 0, false);
		Phone.drag(right, right.getWidth(), right.getHeight() / 2, false);
		// As on CarActivity, left at the top and right at its edge combine to 0x1908.
		awaitCommand(0x1908);
		// speeds and dead zones: left Y 56..72, right X 48..80 set no bit
		int[][] leftY = { { 88, 0x1A04 }, { 72, 0x1800 }, { 40, 0x1903 }, { 56, 0x1800 } };
		for (int[] c : leftY) {
			left.Y = c[0];
			awaitCommand(c[1]);
		}
		// Left Y is back at 56, inside the dead zone, so only the right bits show: 0x400 below 48
		// and 0x800 above 80, with no speed bits.
		int[][] rightX = { { 80, 0x1000 }, { 47, 0x1400 }, { 48, 0x1000 }, { 81, 0x1800 } };
		for (int[] c : rightX) {
			right.X = c[0];
			awaitCommand(c[1]);
		}
	}

	@Test
	public void linkLossStopsWritingAndAsksForPower() throws InterruptedException {
		CarTwoActivity a = open("ISSCBTHS-1", true);
		awaitCommand(0x1000);
		((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(false);
		// Gives the sender time to stop before the write count is sampled. An unchanged count over
		// the next 200 ms shows it has stopped.
		Thread.sleep(100);
		int writes = phone.writes;
		Thread.sleep(200);
		assertEquals(writes, phone.writes);
		// Runs the queued main-thread work so that the posted dialog shows.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// the car is powered again and the user comes back to the screen: sending resumes
		controller.pause().stop().restart().start().resume();
		// Further writes after the full restart show that sending has resumed.
		phone.await(b -> phone.writes > writes + 2);
	}
}
