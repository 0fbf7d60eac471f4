package com.lanredex.common;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * SurfaceView with its own GL thread. UI callbacks only set flags under that thread's monitor and
 * wake it.
 */
public class TimingSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener 
{
	public GLThread mGLThread;
	private SurfaceHolder mHolder;
	private boolean mSizeChanged = true;
	private GLWrapper mGLWrapper;
	/**
	 * Only one GLThread in the process holds EGL at a time. A new view's thread blocks until the
	 * previous thread leaves run().
	 */
	private final static Semaphore sEglSemaphore = new Semaphore(1);
	public Boolean destroyed = false;

	public interface Renderer 
	{
		int[] getConfigSpec();
		void surfaceCreated(GL10 gl);
		void sizeChanged(GL10 gl, int width, int height);
		void drawFrame(GL10 gl, float fTimestep);
	}

	public interface GLWrapper 
	{
		GL wrap(GL gl);
	} 

	public void setGLWrapper(GLWrapper glWrapper) 
	{
		mGLWrapper = glWrapper;
	}

	public TimingSurfaceView(timing context) 
	{
		super(context);
		init();
		this.setFocusableInTouchMode(true);
	}

	private void init() 
	{
		// Install a SurfaceHolder.Callback so we get notified
		// when the underlying surface is created and destroyed

		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		timing.myDebug(timing.TAG, "Surface View Init");        
	}

	public void setRenderer(TimingRenderer renderer) 
	{
		// Must be called before any surface callback, since those dereference mGLThread. The
		// thread starts at once.
		mGLThread = new GLThread(renderer);
		timing.myDebug(timing.TAG, "renderer set");
		mGLThread.start();
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
	    timing.myDebug(timing.TAG, "surface created");
		mGLThread.surfaceCreated();
        destroyed = false;
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Surface will be destroyed when we return
	    timing.myDebug(timing.TAG, "surface destroyed");
		mGLThread.surfaceDestroyed();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
		timing.myDebug(timing.TAG, "surface changed");
	    mGLThread.onWindowResize(w, h);
	}

	public boolean checkSurfaceOK()
	{
		return true;
	}
	public void onPause() 
	{
	    timing.myDebug(timing.TAG, "onPause Called");
		mGLThread.onPause();
	}

	public void onResume() 
	{
	    timing.myDebug(timing.TAG, "onResume Called");
		mGLThread.onResume();
	}
    
	public void onWindowFocusChanged(boolean hasFocus)
    {
         super.onWindowFocusChanged(hasFocus);
         timing.myDebug(timing.TAG, "onWindowFocusChanged Entered");
         mGLThread.onWindowFocusChanged(hasFocus);
    }
   
	public void queueEvent(Runnable r)
	{
		mGLThread.queueEvent(r);
	}

	@Override 
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		// Blocks the UI thread until the GL thread exits and releases the semaphore.
		mGLThread.requestExitAndWait();
	}

	public boolean onTouch(View v, MotionEvent event) 
	{
		return false;
	}

	class GLThread extends Thread 
	{
		GLThread(TimingRenderer renderer)
		{
			super();
			mDone = false;
			mWidth = 0;
			mHeight = 0;
			mRenderer = renderer;
			setName("GLThread");
		}

		@Override
		public void run() 
		{
			try 
			{
				try 
				{
					sEglSemaphore.acquire();
				} 
				catch (InterruptedException e) 
				{
					return;
				}

				guardedRun();

			} 
			catch (InterruptedException e) 
			{
				// fall thru and exit normally
			}
			finally 
			{
				sEglSemaphore.release();
			}
		}

		/**
		 * Order per pass: run queued events, tear down EGL if paused, wait, snapshot the size,
		 * then rebuild the surface, notify the renderer, draw and swap.
		 */
		private void guardedRun() throws InterruptedException 
		{
			mEglHelper = new EglHelper();
			int [] configSpec = mRenderer.getConfigSpec();
			mEglHelper.start(configSpec);
			GL10 gl = null;
			boolean createRenderer = true;
			boolean sizeRenderer = true;
			int w = 0;
			int h = 0;
            long uptimeMillis;

			long oldTime = SystemClock.uptimeMillis();
			float fTimestep;
			boolean changed;

			while (!mDone) 
			{
				uptimeMillis = SystemClock.uptimeMillis();
				// Step in seconds (16 ms gives 0.016). It is taken before the wait, so time spent
				// paused lands in the next frame's step.
				fTimestep = ((float)(uptimeMillis - oldTime))*0.001f;
				oldTime = uptimeMillis;

				boolean needStart = false;
				synchronized (this) 
				{
						// Off the surface until the next frame: a waiting surfaceDestroyed may return.
						mDrawing = false;
						notify();
						Runnable r;
						// Events run while holding the monitor, so UI-thread calls such as onPause
						// block until the queue is drained.
						while(( r = getEvent()) != null ) 
						{
							// event must be run on this thread.
							r.run(); 	  
						}

					if (mPaused) 
					{
						// Pausing drops the context and surface. needStart makes the first pass
						// after resume rebuild both and redo renderer setup and sizing.
						mEglHelper.finish();
						needStart = true;
					}
					// Focus does not affect waiting; a focus gain only wakes the thread to
					// re-check.
					while (needToWait()) 
					{
				        timing.myDebug(timing.TAG, "Surface view waiting");

				        try 
						{
				        	wait();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						timing.myDebug(timing.TAG, "Surface view finished waiting");
					}
					
					if (mDone) 
					{
						break;
					}
					
					// mSizeChanged starts true, so the first pass creates the surface.
					changed = mSizeChanged;
					w = mWidth;
					h = mHeight;
					mSizeChanged = false; 
					mDrawing = true;
				}

				if (needStart) 
				{
					mEglHelper.start(configSpec);
					createRenderer = true;
					changed = true;
				}

				if (changed) 
				{
					// The returned GL, wrapped or not, must implement GL11, or the cast throws.
					gl = (GL11) mEglHelper.createSurface(mHolder);
					sizeRenderer = true; 
				}

				if (createRenderer) 
				{
					mRenderer.surfaceCreated(gl);
					createRenderer = false;
				}

				if (sizeRenderer) 
				{
					mRenderer.surfaceChanged(gl, w, h);
					sizeRenderer = false;
				}
				
				// Nothing is drawn or swapped until a non-zero size has arrived.
				if((w > 0) && (h > 0))
				{
					// draw a frame here
					mRenderer.drawFrame(gl, fTimestep);

					mEglHelper.swap(mHasSurface);
				}			
			}
			mEglHelper.finish();
		}

		public boolean needToWait() 
		{
			if ((!mPaused) && mHasSurface && (!mContextLost)) 
			{
				return false;
			}
			else if (mDone) 
			{
				return false;
			}
			else 
			{
				return true;
			}
		}

		public void surfaceCreated() 
		{
			synchronized(this) 
			{
				mHasSurface = true;
				mContextLost = false; 
				notify();
			}
		}

		public void surfaceDestroyed() 
		{
			synchronized(this) 
			{
				mHasSurface = false; 
				notify();
				// The surface goes when the callback returns: wait out a frame in progress.
				while (mDrawing && isAlive())
				{
					try 
					{
						wait();
					} 
					catch (InterruptedException e) 
					{
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}

		public void onPause() 
		{
			synchronized (this) 
			{
				mPaused = true;
			}
		}

		public void onResume() 
		{
			synchronized (this) 
			{
				mPaused = false;
				notify();
			}
		}

		public void onWindowFocusChanged(boolean hasFocus) 
		{
			synchronized (this) 
			{
				mHasFocus = hasFocus;
				if (mHasFocus == true) 
				{
					notify();
				}
			}
		}

		/**
		 * No notify here. The new size is picked up on the next loop pass.
		 */
		public void onWindowResize(int w, int h) 
		{
			synchronized (this) 
			{
				mWidth = w;
				mHeight = h;
				mSizeChanged = true;
			}
		}

		public void requestExitAndWait() 
		{
			// don't call this from GLThread thread or it is a guaranteed
			// deadlock!
			synchronized(this) 
			{
				mDone = true;
				notify();
			}
			try 
			{
				join();
			} 
			catch (InterruptedException ex) 
			{
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * Queue an "event" to be run on the GL rendering thread.
		 * @param r the runnable to be run on the GL rendering thread.
		 */
		public void queueEvent(Runnable r) 
		{
			synchronized(this) 
			{
				mEventQueue.add(r);
			}
		}

		/**
		 * FIFO: the oldest event comes first.
		 */
		private Runnable getEvent() 
		{
			synchronized(this) 
			{
				if (mEventQueue.size() > 0) 
				{
					return mEventQueue.remove(0);
				}

			}
			return null;
		}
    	
		private boolean mDone;
		private boolean mDrawing;
    	
		private TimingRenderer mRenderer;
    	
		private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
		private EglHelper mEglHelper;
		private boolean mHasFocus;
		private boolean mHasSurface;
		private boolean mContextLost;
		private boolean mPaused;
		private int mWidth;
		private int mHeight;      

	}

	private class EglHelper 
	{
		public EglHelper() 
		{

		}
    	
		/**
		 * Initialize EGL for a given configuration spec.
		 */
		public void start(int[] configSpec) 
		{
			timing.myDebug(timing.TAG, "EGL Start entered");
			// Get an EGL instance
			mEgl = (EGL10) EGLContext.getEGL();
			timing.myDebug(timing.TAG, "Got EGL Context");

			// Get the default display
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			 // We can now initialize EGL for that display
			int[] version = new int[2];
			mEgl.eglInitialize(mEglDisplay, version);
			timing.myDebug(timing.TAG, "EGL Init");

			EGLConfig[] configs = new EGLConfig[1];
			int[] num_config = new int[1];
			// Asks for a single matching config and uses the first one returned.
			mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, num_config);
			mEglConfig = configs[0];
			timing.myDebug(timing.TAG, "EGL Config Done");

			timing.myDebug(timing.TAG, "Context pre created");

			mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
					EGL10.EGL_NO_CONTEXT, null);
			timing.myDebug(timing.TAG, "Context created");

		}

		/**
		 * Create an egl surface for the current SurfaceHolder surface. If a surface
		 * already exists, destroy it before creating the new surface.
		 *
		 * @return a gl interface
		 */
		public GL createSurface(SurfaceHolder holder) 
		{
			if (mEglSurface != null) 
			{

				/*
				* Unbind and destroy the old EGL surface, if
				* there is one.
				*/
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			}

			// Create an EGL surface we can render into.
			mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig,
					holder, null);

			// Before we can issue GL commands, we need to make sure
			// the context is current and bound to a surface.

			if (mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface,
					mEglContext)) 
			{
				timing.myDebug(timing.TAG, "Made EGL Current");
			} 
			else 
			{
				timing.myDebug(timing.TAG, "Made EGL Current Failed");
			}

			GL gl = mEglContext.getGL();

			if (mGLWrapper != null) 
			{
				// The wrapper is reapplied each time a surface is created.
				gl = mGLWrapper.wrap(gl);
			}
			timing.myDebug(timing.TAG, "Exiting GL createSurface");

			return gl;
		}

		/**
		 * Display the current render surface.
		 * @return false if the context has been lost.
		 */
		public boolean swap(boolean surfaceOK)
		{
			if(surfaceOK)
			{
				mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			}

			/*
			 * Always check for EGL_CONTEXT_LOST, which means the context
			 * and all associated data were lost.
			 */
			return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;

		}

		/**
		 * Releases the surface, then the context, then the display. Each field is nulled, so a
		 * second call does nothing.
		 */
		public void finish() 
		{
			if (mEglSurface != null) 
			{
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				mEglSurface = null;
			}
			if (mEglContext != null) 
			{
				try 
				{
					mEgl.eglDestroyContext(mEglDisplay, mEglContext);
				} 
				catch (Exception e) 
				{
					e.printStackTrace(); 
				}
				mEglContext = null;		 
			}
			if (mEglDisplay != null) 
			{
				try 
				{
					mEgl.eglTerminate(mEglDisplay);
				} 
				catch (Exception e) 
				{
					e.printStackTrace(); 
				}
				mEglDisplay = null;		 
			}
		}
    	
		EGL10 mEgl;
		EGLDisplay mEglDisplay;
		EGLSurface mEglSurface;
		EGLConfig mEglConfig;
		EGLContext mEglContext;
	}
}
