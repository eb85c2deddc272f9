/*
 * Stand-in for the GPU driver's EGL context (Robolectric has no EGL): a handle with no GL behind it.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	/** The handle only tells contexts apart in a driver; nothing here reads it. */
	public EGLContextImpl(long handle) {
	}

	@Override
	public GL getGL() {
		// Null here, whereas Android's context gives its GL object.
		return null;
	}
}
