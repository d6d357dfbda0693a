/*
 * Returning false from onTouchEvent handles no touch, so the user cannot drag the stars, while
 * code can still change the value.
 */
package com.quaretix.learning.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RatingBar;

/**
 * A rating bar that only shows a rating: touches leave it unchanged, setRating sets it.
 */
public class RatingBarNoTouch extends RatingBar {

	public RatingBarNoTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
