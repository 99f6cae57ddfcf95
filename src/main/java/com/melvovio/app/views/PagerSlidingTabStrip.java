/*
 * Draws a scrollable row of TextView tabs for a ViewPager, with an indicator line beneath them.
 * setViewPager registers the inner PageListener on the pager and rebuilds the tabs from its
 * adapter. From then on the pager's scroll callbacks update currentPosition and
 * currentPositionOffset, which onDraw uses to place the line, and they call scrollToChild to keep
 * the current tab in view. Page selection restyles the tabs, and every callback is passed on to
 * the optional delegate listener.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.UI;

/**
 * Row of tabs over a ViewPager, one per page with the adapter's page title. A tap on a tab shows
 * its page, and a line under the tabs follows the pager while it scrolls. The row scrolls
 * sideways when the tabs do not fit; with setShouldExpand(true) they share the width instead.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private LinearLayout tabsContainer;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	/**
	 * One instance for the strip's life, so setViewPager can remove it from a previous pager
	 * before adding it to a new one.
	 */
	private final PageListener pageListener = new PageListener();

	private int tabCount;
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	/**
	 * Last scroll target, so scrollTo is skipped when a callback asks for the same position again.
	 */
	private int lastScrollX = 0;

	private Paint rectPaint;
	private int indicatorColor = 0xFF666666;
	private int indicatorHeight;
	private int scrollOffset;
	private int tabPadding;
	private int textColor = 0xFF666666;
	private boolean shouldExpand = false;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Filling the viewport stretches a short row of tabs to the strip's width, which
		// setShouldExpand needs to share it out. setWillNotDraw(false) makes sure onDraw, which
		// paints the line, is called.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		indicatorHeight = dp(3);
		// The row scrolls this far left of the current tab, so part of the previous tab stays in
		// view.
		scrollOffset = dp(52);
		tabPadding = dp(16);

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Builds the tabs from the pager's adapter, which must be set first.
	 */
	public void setViewPager(ViewPager pager) {
		// Tabs are built from the adapter at once, and they are rebuilt only from here, so a later
		// change in the adapter's pages is not shown until setViewPager is called again.
		if (pager.getAdapter() == null)
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		if (this.pager != null)
			this.pager.removeOnPageChangeListener(pageListener);
		this.pager = pager;
		pager.addOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	/**
	 * Page changes are passed on to the listener, as the strip itself listens to the pager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		// Before setViewPager, tabCount is 0, so this only stores the value until the tabs are
		// built.
		updateTabStyles();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		updateTabStyles();
	}

	private void notifyDataSetChanged() {
		// Rebuilds from scratch: each page gets one tab whose index in the container equals its
		// page position, which onDraw and scrollToChild rely on. A null title gives an empty tab.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		tabCount = adapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTab(i, title == null ? "" : title.toString());
		}
		currentPosition = pager.getCurrentItem();
		updateTabStyles();

		// Tabs have no positions until they are laid out, so the scroll to the current tab waits
		// for the next layout pass. The listener removes itself, so it runs once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				currentPosition = pager.getCurrentItem();
				scrollToChild(currentPosition, 0);
			}
		});
	}

	private void addTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is captured per tab; the pager's callbacks then move the line and
				// restyle the tabs.
				pager.setCurrentItem(position);
			}
		});
		tabsContainer.addView(tab, position);
	}

	/**
	 * Text colour and size for all tabs; the selected tab is bold, the others a bit faded.
	 */
	private void updateTabStyles() {
		for (int i = 0; i < tabCount; i++) {
			View v = tabsContainer.getChildAt(i);
			// Expanded tabs get width 0 and weight 1, so they share the container equally whatever
			// their text. Otherwise each tab is as wide as its text plus padding, and the row may
			// scroll.
			v.setLayoutParams(shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			v.setPadding(tabPadding, 0, tabPadding, 0);
			v.setBackgroundDrawable(UI.getBackground());
			if (v instanceof TextView) {
				TextView tab = (TextView) v;
				tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tab.setTextColor(textColor);
				UI.setFont(tab);
				// Before a pager is set, no tab counts as selected.
				boolean selected = pager != null && i == pager.getCurrentItem();
				tab.setTypeface(Typeface.create(tab.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL));
				tab.setAlpha(selected ? 1f : 0.7f);
			}
		}
	}

	private void scrollToChild(int position, int offset) {
		if (tabCount == 0 || position >= tabCount)
			return;
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		// Only the first tab at rest keeps its own left edge; any other target is shifted left by
		// scrollOffset. Example: the third tab starts at 300 px, the offset is 0, and scrollOffset
		// is 52 dp at density 2, which is 104 px, so scrollX becomes 196.
		if (position > 0 || offset > 0)
			newScrollX -= scrollOffset;
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0)
			return;

		// The line sits under the current tab, moved toward the next one by the scroll offset
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab == null)
			return;
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Interpolates toward the next tab. Example: the current tab spans 0–100, the next spans
		// 100–250, and the offset is 0.4, so left = 0.4·100 + 0.6·0 = 40 and right = 0.4·250 +
		// 0.6·100 = 160.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		int height = getHeight();
		rectPaint.setColor(indicatorColor == 0 ? Color.TRANSPARENT : indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			if (tab != null)
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));
			invalidate();
			if (delegatePageListener != null)
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE)
				scrollToChild(pager.getCurrentItem(), 0);
			if (delegatePageListener != null)
				delegatePageListener.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageSelected(int position) {
			// Only restyles the tabs; the line's position comes from onPageScrolled.
			updateTabStyles();
			if (delegatePageListener != null)
				delegatePageListener.onPageSelected(position);
		}
	}
}
