/*
 * Transparent TextureView overlay that draws corner brackets around a detected face. Drawing
 * happens only between the surface texture becoming available and being destroyed, which the
 * listener methods track in mTextureViewCreated. rectangleSyn keeps drawing, clearing and
 * destruction from interleaving. When the surface becomes available the registered callback
 * receives its size, so a caller can start drawing after that.
 */
package com.pelnenor.captureutils.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.TextureView;

public class AttributeView extends TextureView implements TextureView.SurfaceTextureListener {

	private static final String LOG_TAG = AttributeView.class.getSimpleName();

	private static final int DEFAULT_FACE_RECTANGLE_WIDTH = 2;
	private static final int DEFAULT_PAINT_COLOR = 0xff33ff33;

	private AttributeViewCallBack attributeViewCallBack;

	private Context context;
	
	/**
	 * Set by the surface listener; drawRectangle draws nothing while false.
	 */
	private boolean mTextureViewCreated = false;

	private Object rectangleSyn = new Object();

	public AttributeView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public AttributeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public AttributeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	public AttributeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		init();
	}

	/**
	 * Converts density-independent pixels to pixels for the current display; for example, 2 dip at
	 * density 3.0 gives 6.0 px.
	 */
	private float dipToPx(int dip) {
		Resources r = getContext().getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}

	private Rect rotateRect(Rect rect, int height, int width, int rotation) {
		Rect rotatedRect = new Rect();
		switch (rotation) {
			default:
				rotatedRect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
				break;
			case 90:
				rotatedRect = new Rect(height - rect.top, rect.left, height - rect.bottom, rect.right);
				break;
			case 180:
				rotatedRect = new Rect(width - rect.left, height - rect.top, width - rect.right, height - rect.bottom);
				break;
			case 270:
				rotatedRect = new Rect(rect.top, width - rect.left, rect.bottom, width - rect.right);
				break;
		}

		return rotatedRect;
	}

	/**
	 * Wipes the overlay to transparent; lockCanvas returns null when no surface exists, and then
	 * nothing happens.
	 */
	public void clearRectangle() {
		synchronized (rectangleSyn) {
			Canvas mCanvas = lockCanvas();
			if (mCanvas != null) {
				mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				unlockCanvasAndPost(mCanvas);
			}
		}
	}

	public void drawRectangle(Rect rect,
							  float faceAngle,
							  float scaleFactor,
							  boolean isFrontCamera,
							  int width,
							  int height,
							  int layoutRotation,
							  float offset_x,
							  float offset_y) {
		synchronized (rectangleSyn) {
			// Checked under rectangleSyn, so onSurfaceTextureDestroyed cannot clear the flag
			// partway through a draw.
			if (mTextureViewCreated) {
				Canvas mCanvas = lockCanvas();
				try {
					Paint paintLeft = new Paint();
					paintLeft.setStyle(Paint.Style.STROKE);
					paintLeft.setColor(Color.rgb(255, 0, 0));
					paintLeft.setStrokeWidth(10.00f);

					Paint mPaint = new Paint();
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setColor(DEFAULT_PAINT_COLOR);
					mPaint.setStrokeWidth(dipToPx(DEFAULT_FACE_RECTANGLE_WIDTH));

					mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					mCanvas.save();
					// Undoes the layout rotation about the view centre: layoutRotation 90 rotates
					// by 270, and 0 rotates by 0.
					mCanvas.rotate((360 - layoutRotation) % 360, width / 2, height / 2);

					int rotate = 0;
					if (layoutRotation == 90) {
						// For quarter turns width and height swap, so the origin shifts by the
						// difference of the half sizes; width 1080 and height 1920 give a shift of
						// (-420, 420).
						mCanvas.translate(width / 2 - height / 2, height / 2 - width / 2);
						rotate = 90;
					}

					if (layoutRotation == 180) rotate = 0;

					if (layoutRotation == 270) {
						mCanvas.translate(width / 2 - height / 2, height / 2 - width / 2);
						rotate = -90;
					}

					// Rectangle coordinates drawn after this are multiplied by scaleFactor.
					mCanvas.scale(scaleFactor, scaleFactor);

					// Tilts the brackets by the quarter-turn correction minus the face angle,
					// about the rectangle centre; faceAngle 10 with layoutRotation 90 gives 80
					// degrees.
					mCanvas.rotate(rotate + faceAngle * -1, rect.centerX(), rect.centerY());

					// Corner brackets: each side segment is a fifth of the rectangle's size
					Path path = new Path();

					// For a 200 by 100 rectangle xc is 40 and yc is 20, giving eight segments, two
					// meeting at each corner.
					int xc = Math.abs(rect.left - rect.right) / 5;
					int yc = Math.abs(rect.top - rect.bottom) / 5;

					path.moveTo(rect.left, rect.top);
					path.lineTo(rect.left + xc, rect.top);

					path.moveTo(rect.right, rect.top);
					path.lineTo(rect.right - xc, rect.top);

					path.moveTo(rect.right, rect.top);
					path.lineTo(rect.right, rect.top + yc);

					path.moveTo(rect.right, rect.bottom);
					path.lineTo(rect.right, rect.bottom - yc);

					path.moveTo(rect.left, rect.bottom);
					path.lineTo(rect.left + xc, rect.bottom);

					path.moveTo(rect.right, rect.bottom);
					path.lineTo(rect.right - xc, rect.bottom);

					path.moveTo(rect.left, rect.top);
					path.lineTo(rect.left, rect.top + yc);

					path.moveTo(rect.left, rect.bottom);
					path.lineTo(rect.left, rect.bottom - yc);

					mCanvas.drawPath(path, mPaint);
					// Pops the rotation, translation and scale pushed by save.
					mCanvas.restore();
				} finally {
					// In finally so the canvas is posted even if drawing throws.
					unlockCanvasAndPost(mCanvas);
				}
			}
		}
	}

	public void init() {
		// Non-opaque, so pixels cleared to transparent let the content beneath show through.
		setOpaque(false);
		setSurfaceTextureListener(this);
	}

	public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
		synchronized (this) {
		    mTextureViewCreated = true;
		}
		
		if (attributeViewCallBack != null) {
			attributeViewCallBack.onAttributeViewAvailable(width, height);
		}
	}

	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		synchronized (rectangleSyn) {
			mTextureViewCreated = false;
		}
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	public void setAttributeViewCallback(AttributeViewCallBack attributeViewCallBack) {
		this.attributeViewCallBack = attributeViewCallBack;
	}

	/**
	 * Notified once the overlay's surface exists, with its size in pixels.
	 */
	public interface AttributeViewCallBack {
		void onAttributeViewAvailable(int width, int height);
	}
}
