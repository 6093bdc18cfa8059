/*
 * Holds a circle's centre and radius plus an optional bitmap. It draws either that bitmap centred
 * on the point or a filled circle in a given colour. CRocker uses two of these, one for the
 * rocker's base and one for its ball.
 */
package hgo.et.song.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class CCircle {
	private float x, y, r;
	private Bitmap bmp = null;

	public CCircle() {
		x = 0;
		y = 0;
		r = 0;
	}

	public CCircle(float _x, float _y, float _r) {
		x = _x;
		y = _y;
		r = _r;
	}

	public void Draw(Canvas _canvas, Paint _paint) {
		if (bmp != null) {
			_canvas.drawBitmap(bmp, x - bmp.getWidth() / 2, y - bmp.getHeight() / 2, _paint);
		}
	}

	public void Draw(Canvas _canvas, Paint _paint, int _color, int _alpha) {
		_paint.setColor(_color);
		_paint.setAlpha(_alpha);
		_canvas.drawCircle(x, y, r, _paint);
	}

	public boolean isPressed(MotionEvent _event) {
		// Tests the bounding square, not the circle: with centre (50,50) and r 10, a touch at
		// (59,59) counts even though it lies about 12.7 away.
		return (_event.getX() <= x + r) && (_event.getX() >= x - r) && (_event.getY() <= y + r) && (_event.getY() >= y - r);
	}

	public void SetBg(Bitmap _bmp) {
		bmp = _bmp;
	}

	public void SetX(float _x) {
		x = _x;
	}

	public void SetY(float _y) {
		y = _y;
	}

	public int GetWidth() {
		return bmp != null ? bmp.getWidth() : 0;
	}

	public int GetHeight() {
		return bmp != null ? bmp.getHeight() : 0;
	}

	public float GetX() {
		return x;
	}

	public float GetY() {
		return y;
	}

	public float GetR() {
		return r;
	}

	public void SetR(float _r) {
		r = _r;
	}
}
