/*
 * A Gallery whose fling moves by one position, simulated with a single D-pad key press, instead of
 * scrolling by the fling's speed.
 */
package com.quaretix.learning.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class LowSpeedGallery extends Gallery {

	public LowSpeedGallery(Context context) {
		super(context);
	}

	public LowSpeedGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LowSpeedGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean moved = false;
		// Only horizontal travel between the down and up events decides the step, and velocity is
		// ignored. For example, 50 px of travel to the right sends DPAD_LEFT, while travel within
		// 20 px either way returns false.
		float distanceX = e2.getX() - e1.getX();

		// 图片左移
		if (distanceX > 20) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			moved = true;
		}
		// 图片右移
		else if (distanceX < -20) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			moved = true;
		}
		return moved;
	}
}
