/*
 * Runs the Fuse activity under Robolectric with its engine calls answered by ShadowFuse, and
 * checks the lines that shadow records. A test resets those records and launches through Launcher;
 * to get frames drawn, it also hands the view a 480x320 surface. It then polls the records or the
 * frame count, and afterwards the thread in mThread is told to exit and waited for. Tests that
 * only launch give no surface, so their events are passed on from the test thread and can be
 * compared in order.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FuseTest {
	ActivityController<Fuse> controller;
	Fuse fuse;

	/**
	 * ShadowFuse keeps its records in static fields, so without this one test's calls would show
	 * up in the next.
	 */
	@Before
	public void clearEngine() {
		ShadowFuse.reset();
	}

	@After
	public void endRenderThread() {
		fuse.mThread.requestExitAndWait();
	}

	void launch() throws Exception {
		controller = Launcher.launch();
		fuse = controller.get();
	}

	void start() throws Exception {
		launch();
		Launcher.surface(fuse, 480, 320);
	}

	/**
	 * Polls at most 300 times with 10 ms sleeps, about three seconds, and on timeout fails with
	 * the recorded calls as the message.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(ShadowFuse.calls.toString(), done.getAsBoolean());
	}

	static void await(String call) throws InterruptedException {
		await(() -> ShadowFuse.calls.contains(call));
	}

	/**
	 * Pointer i gets id i and the position xy[2i], xy[2i+1]; touch(ACTION_DOWN, 10.7f, 20) is one
	 * pointer at (10.7, 20).
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void startCreatesTheEngineAndDrawsFrames() throws Exception {
		start();
		await(() -> ShadowFuse.frames > 0);
		// Expects the create arguments joined by spaces: code path, files folder with a trailing
		// slash, model, SDK string, platform, then the 480x320 surface size.
		assertTrue(ShadowFuse.calls.contains("FuseOnCreate " + fuse.getPackageCodePath() + " " + fuse.getFilesDir()
				+ "/ " + Build.MODEL + " " + Build.VERSION.SDK + " Android 480 320"));
		assertTrue((fuse.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void failedStartFinishes() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Turning the files folder into a plain file makes ShadowFuse's FuseOnCreate return false;
		// the activity is then expected to finish and its thread to end.
		assertTrue(files.delete() && files.createNewFile());
		start();
		await(fuse::isFinishing);
		fuse.mThread.join(3000);
		assertFalse(fuse.mThread.isAlive());
	}

	@Test
	public void backQuits() throws Exception {
		start();
		await(() -> ShadowFuse.frames > 0);
		// Only Back down is sent; ShadowFuse answers 2 from the next FuseOnDraw, which is expected
		// to end the thread and finish the activity.
		fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		fuse.mThread.join(3000);
		assertFalse(fuse.mThread.isAlive());
		assertTrue(fuse.isFinishing());
	}

	@Test
	public void resizeReachesTheEngine() throws Exception {
		start();
		fuse.mRenderSurface.surfaceChanged(fuse.mSurfaceHolder, 0, 640, 360);
		await("FuseOnResize 640 360");
	}

	@Test
	public void pauseAndResume() throws Exception {
		start();
		await(() -> ShadowFuse.frames > 0);
		controller.pause();
		await("FuseOnPause");
		controller.resume();
		await("FuseOnResume");
	}

	@Test
	public void keysReachTheEngineAndOnlyVolumeGoesOn() throws Exception {
		launch();
		Fuse.RenderSurface surface = fuse.mRenderSurface;
		assertTrue(surface.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(surface.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertFalse(surface.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Key code 29 is A and 24 is volume up, with 1 for down and 0 for up; volume reaches the
		// engine but is reported unhandled.
		assertEquals(List.of("FuseOnInput 29 1", "FuseOnInput 29 0", "FuseOnInput 24 1"), ShadowFuse.calls);
	}

	@Test
	public void touchHandsEveryPointerOn() throws Exception {
		launch();
		Fuse.RenderSurface surface = fuse.mRenderSurface;
		surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10.7f, 20));
		surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				10, 20, 30, 40));
		surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				11, 21, 31, 41));
		surface.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 12, 22, 32, 42));
		// Traced: the first event gives a down (42) at 10,20, since 10.7 truncates to 10.
		// POINTER_DOWN at index 1 gives pointer 0 a move (43) and pointer 1 a down. POINTER_UP at
		// index 1 gives 43 then 44. Cancel gives 44 to both.
		assertEquals(List.of("FuseOnEvent 42 10 20 0", "FuseOnEvent 43 10 20 0", "FuseOnEvent 42 30 40 1",
				"FuseOnEvent 43 11 21 0", "FuseOnEvent 44 31 41 1", "FuseOnEvent 44 12 22 0",
				"FuseOnEvent 44 32 42 1"), ShadowFuse.calls);
	}

	@Test
	public void trackballIsFixedPointAndNotConsumed() throws Exception {
		launch();
		assertFalse(fuse.mRenderSurface.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -0.25f, 0)));
		// 0.5 and -0.25 times 65536 give 32768 and -16384; the false returned above means the
		// system still sees the motion.
		assertEquals(List.of("FuseOnEvent 41 32768 -16384 5"), ShadowFuse.calls);
	}

	@Test
	public void accelerometerListensWhileOnAndResumed() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(sensor);
		launch();
		assertEquals(List.of("FuseOnEvent 41 0 0 0"), ShadowFuse.calls);
		// With a sensor present, switching on answers 1 and switching off answers 0, while with no
		// sensor the answer is -1.
		assertEquals(1, fuse.ActivateAccelerometer(true));
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(fuse));
		controller.resume();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 1, -0.5f, 2 }).build());
		// The expected values are the inputs times 6553, truncated toward zero: 1 gives 6553, -0.5
		// gives -3276 from -3276.5, and 2 gives 13106.
		await("FuseOnEvent 41 6553 -3276 13106");
		assertEquals(0, fuse.ActivateAccelerometer(false));
		assertFalse(shadowOf(sensors).hasListener(fuse));
	}

	@Test
	public void noAccelerometerAnswersMinusOne() throws Exception {
		launch();
		assertEquals(-1, fuse.ActivateAccelerometer(true));
	}

	@Test
	public void launchUrlStartsAView() throws Exception {
		launch();
		fuse.LaunchUrl("https://example.org/fuse");
		Intent started = shadowOf(fuse).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.org/fuse", started.getDataString());
	}

	@Test
	public void imeiIsTheDeviceId() throws Exception {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("490154203237518");
		launch();
		assertEquals("490154203237518", fuse.GetIMEI());
	}

	@Test
	public void oddSizesAreMeasuredEven() throws Exception {
		launch();
		fuse.mRenderSurface.measure(MeasureSpec.makeMeasureSpec(481, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(321, MeasureSpec.EXACTLY));
		// 481x321 measured exactly is expected to come out 480x320, each side taken down to an
		// even number.
		assertEquals(480, fuse.mRenderSurface.getMeasuredWidth());
		assertEquals(320, fuse.mRenderSurface.getMeasuredHeight());
	}

	@Test
	public void x10KeepsOddSizes() throws Exception {
		ShadowBuild.setModel("X10i");
		launch();
		fuse.mRenderSurface.measure(MeasureSpec.makeMeasureSpec(481, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(321, MeasureSpec.EXACTLY));
		assertEquals(481, fuse.mRenderSurface.getMeasuredWidth());
	}
}
