/*
 * An Android activity that hosts a native engine from the "fuse" library, drawing into a
 * full-screen SurfaceView through a dedicated render thread that owns the EGL display, context and
 * window surface. Lifecycle, resize, key, touch, trackball and accelerometer input are forwarded
 * to static native methods. The UI thread and the render thread share flags and the surface size
 * under the activity's monitor: surface callbacks and lifecycle hooks set the flags and notify.
 * The render loop waits on them, rebuilds the EGL surface when asked, calls FuseOnCreate once with
 * the first surface, then draws and swaps frames until native drawing returns 2, the context is
 * lost or exit is requested.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.devgame.InitConfig;

import java.util.List;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class Fuse extends Activity implements SensorEventListener {
	static { System.loadLibrary("fuse"); }
	static final String LOG_TAG = "Fuse";
    static final boolean mDebug = false;
    /**
     * Single permit taken by each render thread before any EGL work and released in a finally
     * block, so only one render thread in the process drives EGL at a time; a later thread blocks
     * in run until the earlier one has finished.
     */
    static final Semaphore sEglSemaphore = new Semaphore(1);

	protected class RenderSurface extends SurfaceView implements
			SurfaceHolder.Callback {
		public RenderSurface(Context context) {
			super(context);
			init();
            // Key handlers read m_audio.m_started, so this must be set before key events can
            // arrive.
            m_audio = new FuseAudio(context);        
		}

		private void init() {
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mSurfaceHolder = getHolder();
			mSurfaceHolder.addCallback(this);
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
            this.setFocusableInTouchMode(true);
            // The thread starts at once but blocks in needToWait until a surface exists with a
            // positive size.
            mThread = new RenderThread();
            mThread.start();
		}

		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			// Losing focus pauses without asking for EGL surface teardown, unlike the activity's
			// onPause, which passes true.
			if(!hasWindowFocus) mThread.onPause(false);
			else
			mThread.onResume();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent msg) {
			FuseOnInput(keyCode, 1);
			// Volume keys reach default handling only once audio has started; every other key, and
			// volume keys before that, is consumed by returning true.
			return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP) && 
					m_audio.m_started ? super.onKeyDown(keyCode, msg) : true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent msg) {
			FuseOnInput(keyCode, 0);
			return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP) && 
					m_audio.m_started ? super.onKeyUp(keyCode, msg) : true;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent msg) {
			mTouch.onTouchEvent(msg);
			try {
				// Blocks the UI thread 35 ms after each touch event, which slows how often touch
				// events are delivered.
				Thread.sleep(35);
			} catch (InterruptedException e) {
			}
			return true;
		}

		@Override
		public boolean onTrackballEvent(MotionEvent msg) {
			// Trackball deltas become 16.16 fixed point, e.g. 0.5 becomes 32768 and -1.25 becomes
			// -81920.
			int x = (int)(msg.getX() * 65536.0);
			int y = (int)(msg.getY() * 65536.0);
			FuseOnEvent(41, x, y, 5);
			return false;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			// Runs under the activity monitor so the render thread sees width, height and
			// mSizeChanged together; the notify wakes it out of needToWait.
			synchronized (Fuse.this) {
				mWidth = w;
				mHeight = h;
				mfScreenX = mWidth / 2.0f;
				mfScreenY = mHeight / 2.0f;
				mSizeChanged = true;
				FuseOnResize(mWidth, mHeight);
				Fuse.this.notify();
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// Set without notifying; the render thread is woken by the surfaceChanged that
			// follows.
			mHasSurface = true;
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			synchronized (Fuse.this) {
				mHasSurface = false;
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Blocks the UI thread until the render loop ends and has released EGL.
			mThread.requestExitAndWait();
		}

		@Override
		protected void onMeasure(int wspec, int hspec) {
			super.onMeasure(wspec, hspec);
			mWidth = this.getMeasuredWidth();
			mHeight = this.getMeasuredHeight();

			// round dimensions down to even values, except on X10 devices
			if (m_isX10 < 0 && ((mWidth % 2) > 0 || (mHeight % 2) > 0)) {
				mWidth = mWidth - (mWidth % 2);
				mHeight = mHeight - (mHeight % 2);
				setMeasuredDimension(mWidth, mHeight);
			}
		}
	}

	class RenderThread extends Thread {
		public boolean needStart = true; // true if the EGL surface must be (re)created
		/**
		 * Only takes effect once a surface exists (needStart false); before the first surface is
		 * created the call does nothing.
		 */
		public void onPause(boolean needrestart) {
			if(!needStart)
			synchronized (Fuse.this) {
				needStart = needrestart; //restart
				mPaused = true;
			}
		}
		
		public void onResume() {
			synchronized (Fuse.this) {
				Fuse.this.notify();
				mPaused = false;
				mResume = true;
			}
		}
		
		/**
		 * False once exit is requested; otherwise true while paused, without a surface, or with a
		 * zero or negative size.
		 */
		private boolean needToWait() {
			if (mFinishRequested) {
				return false;
			}
			if (!mPaused && mHasSurface) {
				return mWidth <= 0 || mHeight <= 0;
			} 
			return true;
		}
		
		@Override public void run() {
			try {
				sEglSemaphore.acquire();
				guardedRun();
			} catch (InterruptedException e) {

			} finally {
				sEglSemaphore.release();
			}
		}

		public void guardedRun() throws InterruptedException {
            startEgl();
            while (!mFinishRequested) {
                boolean sizeHasChanged = false;
                int w = 0;
                int h = 0;
                synchronized (Fuse.this) {
                	// Tells native code it is paused; the EGL surface is destroyed only if
                	// needStart is true. needStart is then set so the surface is recreated on
                	// resume, whichever path paused.
                	if(mPaused) {
                		FuseOnPause();
                		if(needStart)
                		pauseEgl();
                		needStart = true;
                	}
                	
                    while (needToWait()) {
                    	// After initialization native drawing keeps being called every 500 ms
                    	// while waiting, and a result of 2 ends the thread; before initialization
                    	// it waits until notified.
                    	if(mInit) {
                    		if(FuseOnDraw() == 2) {
                    			mFinishRequested = true;
                    			break;
                    		}
                    		else Fuse.this.wait(500);
                    	}
                		else Fuse.this.wait();
                    }
                    
                    if (mFinishRequested) {
                        break;
                    }
                    
                    // Copies the shared size while holding the lock so the drawing below, done
                    // outside it, uses one consistent pair.
                    sizeHasChanged = mSizeChanged;
                    w = mWidth;
                    h = mHeight;
                    mSizeChanged = false;

                }
                
                // Reached on the first pass and after every pause; the new surface already matches
                // the current size, so no resize rebuild follows.
                if(needStart) {
                	needStart = false;
                	createEglSurface(false);
                	sizeHasChanged = false;
                    if (!mInit) {
                        mInit = true;

                        // Data folder is passed with a trailing slash. On failure EGL is torn down,
                        // the activity is finished and the loop ends.
                        if (!FuseOnCreate(Fuse.this, getPackageCodePath(),
                                getFilesDir().getAbsolutePath() + "/",
                                android.os.Build.MODEL, android.os.Build.VERSION.SDK, "Android", w, h)) {
                            Log.e(LOG_TAG, "FuseOnCreate failed, aborting");
                            endEgl();
                            finish();
                            break;
                        }
                    }
                    else if(mResume) {
                    	// Resume is reported only when onResume ran, not on the first creation.
                    	FuseOnResume();
                    }
                    mResume = false;
                }

                // A size change with a live surface rebuilds the window surface from the holder.
                if (sizeHasChanged) {
                    createEglSurface(true);
                }
                if (w > 0 && h > 0) {
					if (FuseOnDraw() == 2) break;

					mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
					// A lost context ends the loop, which falls through to endEgl and finish.
					if (mEgl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
						Log.e(LOG_TAG, "Error Contextlost");
						break;
					}
                }
            }
            // endEgl checks each handle for null, so reaching here after the FuseOnCreate failure
            // path does nothing further.
            endEgl();
            finish();
        }

		/**
		 * Called from the UI thread; join waits for the current loop pass, including any native
		 * draw call, to finish. An interrupt during the join is re-flagged on the calling thread.
		 */
		public void requestExitAndWait() {
			synchronized (Fuse.this) {
				mFinishRequested = true;
				Fuse.this.notify();
			}
			try {
				join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	};

	native private static boolean FuseOnCreate(Fuse activity, String PackageCodePath,
			String DataFolder, String model, String sdk, String platform, int w, int h);
	
	native private static int FuseOnDraw();
	native private static int FuseOnInput(int key, int value);
	static native void FuseOnEvent(int etype, int e1, int e2, int e3);

    native private static void FuseOnLeave();
    native private static void FuseOnResize(int w, int h);
    native private static void FuseOnPause();
    native private static void FuseOnResume();

	/**
	 * The flags and sizes below are shared between the UI and render threads and are mostly
	 * changed under the activity monitor.
	 */
	RenderThread mThread = null;
	boolean mFinishRequested = false;
	boolean mPaused = false;
	boolean mResume = false;

	boolean mInit = false;
	boolean mHasSurface = false;
	int mWidth;
	int mHeight;
	float mfScreenX;
	float mfScreenY;

	boolean mSensorOn;
	boolean mHasSensor;
	boolean mSizeChanged;
	SurfaceHolder mSurfaceHolder;

	RenderSurface mRenderSurface;
	private FuseAudio m_audio; 
	private SensorManager m_sensormanager;
	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLConfig  mEglConfig;
	private EGLContext mEglContext;
	private EGLSurface mEglSurface;
	private Sensor m_sensor = null;
	MyLazyTouch mTouch = MyLazyTouch.getInstance();
	
	int m_isX10 = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitConfig.init(this);
		// -1 when the model name has no "X10", otherwise its index, which onMeasure tests.
		m_isX10 = android.os.Build.MODEL.indexOf("X10", 0);
		System.gc();
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mRenderSurface = new RenderSurface(this);
		setContentView(mRenderSurface);

		// accelerometer
		m_sensormanager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (m_sensormanager != null) {
			List<Sensor> s = m_sensormanager.getSensorList(Sensor.TYPE_ALL);
			int accIndex = -1;

			// If several accelerometers are listed, the last one found is used.
			for (int i = 0; i < s.size(); i++)
				if (s.get(i).getType() == Sensor.TYPE_ACCELEROMETER)
					accIndex = i;

			if (accIndex >= 0) {
				m_sensor = s.get(accIndex);
				mHasSensor = true;
				mSensorOn = false;
				// Sends an all-zero event 41 as soon as an accelerometer is found, before any
				// reading arrives.
				FuseOnEvent(41, 0, 0, 0);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mSensorOn stays true, so onResume registers the listener again.
		if (mSensorOn)
			m_sensormanager.unregisterListener(this);
		mThread.onPause(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guards against onResume arriving when no render thread has been created.
		if (mThread != null)
			mThread.onResume();

		System.gc();
		if (mSensorOn)
			m_sensormanager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
    @Override
    protected void onDestroy() {
 		super.onDestroy();
 		InitConfig.destroy(this);
 		FuseOnLeave();
 		// Native code is told to leave, then the whole process is ended rather than just this
 		// activity.
 		System.exit(0);
    }
 

	/*
	 * Forwards accelerometer readings to the native side as event 41.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			int vec[] = new int[3];
			// Each axis is scaled by 6553 and truncated, e.g. 9.81 becomes 64284 and -0.5 becomes
			// -3276.
			for (int i = 0; i < 3; i++)
				vec[i] = (int) ((event.values[i]) * 6553.0f);

			FuseOnEvent(41, vec[0], vec[1], vec[2]);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public int ActivateAccelerometer(boolean on) {
		if (mHasSensor) {
			if(on != mSensorOn) {
				mSensorOn = on;
				if (!mSensorOn)
					m_sensormanager.unregisterListener(this);
				else
					m_sensormanager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
		}
		// Returns -1 without an accelerometer, otherwise 1 when listening and 0 when not.
		return !mHasSensor ? -1 : mSensorOn ? 1 : 0;
	}

	public void LaunchUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	public String GetIMEI() {
		// The literal "null" string is returned when no telephony service is available.
		String imei = "null";
		TelephonyManager tman = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(tman != null)
			imei = tman.getDeviceId();
		return imei;
	}
 
    /**
     * Calls eglChooseConfig with no attributes first just to count configs, then fills an array of
     * that size. It keeps the last config with depth and with no alpha or multisampling, stopping
     * early at the first such config that is not natively renderable. Only the context is created
     * here.
     */
    void startEgl() {
 		mEgl = (EGL10) EGLContext.getEGL();
 		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
 		int[] version = new int[2];
 		mEgl.eglInitialize(mEglDisplay, version);
 		
 		EGLConfig[] configs = null;
 		int[] num_config = new int[1];
 		int[] value = new int[1];
 
		mEgl.eglChooseConfig(mEglDisplay, null, null, 1, num_config);
		configs = new EGLConfig[num_config[0]];
		mEgl.eglChooseConfig(mEglDisplay, null, configs, num_config[0], num_config);

		int bestindex = -1;
		for(int i=0;i<num_config[0];++i) {
			mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_DEPTH_SIZE, value);
			if(value[0] != 0) {
				mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_ALPHA_SIZE, value);
				if(value[0] > 0)
					continue;
				mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_SAMPLE_BUFFERS, value);
				if(value[0] > 0)
					continue;
				bestindex = i;
				mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_NATIVE_RENDERABLE, value);
				if(value[0] == 0) break;
			}	
		}
		
		if(bestindex >= 0) {
			mEglConfig = configs[bestindex];
		}
		else {
			int[] Attrib = {
				EGL10.EGL_RED_SIZE, 5,
				EGL10.EGL_GREEN_SIZE, 6,
				EGL10.EGL_BLUE_SIZE, 5,
				EGL10.EGL_ALPHA_SIZE, 0,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_NONE
			}; 
			
			// Used when no listed config qualified: requests 5-6-5 color with a 16-bit depth
			// buffer and ends the process if none matches.
			mEgl.eglChooseConfig(mEglDisplay, Attrib, configs, 1, num_config);
			if(num_config[0] == 0) {
				Log.e(LOG_TAG, "eglChooseConfig failed");
				System.exit(1);
			}
			mEglConfig = configs[0];
		}
		 		
 		mEglSurface = null;
 		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
     }

 	/**
 	 * The previous surface is unbound and destroyed before a new one is made from the holder;
 	 * failure to make it current ends the process.
 	 */
 	void createEglSurface(boolean bInitialized) {
 		if (mEglSurface != null) {
 			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
 					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
 			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
 		}
 		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig,
 				mSurfaceHolder, null);
 		if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface,
 				mEglContext)) {
 			Log.e(LOG_TAG, "eglMakeCurrent failed: ctx=" + mEglContext
 					+ "surf=" + mEglSurface);
 			System.exit(1);
 		}
 		System.gc();
 	}
 	
 	/**
 	 * Tears down in reverse order of creation, surface then context then display, nulling each so
 	 * repeated calls are no-ops.
 	 */
 	void endEgl() {
		 if (mEglSurface != null) {
			 mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			 mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			 mEglSurface = null;
		 }
		 if (mEglContext != null) {
			 mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			 mEglContext = null;
		 }
		 
		 if (mEglDisplay != null) {
			 mEgl.eglTerminate(mEglDisplay);
			 mEglDisplay = null;
		 }
     }

	// called when the surface is paused
 	void pauseEgl() {
 		// Keeps the context and display, so resuming only needs a new window surface from
 		// createEglSurface.
 		if (mEglSurface != null) {
 			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
 					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
 			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
 			mEglSurface = null;
 		}
 	}
 	
 	
}
