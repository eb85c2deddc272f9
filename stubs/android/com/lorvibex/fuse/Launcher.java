/*
 * The start: under Robolectric it does what Android does when the app is tapped. It builds the
 * package's launcher activity, gives its surface focus and a 480x320 window, types the key codes of
 * the system property "keys" (-Dkeys="29 4"), lets the game run on for a second, then leaves.
 */
package com.lorvibex.fuse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Builds the launcher activity from the package manager's launch intent, as a tap does. */
	@SuppressWarnings("unchecked")
	static ActivityController<Fuse> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> activity = Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity((Class<Fuse>) activity, intent).setup();
	}

	/** The window gives the surface: created, then changed to the given size. */
	static void surface(Fuse fuse, int w, int h) {
		fuse.mRenderSurface.requestFocus();
		for (SurfaceHolder.Callback callback : shadowOf(fuse.mRenderSurface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(fuse.mSurfaceHolder);
			// Android runs surfaceCreated on every callback before any surfaceChanged; here each
			// callback gets both in turn.
			callback.surfaceChanged(fuse.mSurfaceHolder, PixelFormat.RGB_565, w, h);
		}
	}

	@Test
	public void start() throws Exception {
		ActivityController<Fuse> controller = launch();
		Fuse fuse = controller.get();
		surface(fuse, 480, 320);
		// A player types once the game shows its first frame.
		for (int i = 0; i < 500 && ShadowFuse.frames == 0 && !fuse.isFinishing(); i++)
			Thread.sleep(10);
		for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
			if (key.isEmpty())
				continue;
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				Thread.sleep(100);
				fuse.dispatchKeyEvent(new KeyEvent(action, Integer.parseInt(key)));
			}
		}
		for (int i = 0; i < 100 && !fuse.isFinishing(); i++)
			Thread.sleep(10);
		controller.pause().stop().destroy();
	}
}
