// Stand-in for the Unity engine's UnityPlayer: the view the engine draws the game into. Here it is
// a plain FrameLayout that logs what the activity forwards to it, and UnitySendMessage prints and
// records each message a script object of the game would receive.
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
	private static final String TAG = "Unity";

	/** Every UnitySendMessage as {object, method, text}, in order; senders may be on any thread. */
	public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();
	/** A short description of every input event injected into a player view, in order. */
	public static final List<String> events = new CopyOnWriteArrayList<String>();

	private final Bundle settings = new Bundle();

	public UnityPlayer(ContextWrapper context) {
		super(context);
	}

	public static void UnitySendMessage(String object, String method, String text) {
		messages.add(new String[]{object, method, text});
		System.out.println("UnitySendMessage(" + object + ", " + method + ", " + text + ")");
		Log.i(TAG, "UnitySendMessage(" + object + ", " + method + ", " + text + ")");
	}

	public Bundle getSettings() {
		return settings;
	}

	public boolean injectEvent(InputEvent event) {
		String d;
		if (event instanceof KeyEvent) {
			KeyEvent k = (KeyEvent) event;
			d = "key " + KeyEvent.keyCodeToString(k.getKeyCode()) + " action " + k.getAction();
		} else if (event instanceof MotionEvent) {
			MotionEvent m = (MotionEvent) event;
			d = "motion " + MotionEvent.actionToString(m.getAction()) + " at " + m.getX() + "," + m.getY();
		} else {
			d = String.valueOf(event);
		}
		events.add(d);
		System.out.println("UnityPlayer.injectEvent: " + d);
		Log.d(TAG, "injectEvent: " + d);
		return true;
	}

	public void quit() {
		Log.d(TAG, "quit");
	}

	public void pause() {
		Log.d(TAG, "pause");
	}

	public void resume() {
		Log.d(TAG, "resume");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "windowFocusChanged " + hasFocus);
	}

	public void configurationChanged(Configuration newConfig) {
		Log.d(TAG, "configurationChanged " + newConfig);
	}
}
