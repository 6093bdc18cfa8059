/*
 * Shows a tall help image scaled to the screen width through a window the height of the ImageView,
 * scrolled by vertical drags. After layout a background thread decodes and scales the image, crops
 * the first window and posts mSetBitmap to the UI thread. DragScrollListener moves the offset
 * globalNum within the scaled height, crops a new window and posts mSetBitmap again. The back key
 * is swallowed, so the page is left only through its back button, which opens CarActivity.
 */
package hgo.max.com;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.InputStream;

public class ShowHelpActivity extends Activity implements View.OnClickListener{
	
    private ImageButton backcar;
	private ImageView mImageHelp;
	/**
	 * Created with the activity on the UI thread, so runnables posted from the decoding thread and
	 * the listener run there.
	 */
	final Handler handler = new Handler();
	private Bitmap mBitmap = null; 
	private Bitmap mCutBitmap = null; 
	 int globalWidth, globalHeight;

	/**
	 * Top row, in scaled-bitmap pixels, of the window currently shown.
	 */
	int globalNum = 0;
	
	Runnable mSetBitmap = new Runnable() 
	{
		public void run () 
		{   
			setImage();
		}
	};
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);       
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.show_help);
        
        backcar = (ImageButton)findViewById(R.id.btn_back);
        backcar.setOnClickListener(this);
         final DisplayMetrics dm = getResources().getDisplayMetrics();
         final int displayWidth = dm.widthPixels;
         mImageHelp = (ImageView)findViewById(R.id.imageHelp); 
         mImageHelp.setOnTouchListener(new DragScrollListener()); 
         
          // Decoding and scaling run off the UI thread, started once the view is laid out so that
          // the first window has its height. The result is posted back, because views may only be
          // touched on the UI thread.
          mImageHelp.post(new Runnable() { public void run() {
          new Thread() {

			@Override
			public void run() {
				super.run();
				BitmapFactory.Options opt = new BitmapFactory.Options(); 
		         // RGB_565 uses 2 bytes per pixel.
		         opt.inPreferredConfig = Bitmap.Config.RGB_565; 
		         opt.inPurgeable = true; 
		         opt.inInputShareable = true; 
		         InputStream is = ShowHelpActivity.this.getResources().openRawResource(R.drawable.help);
		         mBitmap = BitmapFactory.decodeStream(is, null, opt); 
		         Matrix matrixHelp = new Matrix();
		         int w = mBitmap.getWidth();  
		     
		         // One factor for both axes keeps the aspect ratio, e.g. a 480 px wide image on a
		         // 1280 px screen scales by 2.667.
		         float scaleWidth = ((float) displayWidth) / w;  
		 
		         matrixHelp.postScale(scaleWidth, scaleWidth);
		         
		         mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,mBitmap.getWidth(), mBitmap.getHeight()
						, matrixHelp, true);
		         
		         globalWidth = mBitmap.getWidth();
		         globalHeight = mBitmap.getHeight();

		         // The first window starts at row 0 and is as tall as the view, or the whole image
		         // if that is shorter.
		         mCutBitmap = Bitmap.createBitmap(mBitmap, 0, 0,mBitmap.getWidth(), Math.min(mImageHelp.getHeight(), mBitmap.getHeight())
						,null, true);
		         
			     handler.post(mSetBitmap);

			}
        	
        }.start();
          }});
    }
  
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
	    Intent it = new Intent();
		it.setClass(ShowHelpActivity.this,CarActivity.class);
		startActivity(it);
		ShowHelpActivity.this.finish();
		break;
		}
	}
	
	void setImage()
	{
		if(null != mCutBitmap)
		{
			mImageHelp.setImageBitmap(mCutBitmap);
			// Drops any further queued copies of this runnable so the same window is not set
			// twice.
			handler.removeCallbacks(mSetBitmap);
		}
		
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( KeyEvent.KEYCODE_BACK == keyCode )
		{
			// Returning true consumes the back key, so it does nothing here.
			return true;
		}
		else
		{
			return super.onKeyDown( keyCode, event );
		}
	}
	
    protected void onStop() {
    	  // Both bitmaps are recycled when the page closes. A page that is only hidden keeps them,
    	  // because it shows and scrolls them again when it returns.
    	  if (isFinishing() && mBitmap != null && !mBitmap.isRecycled()) {
    		   mBitmap.recycle();
    		   mBitmap = null;
    		  }
    	  if (isFinishing() && mCutBitmap != null && !mCutBitmap.isRecycled()) {
    		   mCutBitmap.recycle();
    		   mCutBitmap = null;
    		  }
    	   super.onStop();
    	 }

    protected void onDestroy() {
    	  super.onDestroy();
    	  // Recycles whatever onStop left, so both bitmaps are released even when onStop kept
    	  // them.
    	  if (mBitmap != null && !mBitmap.isRecycled()) {
    		   mBitmap.recycle();
    		   mBitmap = null;
    		  }
    	  if (mCutBitmap != null && !mCutBitmap.isRecycled()) {
    		   mCutBitmap.recycle();
    		   mCutBitmap = null;
    		  }
    	 }
    
    
	public class DragScrollListener implements View.OnTouchListener {
		PointF pf = new PointF(); 
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			
			switch (event.getAction()) {
			case  MotionEvent.ACTION_DOWN:
				pf.set(event.getX(), event.getY());
				break;
				
			case MotionEvent.ACTION_UP:
				break;
				
			case MotionEvent.ACTION_MOVE:
				float curX = event.getX();
				float curY = event.getY();
				// Moving the finger up increases the offset, so the image scrolls down; e.g. from
				// y 500 to y 470 adds 30 rows.
				globalNum += (int)(pf.y - curY);
				Log.i("globalNum",Integer.valueOf(globalNum).toString());
				// Valid offsets run from 0 to the scaled height minus the view height, e.g. 3000 -
				// 600 = 2400.
				if(globalNum <= globalHeight-v.getHeight()
						&&globalNum >= 0)
				{
				  mCutBitmap = Bitmap.createBitmap(mBitmap, 0, globalNum,mBitmap.getWidth(), mImageHelp.getHeight()
						,null, true);
				  handler.post(mSetBitmap);
				}
				else
				{
					// An out-of-range offset is clamped to the nearest limit and not redrawn in
					// this event; the next move draws from the clamped value.
					if(globalNum < 0)
						globalNum = 0;
					if(globalNum > globalHeight-v.getHeight())
						globalNum = globalHeight-v.getHeight();
				}
				
				// Each move is measured from the previous point, not from where the drag began.
				pf.set(curX, curY);
	
				break;
				
			}
			return true;
		}

	}
}
