package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Replacement for ViewPagerIndicator's interface, for the androidx ViewPager: an indicator that
 * follows a pager and passes its page events on.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	void setViewPager(ViewPager pager);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
