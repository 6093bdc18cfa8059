/*
 * CarActivity shows a full-screen landscape control screen with two rocker views and four toggle
 * buttons. It turns the rocker positions into a pulse pattern of 8-bit PCM that plays over a
 * Bluetooth SCO voice link. onCreate sizes the views from the screen metrics, registers the
 * accelerometer and builds the AudioTrack. onStart routes audio to SCO when a headset is connected
 * and starts two threads, and onStop and onDestroy cancel them and restore the audio settings.
 * SendThread reads the shared fields x, y, mIsGyro, mIsLdir, mIsStart and the rocker coordinates
 * on each pass. TestThread polls the SCO state and, when it drops, stops sending and posts message
 * 0 to MsgHandler.
 */
package hgo.max.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout.LayoutParams;

import hgo.et.song.value.IValue;
import hgo.et.song.view.CRocker;

import java.lang.ref.WeakReference;

public class CarActivity extends Activity implements OnClickListener {
	/**
	 * Serves both as the AudioTrack buffer size in bytes and as the frame length SendThread fills.
	 * A frame needs 30 header bytes plus 8 or 9 bytes per bit, at most 30 + 16*9 = 174, so the
	 * value must stay at least 174.
	 */
	private int audioBufSize = 200;
	/**
	 * At 8000 Hz one byte of 8-bit mono lasts 125 microseconds, so a 200-byte frame lasts 25 ms.
	 */
	private int mFrequency = 8000;
	private AudioTrack player;
	public BluetoothAdapter adapter;
	private AudioManager manager = null;
	/**
	 * Holds the audio mode saved in onStart, which onStop and onDestroy put back.
	 */
	private int mMode = AudioManager.MODE_NORMAL;
	private ImageButton mBtnGyro = null;
	private ImageButton mBtnHelp = null;
	private ImageButton mBtnLock = null;
	private ImageButton mBtnLdir = null;
	/**
	 * Latest accelerometer readings, written on the sensor callback and read by SendThread without
	 * locking.
	 */
	public float x = 0.0f, y = 0.0f;
	private boolean mIsLock = false;
	private boolean mIsGyro = false;
	private boolean mIsLdir = false;
	/**
	 * Gates audio output in SendThread; TestThread clears it when the SCO link is lost.
	 */
	private boolean mIsStart = true;
	private CRocker mLeftRocker = null;
	private CRocker mRightRocker = null;
	private SendThread mSendThread = null;
	private TestThread mTestThread = null;
	private int mW, mH;
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	/**
	 * Static, but it keeps the activity only through a WeakReference and is replaced on each
	 * onCreate.
	 */
	private static MsgHandler mHandler = null;
	private SensorEventListener mSensorListener = null;
	public int m_i = 1;
	public int pos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.setContentView(R.layout.activity_car);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		mW = dm.widthPixels;
		mH = dm.heightPixels;

		Log.i("ET_W", Integer.valueOf(mW).toString());
		Log.i("ET_H", Integer.valueOf(mH).toString());
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled()) {
			// ask to enable bluetooth
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(enableIntent);
		}

		// accelerometer drives the right rocker in gyro mode
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				x = event.values[0];
				y = event.values[1];
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		mSensorManager.registerListener(mSensorListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		mBtnHelp = (ImageButton) findViewById(R.id.btn_help);
		mBtnHelp.setOnClickListener(this);
		mBtnLock = (ImageButton) findViewById(R.id.btn_lock);
		mBtnLock.setOnClickListener(this);
		LayoutParams params = (LayoutParams) mBtnLock.getLayoutParams();

		// The lock button height is a third of the screen height plus 40 scaled by the aspect
		// ratio. For 1920x1080 this gives 360 + (int)(22.5) = 382 high and 320 wide.
		params.height = (int) (mH * 1.0 / 3.0) + (int) (40 * (mH * 1.0f / mW));
		params.width = (int) (mW * 1.0 / 6.0);
		mBtnLock.setLayoutParams(params);

		mSensorManager.registerListener(mSensorListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);

		mBtnGyro = (ImageButton) findViewById(R.id.bnt_gyro);
		mBtnGyro.setOnClickListener(this);
		mBtnLdir = (ImageButton) findViewById(R.id.bnt_ldir);
		mBtnLdir.setOnClickListener(this);

		mLeftRocker = (CRocker) findViewById(R.id.rocker_left);
		LayoutParams lParams = (LayoutParams) mLeftRocker.getLayoutParams();
		// Both rockers are squares sized at 85% of the screen height, for example 918 px on a 1080
		// px tall screen.
		lParams.height = (int) (mH * 85.0 / 100.0);
		lParams.width = (int) (mH * 85.0 / 100.0);
		mLeftRocker.setLayoutParams(lParams);
		mLeftRocker.AddStyle(IValue.ROCKER_STYLE_PORTRAIT);
		mLeftRocker.setLayoutParams(lParams);

		mRightRocker = (CRocker) findViewById(R.id.rocker_right);
		LayoutParams rParams = (LayoutParams) mRightRocker.getLayoutParams();
		rParams.height = (int) (mH * 85.0 / 100.0);
		rParams.width = (int) (mH * 85.0 / 100.0);
		mRightRocker.setLayoutParams(rParams);
		mRightRocker.AddStyle(IValue.ROCKER_STYLE_LANDSCAPE);

		// The voice-call stream lets playback reach the SCO headset, and stream mode means
		// SendThread pushes frames with write.
		player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mFrequency,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT, audioBufSize,
				AudioTrack.MODE_STREAM);

		// Created on the main thread, so handleMessage runs on the UI thread even when TestThread
		// posts the message.
		mHandler = new MsgHandler(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		manager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		Log.i("ET", Boolean.valueOf(manager.isBluetoothA2dpOn()).toString());
		Log.i("ET",
				Boolean.valueOf(manager.isBluetoothScoAvailableOffCall()).toString());
		Log.i("ET", Boolean.valueOf(manager.isBluetoothScoOn()).toString());
		Log.i("ET", Boolean.valueOf(manager.isMicrophoneMute()).toString());
		Log.i("ET", Boolean.valueOf(manager.isMusicActive()).toString());
		Log.i("ET", Boolean.valueOf(manager.isSpeakerphoneOn()).toString());
		// SCO routing and playback start only when the headset profile reports connected;
		// otherwise the player is never started here.
		if (adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
			manager.setSpeakerphoneOn(false);
			manager.startBluetoothSco();
			manager.setBluetoothScoOn(true);
			player.flush();
			player.play();
		}
		// The current mode is saved before it is forced to normal so the stop paths can restore
		// it.
		mMode = manager.getMode();
		manager.setMode(AudioManager.MODE_NORMAL);
		// onStop unregisters the accelerometer and a link loss clears mIsStart; both start again.
		mSensorManager.registerListener(mSensorListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		mIsStart = true;
		if (mSendThread == null) {
			mSendThread = new SendThread();
			mSendThread.start();
		}
		if (mTestThread == null) {
			mTestThread = new TestThread();
			mTestThread.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// cancel only clears the loop flag; the thread ends after finishing its current pass.
		if (mSendThread != null) {
			mSendThread.cancel();
			mSendThread = null;
		}
		if (mTestThread != null) {
			mTestThread.cancel();
			mTestThread = null;
		}
		player.flush();
		player.stop();
		manager.setMode(mMode);
		manager.setBluetoothScoOn(false);
		manager.stopBluetoothSco();
		manager.setSpeakerphoneOn(true);
		mSensorManager.unregisterListener(mSensorListener, mSensor);

	}

	/**
	 * Repeats the onStop shutdown and also releases the player, after which the AudioTrack cannot
	 * be used again.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (mSendThread != null) {
			mSendThread.cancel();
			mSendThread = null;
		}
		if (mTestThread != null) {
			mTestThread.cancel();
			mTestThread = null;
		}

		player.flush();
		player.stop();
		player.release();
		manager.setMode(mMode);
		manager.setBluetoothScoOn(false);
		manager.setSpeakerphoneOn(true);
		manager.stopBluetoothSco();
		mSensorManager.unregisterListener(mSensorListener, mSensor);
	}

	static class MsgHandler extends Handler {

		WeakReference<Activity> mActivity;

		MsgHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Activity theActivity = mActivity.get();
			// A message that arrives after the screen has finished shows nothing.
			if (theActivity == null || theActivity.isFinishing())
				return;

			super.handleMessage(msg);
			// Only message 0 is handled; any other code is ignored.
			switch (msg.what) {

			case 0:
				AlertDialog errDialog;
				errDialog = new AlertDialog.Builder(theActivity)
						.setIcon(R.drawable.dialog_msg_icon)
						.setTitle("Information")
						.setMessage(
								"Please power up your i-H2GO, or reset by switching it off, "
										+ "and on again. Please make sure its fuel tank is full.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();

				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_help:
			intent = new Intent(this, ShowHelpActivity.class);
			startActivity(intent);
			// Finishing here triggers onStop and onDestroy, which tear down the threads and audio
			// routing.
			finish();
			break;
		case R.id.bnt_gyro:
			// Turning gyro off also returns the right rocker to its start position. The button
			// shows gyro_on while gyro is off and gyro_off while it is on.
			if (mIsGyro) {
				mIsGyro = false;
				mRightRocker.ByGyroOff();
				mBtnGyro.setBackgroundResource(R.drawable.gyro_on);
				mRightRocker.InitPosition();
			} else {
				mIsGyro = true;
				mRightRocker.ByGyroOn();

				mBtnGyro.setBackgroundResource(R.drawable.gyro_off);
			}
			break;
		case R.id.bnt_ldir:
			// This flag only changes how SendThread maps the accelerometer axes onto the right
			// rocker.
			if (mIsLdir) {
				mIsLdir = false;
				mBtnLdir.setBackgroundResource(R.drawable.ldir_on);
			} else {
				mIsLdir = true;
				mBtnLdir.setBackgroundResource(R.drawable.ldir_off);
			}
			break;
		case R.id.btn_lock:
			// Unlocking returns the left rocker to its start position, mirroring the gyro toggle.
			if (mIsLock) {
				mIsLock = false;
				mBtnLock.setBackgroundResource(R.drawable.lock_on);
				mLeftRocker.ByLockOff();
				mLeftRocker.InitPosition();
			} else {
				mIsLock = true;
				mLeftRocker.ByLockOn();

				mBtnLock.setBackgroundResource(R.drawable.lock_off);
			}
			break;
		default:
			break;
		}
	}

	// Encodes the rocker state as a pulse train in 8-bit audio and streams it over SCO
	private class SendThread extends Thread {
		private byte[] command = new byte[2];
		public byte[] audioData = new byte[audioBufSize];

		private volatile boolean isRun = true;

		public SendThread() {
		}

		public void cancel() {
			isRun = false;
		}

		public void run() {

			while (isRun) {

				// In gyro mode each pass drives the right rocker from the accelerometer scaled by
				// 8. With mIsLdir the axes are negated in order; otherwise they are swapped to (y,
				// x).
				if (mIsGyro) {
					if (mIsLdir)
						mRightRocker.ByGyro(-x * 8, -y * 8);
					else
						mRightRocker.ByGyro(y * 8, x * 8);
				}

				int head = 0, IRCount = 0;
				// Bit 0x10 is always set. The 0x01/0x02 and 0x04/0x08 bits carry the two
				// directions, and command[1] carries the left magnitude. Both bytes are rebuilt every
				// frame because the shift loop below consumes them.
				command[0] = 0x10;
				command[1] = 0;
				// Values from 56 to 72 form a dead zone around 64 that sends only 0x10. For
				// example Y=100 gives 0x12 with magnitude 36/8+1 = 5, and Y=20 gives 0x11 with
				// magnitude 44/8 = 5.
				if (mLeftRocker.Y > 72) {
					command[0] |= 0x02;
					command[1] = (byte) ((mLeftRocker.Y - 64) / 8 + 1);
				} else if (mLeftRocker.Y < 56) {
					command[0] |= 0x01;
					command[1] = (byte) ((64 - mLeftRocker.Y) / 8);
				}
				// The right rocker sets only a direction bit and carries no magnitude.
				if (mRightRocker.X > 72)
					command[0] |= 0x08;
				else if (mRightRocker.X < 56)
					command[0] |= 0x04;
				// frame header
				for (int i = 0; i < 20; i++)
					audioData[IRCount++] = 0;
				// A run of 20 zero bytes followed by 10 bytes of -1 (0xFF) marks the start of a
				// frame.
				for (int i = 0; i < 10; i++)
					audioData[IRCount++] = -1;

				// two bytes, MSB first; bit value given by the low/high pulse lengths
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 8; j++) {
						// The top bit is tested before the shift, so eight shifts walk a byte from
						// MSB to LSB.
						head = (command[i] & 0x80);
						command[i] <<= 1;
						if (head != 0) {
							// A 1 bit is 7 low bytes then 2 high bytes (9 total), and a 0 bit is 2
							// low then 6 high (8 total).
							for (int k = 0; k < 7; k++)
								audioData[IRCount++] = 0;
							for (int k = 0; k < 2; k++)
								audioData[IRCount++] = -1;
						} else {
							for (int k = 0; k < 2; k++)
								audioData[IRCount++] = 0;
							for (int k = 0; k < 6; k++)
								audioData[IRCount++] = -1;
						}
					}
				}
				// The rest of the buffer is filled with a repeating high-high-low-low pattern
				// keyed on the absolute index, so the whole buffer is always written.
				for (int i = IRCount; i < audioBufSize; i++) {
					if (i % 4 > 1)
						audioData[i] = 0;
					else
						audioData[i] = -1;
				}
				// When the link is down the loop still rebuilds frames but writes nothing. When
				// the link is up, the blocking stream write paces the loop to the playback rate.
				if (mIsStart && manager.isBluetoothScoOn()) {
					player.setStereoVolume(0.01f, 0.01f);
					player.write(audioData, 0, audioBufSize);
				}

			}
		}
	}

	// Watches the SCO link and stops sending once it drops
	private class TestThread extends Thread {

		private volatile boolean isRun = true;

		public void cancel() {
			isRun = false;
		}

		public TestThread() {

		}

		public void run() {
			while (isRun) {
				// This fires at most once per start, because mIsStart is cleared here and set again
				// only by onStart.
				// It stops the sender, silences the player and posts message 0 to show the
				// power-up dialog.
				if (mIsStart && !manager.isBluetoothScoOn()) {
					// The sender is cancelled and mSendThread is cleared from this background
					// thread.
					if (mSendThread != null) {
						mSendThread.cancel();
						mSendThread = null;
					}
					// Only clears the flag, so this thread finishes the current pass and exits
					// after the sleep below.
					this.cancel();
					manager.setBluetoothScoOn(false);
					manager.setSpeakerphoneOn(false);
					player.setNotificationMarkerPosition(1);
					player.setPositionNotificationPeriod(1);
					player.setStereoVolume(0.0f, 0.0f);
					player.flush();
					player.stop();
					mIsStart = false;
					// The dialog cannot be built off the UI thread, so message 0 goes through
					// MsgHandler.
					mHandler.sendEmptyMessage(0);
				}
				try {
					// The SCO state is polled every 100 ms.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
