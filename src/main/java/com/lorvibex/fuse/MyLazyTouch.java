/*
 * Turns one MotionEvent into one engine call per pointer, in pointer index order. The masked
 * action and the action index pick down, move or up for each pointer, and the float coordinates
 * are cast, so the fraction is dropped toward zero.
 */
package com.lorvibex.fuse;

import android.view.MotionEvent;

/**
 * Hands every pointer of a touch event to the engine as Fuse.FuseOnEvent(type, x, y, pointer id),
 * x and y in whole pixels.
 */
public class MyLazyTouch {
	static final int TOUCH_DOWN = 42;
	static final int TOUCH_MOVE = 43;
	static final int TOUCH_UP = 44;
	private static final MyLazyTouch sInstance = new MyLazyTouch();

	public static MyLazyTouch getInstance() {
		return sInstance;
	}

	public void onTouchEvent(MotionEvent msg) {
		int action = msg.getActionMasked();
		// Only the pointer at getActionIndex() went down or up; every other pointer moved.
		int changed = msg.getActionIndex();
		boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
		boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
		for (int i = 0; i < msg.getPointerCount(); i++) {
			// Cancel ends every pointer. For example, POINTER_UP at index 1 with two pointers
			// sends 43 for index 0 and 44 for index 1.
			int type = action == MotionEvent.ACTION_CANCEL || (i == changed && up) ? TOUCH_UP
					: i == changed && down ? TOUCH_DOWN : TOUCH_MOVE;
			Fuse.FuseOnEvent(type, (int) msg.getX(i), (int) msg.getY(i), msg.getPointerId(i));
		}
	}
}
