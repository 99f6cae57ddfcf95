/*
 * Follows one touch at a time on the list's rows. ACTION_DOWN finds the row under the finger and
 * asks canDismiss. MOVE starts a swipe only after a mostly horizontal move beyond the touch slop,
 * and from then on drags and fades the row. UP decides by distance or fling velocity whether to
 * animate the row out through dismiss or back into place, and CANCEL always puts it back. The
 * paused flag, set by the scroll listener, and the dismissing counter of running slide-outs both
 * block new swipes. reset runs after each gesture so the next DOWN starts clean.
 */
package com.melvovio.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a list row sideways to dismiss it. The row follows the finger and fades; let go past half
 * the row's width, or fling it sideways, and it slides out and DismissCallbacks.onDismiss gets
 * its position. Otherwise it slides back. Set it as the list's touch listener, and
 * makeScrollListener() as its scroll listener so a scrolling list is not swiped.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
	private ListView listView;
	private DismissCallbacks callbacks;

	private int slop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private long animationTime;

	private boolean paused;
	private int viewWidth = 1;
	private float downX, downY;
	private boolean swiping;
	private VelocityTracker velocityTracker;
	private View downView;
	private int downPosition = ListView.INVALID_POSITION;
	/** Rows sliding out; no new swipe starts meanwhile. */
	private int dismissing = 0;

	public interface DismissCallbacks {
		/** Whether the row at the position may be swiped away. */
		boolean canDismiss(int position);

		/** The rows at the positions, highest first, were swiped away: remove them. */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		slop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		// The platform's short animation time, used for both sliding out and sliding back.
		animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * Pauses swiping while the list scrolls.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses swiping; a fling or an idle list resumes it.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// viewWidth starts at 1 and is re-read until the list has been laid out with a real width,
		// because all distances and the fade depend on it.
		if (viewWidth < 2)
			viewWidth = listView.getWidth();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			if (paused || dismissing > 0)
				return false;
			downView = findChild(event);
			if (downView != null) {
				downX = event.getRawX();
				downY = event.getRawY();
				// A row with no adapter position, or one the callback refuses, gets no tracker, so
				// the MOVE and UP that follow are ignored.
				downPosition = listView.getPositionForView(downView);
				if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
				} else {
					downView = null;
				}
			}
			// The list still gets the touch, for taps and scrolling.
			return false;
		}

		case MotionEvent.ACTION_MOVE: {
			if (velocityTracker == null || paused)
				break;
			velocityTracker.addMovement(event);
			float deltaX = event.getRawX() - downX;
			float deltaY = event.getRawY() - downY;
			// With a slop of 16 px, moving 30 px across and 10 px down starts a swipe, while 30 px
			// across and 20 px down does not.
			if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);
				// The list must not go on scrolling or pressing the row
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				// Fades with distance, clamped to 0..1: on a 1000 px list, 250 px gives 0.5 and
				// 500 px or more gives 0.
				downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			if (velocityTracker == null)
				break;
			float deltaX = event.getRawX() - downX;
			velocityTracker.addMovement(event);
			// Velocity in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(velocityTracker.getYVelocity());

			boolean dismiss = false;
			boolean dismissRight = false;
			// Dragging beyond half the width dismisses at any speed: on a 1000 px list, 501 px
			// dismisses and 500 px does not.
			if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (swiping && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
					&& absVelocityY < absVelocityX && (velocityX < 0) == (deltaX < 0)) {
				// A fling counts only in the direction the row was dragged
				dismiss = true;
				dismissRight = velocityX > 0;
			}

			if (dismiss && downPosition != ListView.INVALID_POSITION) {
				dismiss(downView, downPosition, dismissRight);
			} else if (downView != null) {
				downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
			}
			// Read before reset, which clears swiping.
			boolean consumed = swiping;
			reset();
			if (consumed)
				return true;
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			if (velocityTracker == null)
				break;
			if (downView != null && swiping)
				downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
			reset();
			break;
		}
		}
		return false;
	}

	/** Slides the row out, then hands its position on and puts the (recycled) row view back. */
	private void dismiss(final View rowView, final int position, boolean toRight) {
		// The counter stays raised until the animation ends, so no new swipe starts on a row that
		// is about to be removed.
		dismissing++;
		rowView.animate()
				.translationX(toRight ? viewWidth : -viewWidth)
				.alpha(0)
				.setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						rowView.animate().setListener(null);
						dismissing--;
						callbacks.onDismiss(listView, new int[] { position });
						// The row view is put back at rest after onDismiss because the list may
						// reuse it for another item.
						rowView.setTranslationX(0);
						rowView.setAlpha(1);
					}
				});
	}

	private void reset() {
		if (velocityTracker != null)
			velocityTracker.recycle();
		velocityTracker = null;
		downX = 0;
		downY = 0;
		downView = null;
		downPosition = ListView.INVALID_POSITION;
		swiping = false;
	}

	/** The visible row under the touch, or null. */
	private View findChild(MotionEvent event) {
		Rect rect = new Rect();
		int x = (int) event.getX();
		int y = (int) event.getY();
		// getX and getY are relative to the list, the same coordinates as the children's hit
		// rectangles.
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y))
				return child;
		}
		return null;
	}
}
