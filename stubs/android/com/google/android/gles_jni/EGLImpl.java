/*
 * Stand-in for the GPU and its EGL driver, which Robolectric lacks: one display with one RGB565
 * config (depth 16, no alpha, stencil or sample buffers, natively renderable), contexts and window
 * surfaces as plain handles, and a buffer swap that waits one 60 Hz frame as a display does.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL11 {
	static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
	static final EGLConfig CONFIG = new EGLConfigImpl(1);
	static final int[] ATTRIBUTES = { EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5, EGL_ALPHA_SIZE, 0,
			EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0, EGL_SAMPLE_BUFFERS, 0, EGL_NATIVE_RENDERABLE, 1 };
	private long mHandles = 1;
	private int mError = EGL_SUCCESS;
	private EGLSurface mCurrent = EGL_NO_SURFACE;

	private boolean fail(int error) {
		mError = error;
		return false;
	}

	public EGLDisplay eglGetDisplay(Object native_display) {
		return native_display == EGL_DEFAULT_DISPLAY ? DISPLAY : EGL_NO_DISPLAY;
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		// Every display initializes and reports 1.0 here; a device's EGL reports its own version
		// and fails for an unknown display.
		major_minor[0] = 1;
		major_minor[1] = 0;
		return true;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size,
			int[] num_config) {
		int[] value = new int[1];
		// Sizes and flags are minimums, as EGL reads them.
		for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2)
			if (!eglGetConfigAttrib(display, CONFIG, attrib_list[i], value) || value[0] < attrib_list[i + 1]) {
				// Every attribute counts as a minimum here, and an unknown one yields zero configs
				// with success; EGL itself matches some attributes exactly and fails on unknown
				// ones.
				num_config[0] = 0;
				return true;
			}
		num_config[0] = configs == null || config_size > 0 ? 1 : 0;
		if (configs != null && config_size > 0)
			configs[0] = CONFIG;
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		for (int i = 0; i < ATTRIBUTES.length; i += 2)
			if (ATTRIBUTES[i] == attribute) {
				value[0] = ATTRIBUTES[i + 1];
				return true;
			}
		return fail(EGL_BAD_ATTRIBUTE);
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context,
			int[] attrib_list) {
		// Config and share context are ignored and creation never fails, where EGL checks both.
		return new EGLContextImpl(++mHandles);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window,
			int[] attrib_list) {
		return new EGLSurfaceImpl(++mHandles);
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		mCurrent = draw;
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		if (surface.equals(mCurrent))
			mCurrent = EGL_NO_SURFACE;
		return true;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		// Does nothing; EGL frees the context.
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		mCurrent = EGL_NO_SURFACE;
		return true;
	}

	public int eglGetError() {
		int error = mError;
		mError = EGL_SUCCESS;
		return error;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return !mCurrent.equals(EGL_NO_SURFACE) && mCurrent.equals(surface) || fail(EGL_BAD_SURFACE);
	}

	// Fuse never calls these.
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap,
			int[] attrib_list) {
		throw new UnsupportedOperationException();
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		throw new UnsupportedOperationException();
	}

	public EGLContext eglGetCurrentContext() {
		throw new UnsupportedOperationException();
	}

	public EGLDisplay eglGetCurrentDisplay() {
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		throw new UnsupportedOperationException();
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		throw new UnsupportedOperationException();
	}

	public String eglQueryString(EGLDisplay display, int name) {
		throw new UnsupportedOperationException();
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		throw new UnsupportedOperationException();
	}

	public boolean eglReleaseThread() {
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitGL() {
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		throw new UnsupportedOperationException();
	}
}
