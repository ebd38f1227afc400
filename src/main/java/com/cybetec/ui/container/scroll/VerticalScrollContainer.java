/*
 * A vertical ScrollView that applies the node's start offset on its first layout, reports every
 * scroll to its ScrollContainerView parent and decides when to let children keep touches.
 * onScrollChanged keeps the last vertical offset to compute a delta, re-lays out WebView children
 * and passes the visible rectangle and a bottom-reached flag. The touch handlers share mIsInTouch
 * and a per-gesture direction lock. A horizontal fling reported by the parent overrides both
 * interception and normal scrolling.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;

public class VerticalScrollContainer extends ScrollView implements IScreenPosition, IScrollContainer
{

	/**
	 * Guards the start offset so it is applied once; later layouts keep whatever position the user
	 * scrolled to.
	 */
	private boolean wasFirstLayout;

	private ScrollContainerView parent;
	private UINodeContainerScroll node;

	private float mDownX, mDownY;
	private int mTouchSlop;
	private int mDirection;
	/**
	 * Last vertical offset seen; it starts at 0, so a first scroll to 120 yields a delta of 120.
	 */
	private int lastScroll;

	/**
	 * True from a down event until up or cancel, and passed to the parent with each vertical
	 * change.
	 */
	boolean mIsInTouch;

	public VerticalScrollContainer(Context context, ScrollContainerView parent, UINodeContainerScroll node)
	{
		super(context);
		this.parent = parent;
		this.node = node;
		// Half the system slop locks a direction sooner; a scaled slop of 16 px becomes 8 px.
		mTouchSlop = ViewConfiguration.get(NewManager.getInstance().getContext()).getScaledTouchSlop() / 2;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (!wasFirstLayout)
		{
			// This runs after super.onLayout so the child already has its size, and
			// ScrollView.scrollTo can clamp the offset to the content.
			scrollTo(0, node.startScroll);
			wasFirstLayout = true;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		int delta = 0;

		boolean changed = false;
		// Only vertical movement counts as a change. A horizontal-only change still reaches
		// parent.onScroll below, but not parent.onScrollChanged.
		if (lastScroll != t)
		{
			changed = true;
			delta = t - lastScroll;
			lastScroll = t;
		}

		for (int i = 0; i < getChildCount(); i++)
		{
			if (getChildAt(i) instanceof WebView)
				getChildAt(i).requestLayout();
		}

		// The rectangle is the visible area in content coordinates: left l, top t, right l+width,
		// bottom t+height.
		parent.onScroll(true, t, l, t, l + getWidth(), t + getHeight());

		if (changed)
		{
			// With inverse or flip set, the end is scroll position 0; otherwise it is reached when
			// the visible bottom edge meets the content's bottom.
			boolean isBottomReached = (!node.inverse && !node.flip) ? getChildAt(0).getBottom() - (getHeight() + getScrollY()) == 0 : getScrollY() == 0;
			parent.onScrollChanged(this, delta, t, isBottomReached, mIsInTouch);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mDirection = 0;

				mIsInTouch = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				mIsInTouch = false;
				break;
			case MotionEvent.ACTION_UP:
				mIsInTouch = false;
				break;
			case MotionEvent.ACTION_MOVE:
				final float x = Math.abs(mDownX - ev.getX());
				final float y = Math.abs(mDownY - ev.getY());
				// The direction is fixed once per gesture, on the first move past the slop. With
				// slop 8, dx 10 and dy 4 give 1 (horizontal), and ties also go horizontal.
				if (mDirection == 0 && (x > mTouchSlop || y > mTouchSlop))
				{
					if (x >= y)
						mDirection = 1;
					else
						mDirection = 2;
				}
				break;
		}

		// Adding getScrollY turns the touch y into content coordinates for the children's hit
		// test.
		int childrenEvents = ContainerUtils.getChildrenTouchEvents(this, (int)ev.getX(), (int)ev.getY() + getScrollY());
		if (parent.isHorFling())
		{
			// While the parent flings horizontally, nothing is intercepted; onTouchEvent then
			// consumes the events instead.
			return false;
		}
		else
		{
			// horizontal gesture over a node that handles horizontal events
			if (mDirection == 1 && ((node.bindedEvents | childrenEvents) & 8) != 0)
				return false;
			else
				return (childrenEvents & 0x10) != 0 ? false : super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mIsInTouch = true;
				break;
			case MotionEvent.ACTION_UP:
				mIsInTouch = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				mIsInTouch = false;
				break;
		}

		// During a horizontal fling the event is consumed without scrolling this view.
		if (parent.isHorFling())
			return true;
		else
			return super.onTouchEvent(event);
	}

	@Override
	public void requestChildFocus(View child, View focused)
	{
		// Ignoring WebView focus requests stops ScrollView from scrolling to bring a focused
		// WebView into view.
		if (focused instanceof WebView)
			return;
		else
			super.requestChildFocus(child, focused);
	}

	@Override
	public Rect getSizeRect()
	{
		return node.rect;
	}

	@Override
	public int getScrollYPos()
	{
		// This reports the configured start offset, not the current scroll position.
		return node.startScroll;
	}

	@Override
	public int getScrollXPos()
	{
		return 0;
	}

	@Override
	public ScrollContainerView getScrollContainerView()
	{
		return parent;
	}
}
