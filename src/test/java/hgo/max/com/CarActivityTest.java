package hgo.max.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CarActivityTest {
	private ActivityController<CarActivity> controller;

	private CarActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("hgo.max.com");
		controller = Robolectric.buildActivity(CarActivity.class, intent).setup();
		return controller.get();
	}

	@After
	public void end() {
		controller.pause().stop().destroy();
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
		assertEquals(320, h);
		assertEquals(470, bg.getWidth());
		for (int id : new int[] { R.id.rocker_left, R.id.rocker_right }) {
			CRocker rocker = (CRocker) a.findViewById(id);
			assertEquals((int) (h * 0.85), rocker.getWidth());
			assertEquals((int) (h * 0.85), rocker.getHeight());
		}
		View lock = a.findViewById(R.id.btn_lock);
		assertEquals(h / 3 + (int) (40 * (h * 1.0f / 470)), lock.getHeight());
		assertEquals(470 / 6, lock.getWidth());
		for (int id : new int[] { R.id.btn_help, R.id.bnt_gyro, R.id.bnt_ldir, R.id.btn_lock })
			assertTrue(a.findViewById(id).hasOnClickListeners());
	}
}
