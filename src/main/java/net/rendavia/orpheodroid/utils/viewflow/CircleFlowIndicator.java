/*
 * Draws a row of outlined dots, one per item of the attached ViewFlow's adapter, plus a filled dot
 * whose position follows the flow's horizontal scroll. setViewFlow and onScrolled store the flow's
 * width and scroll, onSwitched only redraws, and onMeasure sizes the view to hold the dots plus
 * padding.
 */
package net.rendavia.orpheodroid.utils.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.rendavia.orpheodroid.R;

/**
 * One dot per view of the ViewFlow it is attached to; the dot of the current view is filled and
 * follows the scroll. Attributes: activeColor, inactiveColor, radius, spacing, centered.
 */
public class CircleFlowIndicator extends View {

	/**
	 * Radius and gap in pixels; a negative spacing, the default, becomes the radius in init.
	 */
	private float mRadius = 4;
	private float mSpacing = -1;
	private boolean mCentered;
	private final Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewFlow mViewFlow;
	private int mCurrentScroll;
	private int mFlowWidth;

	public CircleFlowIndicator(Context context) {
		super(context);
		init(0xFFFFFFFF, 0x44FFFFFF);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		int activeColor = a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF);
		int inactiveColor = a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x44FFFFFF);
		mRadius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4);
		mSpacing = a.getDimension(R.styleable.CircleFlowIndicator_spacing, -1);
		mCentered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
		a.recycle();
		init(activeColor, inactiveColor);
	}

	private void init(int activeColor, int inactiveColor) {
		if (mSpacing < 0)
			mSpacing = mRadius;
		mPaintActive.setStyle(Paint.Style.FILL);
		mPaintActive.setColor(activeColor);
		mPaintInactive.setStyle(Paint.Style.STROKE);
		mPaintInactive.setColor(inactiveColor);
	}

	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		// The width may still be 0 here; onScrolled reads it again, and onDraw falls back to the
		// selected position while it is 0.
		mFlowWidth = view.getWidth();
		requestLayout();
		invalidate();
	}

	public void onSwitched(View view, int position) {
		invalidate();
	}

	public void onScrolled(int h, int v, int oldh, int oldv) {
		mCurrentScroll = h;
		mFlowWidth = mViewFlow.getWidth();
		invalidate();
	}

	private int getCount() {
		return mViewFlow != null && mViewFlow.getAdapter() != null ? mViewFlow.getAdapter().getCount() : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		// Dot centres are step = 2 * radius + spacing apart, and centred mode splits the free
		// width evenly. Example: 5 dots with radius 4 and spacing 4 take 5 * 12 - 4 = 56 px, so in
		// a 100 px view the first centre sits at 22 + 4 = 26.
		float step = 2 * mRadius + mSpacing;
		float left = getPaddingLeft() + mRadius;
		if (mCentered)
			left = (getWidth() - (count * step - mSpacing)) / 2 + mRadius;
		float y = getPaddingTop() + mRadius;
		for (int i = 0; i < count; i++)
			canvas.drawCircle(left + i * step, y, mRadius, mPaintInactive);
		float offset = 0;
		// One flow width of scroll moves the filled dot by one step, so a scroll of 1.5 widths
		// puts it halfway between the second and third dots.
		if (mFlowWidth != 0)
			offset = mCurrentScroll * step / mFlowWidth;
		else if (mViewFlow != null)
			offset = mViewFlow.getSelectedItemPosition() * step;
		if (count > 0)
			canvas.drawCircle(left + offset, y, mRadius, mPaintActive);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Padding plus count diameters plus count - 1 gaps, with 1 pixel added before the int cast
		// drops the fraction; resolveSize then applies the parent's limit.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mSpacing + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
