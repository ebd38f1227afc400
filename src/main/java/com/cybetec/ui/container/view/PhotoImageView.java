/*
 * Shows a photo, or a video thumbnail, loaded from the field's local URI, with optional pinch zoom
 * and drag. onUpdate clears the image and, for a non-empty URI not starting with "http", builds a
 * bitmap through BitmapUtils. With zoom enabled, updateDrawable derives the minimum, maximum and
 * default scales from the node's percentages and centres the image through the image matrix.
 * Touches feed a ScaleGestureDetector and a NONE/DRAG/ZOOM mode. scale and translate share
 * saveScale and the matrix, and checkTransValue clamps every move so the image cannot be dragged
 * away from the view.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.cybetec.calc.node.ui.UINodePhotoVideo;
import com.cybetec.field.type.FieldBase;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.image.BitmapUtils;
import com.cybetec.util.text.StringUtils;

public class PhotoImageView extends AppCompatImageView implements ILifeCycle, IFieldView
{
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private UINodePhotoVideo nodePhoto;

	/**
	 * The view size is read from the node's rectangle only when zoom is enabled; otherwise these
	 * stay 0.
	 */
	private int viewWidth;
	private int viewHeight;
	private int imageWidth;
	private int imageHeight;

	private int mode = NONE;

	private PointF last = new PointF();

	private Matrix matrix;
	private float minScale = 1f;
	private float maxScale = 3f;
	/**
	 * The matrix's current absolute scale; scale() divides by it to get the relative factor to
	 * post.
	 */
	private float saveScale = 1f;
	/**
	 * Scratch array that receives the nine matrix values in translate.
	 */
	private float[] m;

	private ScaleGestureDetector mScaleDetector;

	public PhotoImageView(Context context, UINodePhotoVideo nodePhoto)
	{
		super(context);

		this.nodePhoto = nodePhoto;

		setWillNotDraw(false); // make sure onDraw(Canvas canvas) is called

		// The matrix, detector and touch listener exist only on this path. scale and translate are
		// reached only through that listener, so they never see a null matrix.
		if (nodePhoto.zoomEnabled)
		{
			viewWidth = nodePhoto.rect.width();
			viewHeight = nodePhoto.rect.height();

			mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
			matrix = new Matrix();
			m = new float[9];

			mode = NONE;
			setImageMatrix(matrix);
			setScaleType(ImageView.ScaleType.MATRIX);

			setOnTouchListener(mOnTouchListener);
		}
		else
		{
			setScaleType(ImageView.ScaleType.CENTER);
		}
		// Loads the initial image from the field's current value.
		onUpdate();
	}


    private void updateDrawable(Uri uri)
    {
        Bitmap bitmap = null;
		if (nodePhoto.photo)
		{
			if (nodePhoto.zoomEnabled)
				bitmap = BitmapUtils.getPhotoZoomImageBitmap(getContext(), uri, nodePhoto.roundCorners);
			else
				bitmap = BitmapUtils.getPhotoImageBitmap(getContext(), uri, nodePhoto.rect.width(), nodePhoto.rect.height(), nodePhoto.scaleType, nodePhoto.roundCorners);
		}
		else
			bitmap = BitmapUtils.createVideoThumbnail(getContext(), uri, nodePhoto.rect.width(), nodePhoto.rect.height(), nodePhoto.scaleType, nodePhoto.roundCorners);
        setImageBitmap(bitmap);

		if (bitmap != null && nodePhoto.zoomEnabled)
		{
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			float fitToScreenScaleW = (float) viewWidth / imageWidth;
			float fitToScreenScaleH = (float) viewHeight / imageHeight;
			// For a 400x300 view and an 800x400 bitmap, the width ratio is 0.5 and the height
			// ratio is 0.75, so the fit scale is 0.5.
			float fitToScreenScale = Math.min(fitToScreenScaleW, fitToScreenScaleH); // minimal scale to see whole image on screen

			// The zoom values are percentages of the fit scale: minZoom 100 gives 0.5 and maxZoom
			// 300 gives 1.5 in that example.
			minScale = fitToScreenScale * nodePhoto.minZoom / 100.0f;
			maxScale = fitToScreenScale * nodePhoto.maxZoom / 100.0f;
			float defaultScale = fitToScreenScale * nodePhoto.defaultZoom / 100.0f;

			// set default image position
			float redundantXSpace = viewWidth - (defaultScale * imageWidth);
			float redundantYSpace = viewHeight - (defaultScale * imageHeight);
			redundantXSpace /= 2;
			redundantYSpace /= 2;

			matrix.setScale(defaultScale, defaultScale);
			matrix.postTranslate(redundantXSpace, redundantYSpace);

			setImageMatrix(matrix);
			saveScale = defaultScale;
			mode = NONE;
		}
    }

	@Override
	public void onDelete()
	{
		setImageDrawable(null);
	}

	@Override
    public void onUpdate()
	{
		setImageDrawable(null);

		String uriString = nodePhoto.field.getString();
		// Empty values and URIs starting with "http" skip loading, leaving the view without an
		// image.
		Uri uri = uriString == null || StringUtils.isEmpty(uriString) || uriString.startsWith("http") ? null : Uri.parse(uriString);
		if (uri != null)
			updateDrawable(uri);
	}

	@Override
	public boolean hasKey(String fieldName)
	{
		return nodePhoto.field.name.equalsIgnoreCase(fieldName);
	}

	@Override
	public void clearFieldOnUpload()
	{
		if (nodePhoto.clearOnUpload) clear();
	}

	@Override
	public void clearFieldOnPageOpen()
	{
		if (nodePhoto.clearOnPageOpen) clear();
	}

	@Override
	public String passField(boolean skipPassFieldEvents, boolean callRealCalc)
	{
		return null;
	}

	private void clear()
	{
		nodePhoto.field.setValue(null);
		setImageDrawable(null);
	}

	private void scale(float scale, float focusX, float focusY)
	{
		// scale factor check
		if (scale > maxScale)
			scale = maxScale;
		else if (scale < minScale)
			scale = minScale;

		if (scale != saveScale)
		{
			float scaleAdtl = scale / saveScale;
			// While the scaled image is no larger than the view in either dimension, it scales
			// about the view centre; otherwise it scales about the pinch focus.
			if (imageWidth * scale <= viewWidth || imageHeight * scale <= viewHeight)
				matrix.postScale(scaleAdtl, scaleAdtl, viewWidth/2, viewHeight/2);
			else
				matrix.postScale(scaleAdtl, scaleAdtl, focusX, focusY);

			saveScale = scale;

			// A zero translate re-clamps the position after scaling, which can push the image
			// off-centre.
			translate(0.0f, 0.0f); // check current translation
		}
	}

	private void translate(float deltaX, float deltaY)
	{
		matrix.getValues(m);
		float x = m[Matrix.MTRANS_X]; // current x-pos in matrix
		float y = m[Matrix.MTRANS_Y]; // current y-pos in matrix

		// check deltas for x-pos and y-pos to avoid translate over whole screen
		float newX = x + deltaX;
		newX = checkTransValue(newX, viewWidth, imageWidth * saveScale);
		deltaX = newX - x;
		float newY = y + deltaY;
		newY = checkTransValue(newY, viewHeight, imageHeight * saveScale);
		deltaY = newY - y;

		if (deltaX != 0 || deltaY != 0)
			matrix.postTranslate(deltaX, deltaY);
	}

	// drawing errors are logged instead of being thrown
	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			super.onDraw(canvas);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private float checkTransValue(float trans, float viewSize, float imageSize)
	{
		// For a view of 400 and an image of 800, trans -500 becomes -400 and trans 20 becomes 0.
		// An image of 300 is centred at 50.
		if (imageSize <= viewSize) // center image on screen if image smaller that screen
			return (viewSize - imageSize) / 2.0f;
		else if (trans < (viewSize - imageSize)) // let image move if image bigger that screen
			return viewSize - imageSize;
		else if (trans > 0.0f) // let image move if image bigger that screen
			return 0.0f;
		else
			return trans;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float scaleFactor = detector.getScaleFactor();
			// The detector reports a factor relative to the previous event; multiplying by
			// saveScale gives an absolute target, so 1.1 at scale 2 asks for 2.2.
			scaleFactor *= saveScale;
			scale(scaleFactor, detector.getFocusX(), detector.getFocusY());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			// The view stays in ZOOM mode unless the pinch ended at the minimum scale.
			if (saveScale == minScale) mode = NONE;
		}
	}

	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View view, MotionEvent event)
		{

			// Every event goes to the detector first, so a pinch is recognised even while a drag
			// is in progress.
			mScaleDetector.onTouchEvent(event);

			PointF curr = new PointF(event.getX(), event.getY());

			switch (event.getAction())
			{

				case MotionEvent.ACTION_DOWN:
					last.set(curr);
					// At the minimum scale a drag is not started, so the image stays where the
					// clamping placed it.
					if (saveScale != minScale) mode = DRAG;
					break;

				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG)
					{
						float dx = curr.x - last.x;
						float dy = curr.y - last.y;
						translate(dx, dy);
						// last is moved on each event, so dx and dy are per-event steps rather
						// than totals since the touch went down.
						last.set(curr.x, curr.y);
					}
					break;

				case MotionEvent.ACTION_UP:

					if (saveScale != minScale)
						mode = ZOOM;
					else
						mode = NONE;

					break;

				case MotionEvent.ACTION_POINTER_UP:

					if (saveScale != minScale)
						mode = ZOOM;
					else
						mode = NONE;

					break;
			}

			// The matrix is reapplied after every event, and returning true consumes the whole
			// gesture.
			setImageMatrix(matrix);
			invalidate();
			return true;
		}
	};

	@Override
	public void onPause()
	{

	}

	@Override
	public void onResume()
	{

	}

	@Override
	public FieldBase getFieldToUpload()
	{
		return null;
	}
}
