/*
 * Stand-in for the game's native library (the engine), a Robolectric shadow of Fuse: each FuseOn…
 * call is printed as a line, its name and arguments, and recorded for the tests; frames are counted.
 * It plays a small game: FuseOnCreate fails unless the data folder exists, and FuseOnDraw answers 2
 * (quit) once Back has gone down.
 */
package com.lorvibex.fuse;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Fuse.class)
public class ShadowFuse extends ShadowActivity {
	static final List<String> calls = new CopyOnWriteArrayList<>();
	static volatile int frames;
	static volatile boolean back;

	/** Robolectric calls no resetter of a shadow named only in robolectric.properties. */
	public static void reset() {
		calls.clear();
		frames = 0;
		back = false;
	}

	static void call(Object... parts) {
		StringBuilder line = new StringBuilder();
		for (Object part : parts)
			line.append(line.length() > 0 ? " " : "").append(part);
		System.out.println(line);
		calls.add(line.toString());
	}

	@Implementation
	protected static boolean FuseOnCreate(Fuse activity, String PackageCodePath, String DataFolder, String model,
			String sdk, String platform, int w, int h) {
		call("FuseOnCreate", PackageCodePath, DataFolder, model, sdk, platform, w, h);
		return new File(DataFolder).isDirectory();
	}

	@Implementation
	protected static int FuseOnDraw() {
		frames++;
		return back ? 2 : 0;
	}

	@Implementation
	protected static int FuseOnInput(int key, int value) {
		call("FuseOnInput", key, value);
		back |= key == KeyEvent.KEYCODE_BACK && value == 1;
		return 0;
	}

	@Implementation
	protected static void FuseOnEvent(int etype, int e1, int e2, int e3) {
		call("FuseOnEvent", etype, e1, e2, e3);
	}

	@Implementation
	protected static void FuseOnLeave() {
		call("FuseOnLeave", frames);
	}

	@Implementation
	protected static void FuseOnResize(int w, int h) {
		call("FuseOnResize", w, h);
	}

	@Implementation
	protected static void FuseOnPause() {
		call("FuseOnPause");
	}

	@Implementation
	protected static void FuseOnResume() {
		call("FuseOnResume");
	}
}
