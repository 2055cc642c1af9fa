/*
 * Plain copy of a touch event's action and position, queued by GameView for the GL thread; the
 * no-argument form defaults to a move at -1000, -1000.
 */
package com.pelrovia.zge;

import android.view.MotionEvent;

public class TouchEventData {
	 public int ActionCode = MotionEvent.ACTION_MOVE;//Initialize with MOVE for preventing undefined behavior
	 public float X = -1000;
	 public float Y = -1000;
	 
	 public TouchEventData() {
		 
	 }
	 
	 public TouchEventData( int _action_code, float _x, float _y ) {
		 ActionCode = _action_code;
		 X = _x;
		 Y = _y;
	 }
}
