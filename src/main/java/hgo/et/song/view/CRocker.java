/*
 * Draws an on-screen joystick on a translucent surface and turns the ball's position into two
 * values, X and Y, in 0..127 with 64 as centre. surfaceCreated puts both circles at the view
 * centre, starts a loader thread that builds the bitmaps and radii, and starts a draw thread that
 * redraws without pause. Touches, or ByGyro calls while gyro control is on, go through Move, which
 * keeps the ball on the base and updates the values for the style given to AddStyle. That style
 * must be set before the surface is created. surfaceDestroyed stops both threads and frees the
 * bitmaps.
 */
package hgo.et.song.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import hgo.et.song.value.IValue;
import hgo.max.com.R;

import java.io.InputStream;

public class CRocker extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private SurfaceHolder mHold;
	private Canvas mCanvas;
	private Thread mDrawThread;
	private Thread mLoadThread;
	private Paint mPaint;
	private volatile boolean mIsRun;
	private CCircle mBg;
	private CCircle mBall;
	private int mStyle;
	private boolean mIsPressed = false;
	private boolean mIsLock = false;
	private boolean mIsGyro = false;
	private boolean mIsLight = false;
	private boolean mIsDown = false;
	/**
	 * Set on each release of a pressed ball, and stays set until a caller clears it with
	 * SetFirstUp, so a release can be found by polling.
	 */
	private boolean mIsFirstUp = false;
	/**
	 * View centre in pixels, fixed in surfaceCreated; the ball returns here, and Move measures
	 * offsets from it.
	 */
	private float x, y;
	/**
	 * Base value for X and Y in the all-directions style, set to 64 in surfaceCreated.
	 */
	private int mInitValueX, mInitValueY;
	private Bitmap mBmpBgLeft = null;
	private Bitmap mBmpBgRight = null;
	private Bitmap mBmpBallLightOn = null;
	private Bitmap mBmpBallLightOff = null;
	/**
	 * Output values read by callers, kept in 0..127 by Move, with 64 meaning centred.
	 */
	public int X = 64;
	public int Y = 64;

	public CRocker(Context _context) {
		super(_context);
		Init();
	}

	public CRocker(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		setKeepScreenOn(true);
		Init();
	}

	public void Init() {
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		setZOrderOnTop(true);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mHold = this.getHolder();
		mHold.setFormat(PixelFormat.TRANSLUCENT);
		mHold.addCallback(this);
	}

	/**
	 * Recentres the ball and resets both values; it uses mBall, so it only works between
	 * surfaceCreated and surfaceDestroyed.
	 */
	public synchronized void InitPosition() {
		X = 64;
		Y = 64;
		mBall.SetX(x);
		mBall.SetY(y);
	}

	public void AddStyle(int _style) {
		mStyle = _style;
	}

	public void Draw(Canvas _canvas, Paint _paint) {
		// The idle look (not pressed, locked, gyro-driven or lit) draws the base faded to alpha
		// 180 with the unlit ball; any of those states draws at alpha 250 with the lit ball. Until
		// the loader finishes, the null bitmaps make CCircle.Draw draw nothing.
		if ((!mIsPressed && !mIsLock && !mIsGyro && !mIsLight)) {
			_paint.setAlpha(180);
			mBg.Draw(_canvas, _paint);
			mBall.SetBg(mBmpBallLightOff);
			_paint.setAlpha(250);
			mBall.Draw(_canvas, _paint);
		}
		else {
			_paint.setAlpha(250);
			mBg.Draw(_canvas, _paint);
			mBall.SetBg(mBmpBallLightOn);
			_paint.setAlpha(250);
			mBall.Draw(_canvas, _paint);
		}
	}

	public void DrawBg(Canvas _canvas, Paint _paint, int _color, int _alpha) {
		mBg.Draw(_canvas, _paint, _color, _alpha);
	}

	public void DrawBall(Canvas _canvas, Paint _paint, int _color, int _alpha) {
		mBall.Draw(_canvas, _paint, _color, _alpha);
	}

	boolean isPressed(MotionEvent _event) {
		return mBall.isPressed(_event);
	}

	public boolean isPressed() {
		return (mIsPressed);
	}

	public void Light(boolean isLight) {
		mIsLight = isLight;
	}

	public boolean IsDown() {
		return mIsDown;
	}

	public boolean IsFirstUp() {
		return mIsFirstUp;
	}

	public void SetFirstUp(boolean isFirstUp) {
		mIsFirstUp = isFirstUp;
	}

	public double GetRad(float px1, float py1, float px2, float py2) {
		float x = px2 - px1;
		float y = py1 - py2;
		float xie = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		// acos gives 0..π, and the sign is flipped when point 2 lies above point 1. For centre
		// (100,100) and point (100,50), the cos is 0 and acos gives π/2, which becomes -π/2, so
		// Move's cos/sin put the ball straight above. Move calls this only for points at least r
		// away, so the hypotenuse is non-zero when r > 0.
		float cosAngle = x / xie;
		float rad = (float) Math.acos(cosAngle);
		if (py2 < py1) {
			rad = -rad;
		}
		return rad;
	}

	// Moves only while gyro control is on, and is synchronized with InitPosition, so a recentre
	// after ByGyroOff is not overwritten by a move already under way.
	public synchronized void ByGyro(float _x, float _y) {
		try {
			if (mIsGyro)
				Move(x + _x, y + _y);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ByLockOn() {
		mIsLock = true;
	}

	public void ByLockOff() {
		mIsLock = false;
	}

	public void ByGyroOn() {
		mIsGyro = true;
	}

	public void ByGyroOff() {
		mIsGyro = false;
	}

	public void Move(float _x, float _y) throws Exception {
		// Each style moves one axis or both; the lock style and any other value leave the ball and
		// values unchanged.
		switch (mStyle) {
		case IValue.ROCKER_STYLE_LANDSCAPE:
			mBall.SetY(y);
			// The bar styles allow half a radius either side of centre and map that span to
			// 0..128. With centre 200 and r 100, _x 200 gives 64 and 249 gives 126; 250 or more
			// clamps to 127, and below 150 gives 0.
			if (_x >= mBg.GetX() + mBg.GetR() * 0.5) {
				X = 127;
				mBall.SetX((int) (mBg.GetX() + mBg.GetR() * 0.5));
			}
			else if (_x < mBg.GetX() - mBg.GetR() * 0.5) {
				X = 0;
				mBall.SetX((int) (mBg.GetX() - mBg.GetR() * 0.5));
			}
			else {
				mBall.SetX(_x);
				X = (int) (128.0 * (mBall.GetX() - mBg.GetX() + mBg.GetR() * 0.5) / mBg
						.GetR());
			}
			Log.i("ET-Value", Integer.valueOf(X).toString());
			break;
		case IValue.ROCKER_STYLE_PORTRAIT:
			mBall.SetX(x);
			if (_y >= mBg.GetY() + mBg.GetR() * 0.5) {
				Y = 127;
				mBall.SetY((int) (mBg.GetY() + mBg.GetR() * 0.5));
			}
			else if (_y < mBg.GetY() - mBg.GetR() * 0.5) {
				Y = 0;
				mBall.SetY((int) (mBg.GetY() - mBg.GetR() * 0.5));
			}
			else {
				mBall.SetY(_y);
				Y = (int) (128.0 * (mBall.GetY() - mBg.GetY() + mBg.GetR() * 0.5) / mBg
						.GetR());
			}
			Log.i("ET-Value", Integer.valueOf(Y).toString());
			break;
		case IValue.ROCKER_STYLE_ALL:
			// Outside the base circle the ball is placed on its edge in the touch's direction;
			// inside, it follows the touch.
			if (Math.sqrt(Math.pow(mBg.GetX() - _x, 2) + Math.pow(mBg.GetY() - _y, 2)) >= mBg
					.GetR()) {
				double rad = GetRad(mBg.GetX(), mBg.GetY(), _x, _y);
				mBall.SetX((float) (mBg.GetR() * Math.cos(rad)) + mBg.GetX());
				mBall.SetY((float) (mBg.GetR() * Math.sin(rad)) + mBg.GetY());
				// These values are pixel offsets, not scaled. A ball 30 px right of centre gives X
				// = 64 - 30 = 34, and 30 px left gives 94, so moving right or down lowers the
				// values; the checks below clamp them to 0..127.
				X = (int) ((float) (mBg.GetR() * Math.cos(rad)) + mBg.GetX() > x ? mInitValueX
						- Math.abs((float) (mBg.GetR() * Math.cos(rad)) + mBg.GetX() - x)
						: mInitValueX + Math.abs((float) (mBg.GetR() * Math.cos(rad)) + mBg.GetX()
								- x));
				Y = (int) ((float) (mBg.GetR() * Math.sin(rad)) + mBg.GetY() > y ? mInitValueY
						- Math.abs((float) (mBg.GetR() * Math.sin(rad)) + mBg.GetY() - y)
						: mInitValueY + Math.abs((float) (mBg.GetR() * Math.sin(rad)) + mBg.GetY()
								- y));
				if (X < 0) {
					X = 0;
				}
				if (X > 127) {
					X = 127;
				}
				if (Y < 0) {
					Y = 0;
				}
				if (Y > 127) {
					Y = 127;
				}
			}
			else {
				mBall.SetX(_x);
				mBall.SetY(_y);
				X = (int) (_x > x ? mInitValueX - Math.abs(_x - x) : mInitValueX
						+ Math.abs(_x - x));
				Y = (int) (_y > y ? mInitValueY - Math.abs(_y - y) : mInitValueY
						+ Math.abs(_y - y));
				if (X < 0) {
					X = 0;
				}
				if (X > 127) {
					X = 127;
				}
				if (Y < 0) {
					Y = 0;
				}
				if (Y > 127) {
					Y = 127;
				}
			}
			break;
		case IValue.ROCKER_STYLE_LOCK:
			break;
		default:
			break;
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touch is ignored while gyro control is on; returning true in every case keeps the
		// gesture's later events coming to this view.
		if (!mIsGyro) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A press counts only if it starts on the ball, and only a counted press lets MOVE
				// and UP act.
				if (isPressed(event)) {
					mIsPressed = true;
					mIsDown = true;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mIsPressed) {
					mIsPressed = false;
					mIsFirstUp = true;
					mIsDown = false;
					// When locked, the ball and values stay where they were released and mIsDown
					// stays true; otherwise both return to centre.
					if (mIsLock) {
						mIsDown = true;
					}
					else {
						X = 64;
						Y = 64;
						InitPosition();
					}
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (mIsPressed) {
					try {
						Move(event.getX(), event.getY());
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return true;
	}

	public void draw() {
		try {
			mCanvas = mHold.lockCanvas();
			if (null != mCanvas) {
				// The surface is translucent, so the previous frame is cleared to transparent
				// rather than painted over.
				mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				Draw(mCanvas, mPaint);
			}
		}
		catch (Exception e) {
		}
		finally {
			// Posting in finally releases a canvas that was locked before an exception.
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

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		mInitValueX = 64;
		mInitValueY = 64;
		mBg = new CCircle();
		mBall = new CCircle();
		// The view size is known once the surface exists, so the centre is taken here; both
		// circles start with radius 0 until the loader sets it.
		x = this.getWidth() / 2;
		y = this.getHeight() / 2;
		mBg.SetX(x);
		mBg.SetY(y);
		mBall.SetX(x);
		mBall.SetY(y);
		mLoadThread = new Thread() {
			public void run() {
				super.run();
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				InputStream is;
				// 拿水晶球背景图片
				is = getResources().openRawResource(R.drawable.rocker_bk_left);
				mBmpBgLeft = BitmapFactory.decodeStream(is, null, opt);
				// 拿水晶球背景图片
				is = getResources().openRawResource(R.drawable.rocker_bk_right);
				mBmpBgRight = BitmapFactory.decodeStream(is, null, opt);
				Matrix matrixLeft = new Matrix();
				int w = mBmpBgLeft.getWidth();
				int h = mBmpBgLeft.getHeight();
				float scaleWidth = ((float) getWidth()) / w;
				float scaleHeight = ((float) getHeight()) / h;
				matrixLeft.postScale(scaleWidth, scaleHeight);// 长和宽放大缩小的比例
				mBmpBgLeft = Bitmap.createBitmap(mBmpBgLeft, 0, 0, w, h, matrixLeft, true);
				// 设置水晶球背景图
				mBg.SetBg(mBmpBgLeft);
				Matrix matrixRight = new Matrix();
				w = mBmpBgRight.getWidth();
				h = mBmpBgRight.getHeight();
				scaleWidth = ((float) getWidth()) / w;
				scaleHeight = ((float) getHeight()) / h;
				matrixRight.postScale(scaleWidth, scaleHeight);// 长和宽放大缩小的比例
				mBmpBgRight = Bitmap.createBitmap(mBmpBgRight, 0, 0, w, h, matrixRight, true);
				// 设置水晶球背景图
				mBg.SetBg(mBmpBgRight);
				// The round background (all-directions style) has half the view size as radius. The
				// bar styles below set their own.
				mBg.SetR((mBmpBgRight.getWidth() + mBmpBgRight.getHeight()) / 4);
				// 竖屏，背景为矩形，所以要另外定义半径r
				if (mStyle == IValue.ROCKER_STYLE_PORTRAIT) {
					mBg.SetBg(mBmpBgLeft);
					// 背景半径为宽度和高度平均值的一半
					mBg.SetR((mBmpBgLeft.getWidth() + mBmpBgLeft.getHeight()) / 4);
				}
				// Landscape uses the right background with the same radius rule; for a 300x200
				// view, r is (300+500-300)/4... that is, (300+200)/4 = 125, using integer
				// division.
				if (mStyle == IValue.ROCKER_STYLE_LANDSCAPE) {
					mBg.SetBg(mBmpBgRight);
					mBg.SetR((mBmpBgRight.getWidth() + mBmpBgRight.getHeight()) / 4);
				}
				// 重新设计水晶球大小
				Matrix matrixBall = new Matrix();
				// 水晶球按背景的比例缩放
				matrixBall.postScale(scaleWidth, scaleHeight);
				// 拿水晶球图片
				is = getResources().openRawResource(R.drawable.backball);
				// matrixBall reuses the right background's scale factors, so the ball images grow
				// or shrink by the same ratio as the backgrounds.
				mBmpBallLightOn = BitmapFactory.decodeStream(is, null, opt);
				// 设置水晶球大小
				mBmpBallLightOn = Bitmap.createBitmap(mBmpBallLightOn, 0, 0, mBmpBallLightOn
						.getWidth(), mBmpBallLightOn.getHeight(), matrixBall, true);
				// 拿水晶球图片
				is = getResources().openRawResource(R.drawable.rocker);
				mBmpBallLightOff = BitmapFactory.decodeStream(is, null, opt);
				// 设置水晶球大小
				mBmpBallLightOff = Bitmap.createBitmap(mBmpBallLightOff, 0, 0, mBmpBallLightOff
						.getWidth(), mBmpBallLightOff.getHeight(), matrixBall, true);
				// 设置水晶球图片
				mBall.SetBg(mBmpBallLightOff);
				// 水晶球半径
				mBall.SetR((mBmpBallLightOff.getWidth() + mBmpBallLightOff.getHeight()) / 4);
			}
		};
		mLoadThread.start();
		// mIsRun is set before the draw thread starts so its loop does not end at once; drawing
		// begins without waiting for the loader.
		mIsRun = true;
		// 创建绘制线程
		mDrawThread = new Thread(this);
		// 开始运行线程
		mDrawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// The draw loop and the loader are waited for, so no thread uses a bitmap or circle once it
		// is released. Each bitmap is recycled once, guarded against an earlier recycle.
		mIsRun = false;
		try {
			// mIsRun is cleared first so run()'s loop ends and this join can return.
			mDrawThread.join();
			mLoadThread.join();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mBmpBallLightOn != null && !mBmpBallLightOn.isRecycled()) {
			mBmpBallLightOn.recycle();
			mBmpBallLightOn = null;
		}
		if (mBmpBallLightOff != null && !mBmpBallLightOff.isRecycled()) {
			mBmpBallLightOff.recycle();
			mBmpBallLightOff = null;
		}
		if (mBmpBgLeft != null && !mBmpBgLeft.isRecycled()) {
			mBmpBgLeft.recycle();
			mBmpBgLeft = null;
		}
		if (mBmpBgRight != null && !mBmpBgRight.isRecycled()) {
			mBmpBgRight.recycle();
			mBmpBgRight = null;
		}
		mBg = null;
		mBall = null;
	}
}
