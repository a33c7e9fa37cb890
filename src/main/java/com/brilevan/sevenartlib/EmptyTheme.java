package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A theme that only carries its XML properties (id, title, product id, preview) and draws nothing,
 * such as an entry that sells a whole pack.
 */
public class EmptyTheme extends AbstractTheme {

	@Override
	protected Rect performResourceLoading(Context context, ScaleRules scaleRules) {
		return new Rect(0, 0, 1, 1);
	}

	@Override
	protected void performResourceReleasing() {
	}

	@Override
	public void renderBackground(Canvas canvas, int timeDelta) {
	}

	@Override
	public void renderForeground(Canvas canvas, int timeDelta) {
	}
}
