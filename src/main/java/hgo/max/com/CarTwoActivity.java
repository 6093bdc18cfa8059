/*
 * Drives a landscape control screen that turns the positions of two on-screen rockers into a
 * two-byte command and plays it as an 8-bit audio pulse stream over a Bluetooth headset SCO link.
 * onCreate sizes the rockers and builds the accelerometer listener and the AudioTrack. onStart
 * routes audio to SCO when a matching paired headset is connected, and starts SendThread.
 * SendThread encodes a frame each loop, tiles it across the buffer and writes it under the
 * player's lock. onStop and onDestroy cancel the thread and restore audio routing. If the SCO link
 * drops, the thread asks MsgHandler to show a dialog on the UI thread.
 */
package hgo.max.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import hgo.et.song.value.IValue;
import hgo.et.song.view.CRocker;

import java.lang.ref.WeakReference;
import java.util.Set;

public class CarTwoActivity extends Activity implements View.OnClickListener{
	private AudioManager manager = null;
	/**
	 * Audio mode saved by onStart before it forces MODE_NORMAL, and put back by onStop and
	 * onDestroy.
	 */
	private int mMode = AudioManager.MODE_NORMAL;
	public BluetoothAdapter adapter;
	/**
	 * Rewritten by SendThread on every loop and sized to audioBufSize in onCreate, so each write
	 * sends one whole buffer.
	 */
	public byte[] audioData = null;
	private int audioBufSize;
	private AudioTrack player;
    /**
     * Static and replaced on each onCreate; SendThread reaches it directly to post message 0 from
     * its background thread.
     */
    private static MsgHandler mHandler = null;
	
	// 加速度传感器声明变量
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private SensorEventListener mSensorListener;
	
	private ImageButton mBtnHelp = null;
	private ImageButton mBtnLdir = null;
	
    public float x = 0.0f;
    public float y = 0.0f;
	
	private boolean mIsLdir = false;
	/**
	 * Gate for audio writes, shared with SendThread: the thread clears it when SCO is lost and
	 * onStart sets it again.
	 */
	private boolean mIsStart = true;
	
	private int mW;
	private int mH;
	
	private CRocker  mCenterLock = null; 
	private CRocker  mLeftRocker = null; 
	private CRocker  mRightRocker = null; 
	
	private SendThread mSendThread = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
       
        setContentView(R.layout.activity_car_two);
        
		DisplayMetrics dm = new DisplayMetrics();
	    Display display = getWindowManager().getDefaultDisplay();
	    display.getMetrics(dm);
	    mW = dm.widthPixels;
	    mH = dm.heightPixels;
	    Log.i("ET_W", Integer.valueOf(mW).toString());
	    Log.i("ET_H", Integer.valueOf(mH).toString());

		adapter = BluetoothAdapter.getDefaultAdapter();
		{
			if(!adapter.isEnabled())
			{
				 Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);                          
	             enableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
	             startActivity(enableIntent);
			}
		}
		// 加速度传感器初始化
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		 
		mSensorListener = new SensorEventListener() {
	            public void onSensorChanged(SensorEvent event) {
	                // Movement
	                x = event.values[0];
	                y = event.values[1];
	            }
	            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	        };
	     mSensorManager.registerListener(mSensorListener,
	    		    mSensor,
	                SensorManager.SENSOR_DELAY_GAME);
		
		mBtnHelp = (ImageButton) findViewById(R.id.btn_help);
		mBtnHelp.setOnClickListener(this);
		
		mSensorManager.registerListener(mSensorListener,
	    		    mSensor,
	                SensorManager.SENSOR_DELAY_GAME);
		
		mBtnLdir = (ImageButton) findViewById(R.id.bnt_ldir);
		mBtnLdir.setOnClickListener(this);
		
		mCenterLock = (CRocker) findViewById(R.id.btn_lock);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mCenterLock.getLayoutParams();
		// Each rocker is a square with a side of 85% of the screen height, e.g. 720 px height
		// gives (int)(720 * 85.0 / 100) = 612 px.
		params.height = (int) (mH * 85.0 / 100);
		params.width = (int) (mH * 85.0 / 100);
		mCenterLock.setLayoutParams(params);
		mCenterLock.AddStyle(IValue.ROCKER_STYLE_LOCK);
		mCenterLock.setLayoutParams(params);
		
		mLeftRocker = (CRocker) findViewById(R.id.rocker_left);
        params = (RelativeLayout.LayoutParams)mLeftRocker.getLayoutParams();
        params.height = (int) (mH * 85.0 / 100);
        params.width = (int) (mH * 85.0 / 100);
        mLeftRocker.setLayoutParams(params);
		mLeftRocker.AddStyle(IValue.ROCKER_STYLE_PORTRAIT);
		mLeftRocker.setLayoutParams(params);
		
		mRightRocker = (CRocker) findViewById(R.id.rocker_right);
        params = (RelativeLayout.LayoutParams)mRightRocker.getLayoutParams();
        params.height = (int) (mH * 85.0 / 100);
        params.width = (int) (mH * 85.0 / 100);
        mRightRocker.setLayoutParams(params);
		mRightRocker.AddStyle(IValue.ROCKER_STYLE_LANDSCAPE);

		// 8000 Hz, stereo, 8-bit PCM. The minimum buffer size also becomes the length of
		// audioData, so it must hold at least one 316-byte encoded frame.
		audioBufSize = AudioTrack.getMinBufferSize(8000,  
				AudioFormat.CHANNEL_OUT_STEREO,  
				AudioFormat.ENCODING_PCM_8BIT);
		player = new AudioTrack(AudioManager.STREAM_VOICE_CALL,  
                8000,  
                AudioFormat.CHANNEL_OUT_STEREO,  
                AudioFormat.ENCODING_PCM_8BIT,  
                audioBufSize, 
                AudioTrack.MODE_STREAM);  
		
		 mHandler = new MsgHandler(this);
		 audioData = new byte[audioBufSize];

    }
    @Override
    public void onStart() 
    {
    	super.onStart(); 
    	manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
     
    	Log.i("ET", Boolean.valueOf(manager.isBluetoothA2dpOn()).toString());
    	Log.i("ET", Boolean.valueOf(manager.isBluetoothScoAvailableOffCall()).toString());
    	Log.i("ET", Boolean.valueOf(manager.isBluetoothScoOn()).toString());
    	Log.i("ET", Boolean.valueOf(manager.isMicrophoneMute()).toString());
    	Log.i("ET", Boolean.valueOf(manager.isMusicActive()).toString());
    	Log.i("ET", Boolean.valueOf(manager.isSpeakerphoneOn()).toString());
		 
    	// Only the first bonded device whose name starts with the prefix is examined, because the
    	// loop breaks whether or not it is connected. The connection test is on the headset
    	// profile as a whole, not on that device.
    	Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				if(device.getName().startsWith("ISSCBTHS"))
				{
					if(BluetoothProfile.STATE_CONNECTED ==
					 adapter.getProfileConnectionState(BluetoothProfile.HEADSET))
					{

						manager.setSpeakerphoneOn(false);
						manager.startBluetoothSco();
						manager.setBluetoothScoOn(true);

						player.flush();
						player.play(); 
					}
					break;
				}
			}
		}
		
		mMode = manager.getMode();
		manager.setMode(AudioManager.MODE_NORMAL);
		// onStop unregisters the accelerometer and a link loss clears mIsStart; both start again.
		mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
		mIsStart = true;
		
		// onStop cancels and nulls the thread, so every start after a stop creates a new
		// SendThread; a finished thread is never restarted.
		if(null == mSendThread)
		{
			mSendThread = new SendThread(); 
			mSendThread.start();
		}
		
    }
    
    @Override
    public void onStop() 
    {
    	super.onStop(); 
    	
    	if(null != mSendThread)
    	{
    		// cancel only clears the loop flag, so the thread may still be inside an iteration
    		// when this returns.
    		mSendThread.cancel();
    		mSendThread = null;
    	}
    	// Taken with the sender's lock, so the sender does not write or play after this.
    	synchronized (player) {
    		player.flush();
    		player.stop();
    	}
    	 manager.setMode(mMode);
    	 manager.setBluetoothScoOn(false); 
    	 manager.stopBluetoothSco();
    	 manager.setSpeakerphoneOn(true);
    	 
    	mSensorManager.unregisterListener(mSensorListener,
    		        mSensor);
    }
    
    @Override
    public void onDestroy() 
    {
    	super.onDestroy(); 
    	
    	if(null != mSendThread)
    	{
    		mSendThread.cancel();
    		mSendThread = null;
    	}
    	player.flush();
		player.stop();
		player.release();
		manager.setMode(mMode);
    	manager.setBluetoothScoOn(false); 
    	manager.stopBluetoothSco();
    	manager.setSpeakerphoneOn(true);
    	  mSensorManager.unregisterListener(mSensorListener,
		        mSensor);
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.bnt_ldir:
			// Toggles mIsLdir; the ldir_on image is shown while the flag is false and ldir_off
			// while it is true.
			if(mIsLdir)
			{
				mIsLdir = false;
				mBtnLdir.setBackgroundResource(R.drawable.ldir_on);
			}
			else
			{
				mIsLdir = true;
				mBtnLdir.setBackgroundResource(R.drawable.ldir_off);
			}
		    
			break;
		case R.id.btn_help:
			Intent intent = new Intent(CarTwoActivity.this,ShowHelpActivity.class);
			startActivity(intent);
			// The help screen replaces this one, so onStop and onDestroy run and release the audio
			// link.
			finish();
			break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		// Consumes every touch that reaches the activity itself without acting on it.
		return true;
	}
	
	static class MsgHandler extends Handler {

		/**
		 * Held weakly so that a queued message does not keep a destroyed activity alive.
		 */
		WeakReference<Activity> mActivity;

		MsgHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		public void handleMessage(Message msg) {
			final Activity theActivity = mActivity.get();
			// A message that arrives after the screen has finished shows nothing.
			if (theActivity == null || theActivity.isFinishing())
				return;

			super.handleMessage(msg);
			switch (msg.what) {
			

			// Sent by SendThread when the SCO link is found off; shows the power-up dialog with a
			// button that only dismisses it.
			case 0 :
					AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);  
					  builder.setIcon(R.drawable.dialog_msg_icon); 
					  builder.setTitle("Information");  
					  builder.setMessage("Please power up your i-H2GO, or reset by switching it off, and on again. Please make sure its fuel tank is full.");  
					  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
					      public void onClick(DialogInterface dlg, int whichButton) {  
					      }  
					  });  
					   
					  builder.show(); 
			case 1:
				break;
			default:
				break;
			}
		}
	}
	
	private  class SendThread extends Thread {
		private byte[] command = new byte[2];
		private volatile boolean isRun = true;

		public SendThread() {
			
		}

		public void run() {
			int index = 0;
			int num = 0;
			int temp = 0;
			while (isRun) {

				// Checked only while mIsStart is true. Once cleared, it stays false until onStart
				// sets it again, so frames are still built but not written.
				if(mIsStart && !manager.isBluetoothScoOn())
				{
					player.flush();
					player.stop();
					// Clearing mIsStart right after posting means the dialog appears once per loss
					// rather than on every loop.
					mHandler.sendEmptyMessage(0);
					mIsStart = false;
				}

				index = 0;
				num = 0;
				temp = 0;

				// Base byte 0x10 with no direction bits and speed 0. The rocker range tests below
				// leave dead zones at Y 56..72 and X 48..80 where no bit is added.
				command[0] = 0x10;
				command[1] = 0x00;

				// Example: Y = 100 sets command[0] to 0x12 and command[1] to (36 / 8) + 1 = 5; Y =
				// 20 sets 0x11 and (44 / 8) = 5.
				if (mLeftRocker.Y > 72) {
					command[0] |= 0x02;
					command[1] = (byte) (((mLeftRocker.Y - 64) / 8) + 1);
				}
				else if (mLeftRocker.Y < 56) {
					command[0] |= 0x01;
					command[1] = (byte) ((64 - mLeftRocker.Y) / 8);
				}
				

				// The right rocker adds only a direction bit, 0x08 above 80 or 0x04 below 48, with
				// no magnitude.
				if (mRightRocker.X > 80)
					command[0] |= 0x08;
				else if (mRightRocker.X < 48)
					command[0] |= 0x04;


				// Preamble of 40 zero samples then 20 samples of 0xff, 60 bytes in all.
				for (int i = 0; i < 40; i++) {
					audioData[index++] = 0;
				}

				for (int i = 0; i < 20; i++) {
					audioData[index++] = (byte) 0xff;
				}

				// Bits go out most significant first, each as 16 samples: a 1 is 10 zeros then 6
				// of 0xff, a 0 is 4 zeros then 12 of 0xff. Shifting consumes command, which is
				// rebuilt at the top of the next loop.
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 8; j++) {
						temp = command[i] & 0x80;
						command[i] = (byte) (command[i] << 1);

						if (temp != 0) {
							for (int k = 0; k < 10; k++) {
								audioData[index++] = 0;
							}

							for (int k = 0; k < 6; k++) {
								audioData[index++] = (byte) 0xff;
							}
						} else {
							for (int k = 0; k < 4; k++) {
								audioData[index++] = 0;
							}

							for (int k = 0; k < 12; k++) {
								audioData[index++] = (byte) 0xff;
							}
						}
					}
				}

				// Always 60 + 16 * 16 = 316, because every loop count above is fixed.
				num = index;

				// repeat the encoded frame over the whole buffer
				for (int j = 1; j < audioBufSize / num; j++) {

					// Example with a 1000-byte buffer: 1000 / 316 = 3, so copies of the frame fill
					// 316..631 and 632..947.
					for (int i = num * j; i < num * (j + 1); i++) {
						audioData[i] = audioData[i - num];
					}

				}

				// The tail after the last whole frame is copied from 200 bytes earlier.
				for (int i = num * (audioBufSize / num); i < audioBufSize; i++) {
					// Continuing the example, bytes 948..999 come from 748..799; since 200 is less
					// than 316, the tail repeats part of the previous frame.
					audioData[i] = audioData[i - 200];

				}

				synchronized (player) {
					// isRun is rechecked under the lock because cancel can arrive while the frame
					// is being built.
					if(mIsStart && isRun)
					{
						// In stream mode write blocks until the data is queued, which paces the
						// loop to the playback rate.
						player.write(audioData, 0, audioData.length);
						player.play(); 
					}
				}

			}
		}

		public void cancel() {
			isRun = false;
		}
	}
}
