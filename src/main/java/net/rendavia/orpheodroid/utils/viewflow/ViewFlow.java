/*
 * Shows the adapter's views in a row, one per screen, and pages between them by scrolling the flow
 * itself. Each child is measured to the flow's full size and laid out at index times width.
 * onInterceptTouchEvent takes a gesture once it moves past the touch slop. onTouchEvent then drags
 * the scroll position and, on release, chooses a target screen from the fling velocity or the
 * nearest screen. snapToScreen starts a Scroller animation that computeScroll runs frame by frame;
 * when the animation ends, the target becomes the current screen and the indicator and listener
 * are told. Any adapter change rebuilds every child.
 */
package net.rendavia.orpheodroid.utils.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Horizontal flow of the adapter's views, one screen wide each. A drag or fling moves to the
 * neighbouring view; the view that settles is reported to the ViewSwitchListener and to the
 * CircleFlowIndicator. All adapter views are kept as children (the flows here hold few images).
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Compared with velocities computed in pixels per second. A fling faster than this moves one
	 * screen, however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 1000;
	/**
	 * Stored in mNextScreen while no snap is pending, so computeScroll has nothing to commit.
	 */
	private static final int INVALID_SCREEN = -1;

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * Shared by snapToScreen and computeScroll. setSelection and onLayout force it finished so a
	 * running snap can't undo a direct jump.
	 */
	private Scroller mScroller;
	/**
	 * Created on the first event of a gesture by trackVelocity, then recycled and cleared by
	 * endDrag, so each gesture measures only its own moves.
	 */
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMaximumVelocity;
	private float mLastMotionX;
	/**
	 * Shared by both touch methods: once it is true, the intercept keeps the gesture and
	 * onTouchEvent scrolls.
	 */
	private boolean mDragging;
	/**
	 * Can be out of range until children exist, because setAdapter stores initialPosition as
	 * given; setSelection clamps it.
	 */
	private int mCurrentScreen;
	private int mNextScreen = INVALID_SCREEN;
	/**
	 * Starts at 0, so the first layout with a real width scrolls to the current screen.
	 */
	private int mLastWidth;
	private Adapter mAdapter;
	private ViewSwitchListener mViewSwitchListener;
	private CircleFlowIndicator mIndicator;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	public ViewFlow(Context context) {
		super(context);
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mViewSwitchListener = listener;
	}

	public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		mIndicator.setViewFlow(this);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/**
	 * Unregistering from the old adapter stops its changes from rebuilding this flow.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataSetObserver);
		mCurrentScreen = initialPosition;
		fillViews();
	}

	/** Rebuilds every child from the adapter and shows the current position again. */
	private void fillViews() {
		// The InLayout variants request no layout per child; a single requestLayout follows the
		// loop.
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// A null convertView means every rebuild creates new views.
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null)
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addViewInLayout(child, -1, params, true);
		}
		if (count > 0)
			setSelection(mCurrentScreen);
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mCurrentScreen);
	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrentScreen;
	}

	@Override
	public void setSelection(int position) {
		mNextScreen = INVALID_SCREEN;
		mScroller.forceFinished(true);
		if (mAdapter == null || getChildCount() == 0)
			return;
		// Example with 3 children: position 7 becomes 2 and -1 becomes 0.
		mCurrentScreen = Math.max(0, Math.min(position, getChildCount() - 1));
		// Before the first layout the width is 0, so this scrolls to 0; onLayout corrects it once
		// the width is known.
		scrollTo(mCurrentScreen * getWidth(), 0);
		// Notifies even when the position is unchanged, unlike computeScroll.
		notifySwitched();
	}

	private void notifySwitched() {
		View view = getChildAt(mCurrentScreen);
		if (mIndicator != null)
			mIndicator.onSwitched(view, mCurrentScreen);
		if (mViewSwitchListener != null)
			mViewSwitchListener.onSwitched(view, mCurrentScreen);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The flow takes the size the spec gives, including the limit of an AT_MOST spec.
		setMeasuredDimension(width, height);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A GONE child keeps its slot, so later children don't shift left.
			if (child.getVisibility() != View.GONE)
				child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Without this, a width change would leave the old offsets in place: screen 2 at 960 px
		// for a width of 480 would end up mid-screen at a width of 800, which needs 1600 px.
		if (width != mLastWidth) {
			mLastWidth = width;
			mScroller.forceFinished(true);
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0)
			return false;
		// Moves are recorded here as well, so the velocity includes the moves made before the flow
		// took the gesture.
		trackVelocity(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch during a snap is taken at once, so the finger can catch the page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				// Restarting from here stops the first drag step from jumping by the slop
				// distance.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0)
			return false;
		trackVelocity(ev);
		final float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts the drag here too when events come straight to the flow without passing the
			// intercept.
			if (!mDragging && Math.abs(x - mLastMotionX) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				// A finger moving left gives a positive delta and scrolls toward the next screen;
				// from 300 to 280 the delta is 20.
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				int maxX = (getChildCount() - 1) * getWidth();
				// With 3 children 480 wide, maxX is 960, so a scroll of 950 plus 20 stops at 960.
				int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
				scrollTo(newX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				// The target is counted from mCurrentScreen, not from the scroll position: a fling
				// of 1500 px/s to the right from screen 1 goes to screen 0.
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0)
					snapToScreen(mCurrentScreen - 1);
				else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1)
					snapToScreen(mCurrentScreen + 1);
				else
					snapToDestination();
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endDrag();
			break;
		}
		// Consumes every event while children exist, so the rest of the gesture after ACTION_DOWN
		// keeps coming here.
		return true;
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
	}

	private void endDrag() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		// Rounds to the nearest screen: with a width of 480, scroll 700 gives (700+240)/480 = 1
		// and scroll 730 gives 2.
		if (width > 0)
			snapToScreen((getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = mNextScreen * getWidth() - getScrollX();
		// The duration is 2 ms per pixel, so 240 px takes 480 ms. A zero delta finishes at once
		// and is committed by the next computeScroll.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			// A snap back to the same screen notifies no one.
			boolean switched = mNextScreen != mCurrentScreen;
			mCurrentScreen = mNextScreen;
			mNextScreen = INVALID_SCREEN;
			if (switched)
				notifySwitched();
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		// Called for every drag step and every animation frame.
		if (mIndicator != null)
			mIndicator.onScrolled(h, v, oldh, oldv);
	}
}
