/*
 * Plain copy of a key event's action, key code and Unicode character, queued for the GL thread.
 */
package com.pelrovia.zge;

public class KeyEventData {
	 public int ActionCode = 0;
	 public int KeyCode = 0;
	 public int UniChar = 0;
	 
	 public KeyEventData() {
		 
	 }
	 
	 public KeyEventData( int _action_code, int _key_code, int _unichar) {
		ActionCode = _action_code; 
		KeyCode = _key_code;
		UniChar = _unichar;
	 }
	
}
