/*
 * Shows one background image stretched to fill the surface. When the surface is created, a loader
 * thread decodes and scales the image while a draw thread posts it to the surface without pause.
 * Destroying the surface stops the loop, waits for both threads and then recycles the bitmap.
 */
package hgo.et.song.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import hgo.max.com.R;

import java.io.InputStream;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private SurfaceHolder mHold;
	private Canvas mCanvas;
	private Thread mDrawThread;
	private Thread mLoadThread;
	private Paint mPaint;
	private volatile boolean mIsRun;
	private Bitmap mBitmap = null;

	public VideoSurfaceView(Context _context) {
		super(_context);
		Init();
	}

	public VideoSurfaceView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		setKeepScreenOn(true);
		Init();
	}

	public void Init() {
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mHold = this.getHolder();
		mHold.addCallback(this);
	}

	public void draw() {
		try {
			mCanvas = mHold.lockCanvas();
			// Any exception while drawing is caught so the loop keeps running, and the finally
			// block still posts a locked canvas so the surface is not left locked.
			if (mCanvas != null) {
				mCanvas.drawBitmap(mBitmap, 0, 0, mPaint);
			}
		}
		catch (Exception e) {
		}
		finally {
			if (null != mCanvas) {
				mHold.unlockCanvasAndPost(mCanvas);
			}
		}
	}

	public void run() {
		while (mIsRun) {
			synchronized (mHold) {
				draw();
			}
		}
	}

	public void surfaceCreated(SurfaceHolder arg0) {
		// Set before the draw thread starts so run() does not exit at once.
		mIsRun = true;
		mLoadThread = new Thread() {
			public void run() {
				super.run();
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				InputStream is = getResources().openRawResource(R.drawable.bg);
				mBitmap = BitmapFactory.decodeStream(is, null, opt);
				Matrix matrixBg = new Matrix();
				int w = mBitmap.getWidth();
				int h = mBitmap.getHeight();
				// The scale factors stretch the image to the view's size without keeping its
				// aspect ratio: a 400x300 image in an 800x480 view gets 2.0 and 1.6.
				float scaleWidth = ((float) getWidth()) / w;
				float scaleHeight = ((float) getHeight()) / h;
				matrixBg.postScale(scaleWidth, scaleHeight);// 长和宽放大缩小的比例
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, matrixBg, true);
			}
		};
		mLoadThread.start();
		mDrawThread = new Thread(this);
		mDrawThread.start();
	}

	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	public void surfaceDestroyed(SurfaceHolder arg0) {
		mIsRun = false;
		// The draw loop and the loader are waited for, so the bitmap is not in use when recycled
		// and a late loader result is recycled too.
		try {
			mDrawThread.join();
			mLoadThread.join();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
