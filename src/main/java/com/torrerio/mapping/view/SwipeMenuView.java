/*
 * Wraps a list row so that a horizontal drag slides an end-aligned menu in or out, while a plain
 * tap goes to the parent list as an item click. Touch handling records the down point, takes the
 * gesture from child views once it becomes a swipe, and acts at most once per gesture.
 */
package com.torrerio.mapping.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * 可侧滑的列表行：内容视图与其菜单视图。向左滑动时菜单从右侧滑出，向右滑动或 closeMenu 时收回
 */
class SwipeMenuView extends FrameLayout {
	private final View menuView;
	private final Interpolator closeInterpolator;
	private final Interpolator openInterpolator;
	private final int touchSlop;
	private int position;
	private float downX;
	private float downY;
	private boolean open = false;
	private boolean swiping = false;

	SwipeMenuView(View contentView, View menuView, Interpolator closeInterpolator, Interpolator openInterpolator) {
		super(contentView.getContext());
		this.menuView = menuView;
		this.closeInterpolator = closeInterpolator;
		this.openInterpolator = openInterpolator;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
				android.view.Gravity.END));
		menuView.setVisibility(GONE);
	}

	void setPosition(int position) {
		this.position = position;
	}

	/** 滑出菜单 */
	void openMenu() {
		open = true;
		menuView.setVisibility(VISIBLE);
		menuView.setTranslationX(menuView.getWidth());
		// Starts one menu width off to the right, so the menu slides in from the edge.
		menuView.animate().translationX(0).setInterpolator(openInterpolator);
	}

	/** 收回菜单 */
	void closeMenu() {
		open = false;
		menuView.animate().translationX(menuView.getWidth()).setInterpolator(closeInterpolator)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						// Checked because openMenu may run before this animation ends, and hiding
						// then would blank an open menu.
						if (!open) {
							menuView.setVisibility(GONE);
						}
					}
				});
	}

	/** 水平移动超过触摸阈值时为侧滑 */
	private boolean isSwipe(MotionEvent event) {
		float dx = event.getX() - downX;
		// Both tests must pass: with a slop of 16, dx of -30 and dy of 10 is a swipe, but dx of
		// -30 and dy of 40 is not.
		return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			swiping = false;
		}
		// Intercepting only move events leaves taps to child views.
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(event);
	}

	/**
	 * 侧滑时滑出或收回菜单；未侧滑的点击作为列表项点击交给所在的列表
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The swiping flag limits each gesture to one open or close; a leftward drag opens and
			// a rightward one closes.
			if (!swiping && isSwipe(event)) {
				swiping = true;
				if (event.getX() < downX) {
					openMenu();
				} else {
					closeMenu();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// The position set by setPosition also serves as the item id.
			if (!swiping && getParent() instanceof AdapterView) {
				((AdapterView<?>) getParent()).performItemClick(this, position, position);
			}
			break;
		default:
			break;
		}
		// Consuming every event, including down, keeps the move and up events coming here.
		return true;
	}
}
