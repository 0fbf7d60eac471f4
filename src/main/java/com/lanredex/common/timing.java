/*
 * Hosts a race-timing app as one Activity. A native library keeps the data model, the translations
 * and the preferences, and this class drives the screens and the platform services around it.
 * onCreate picks and stores the storage paths and sets up the license check. init then either
 * shows the terms screen or goes straight to agreeToTerms, which starts SetupThread to copy
 * bundled assets. waitForInit, waitForGL and the other wait methods poll on mHandler until their
 * condition holds, then build the OpenGL race view, the WebView info, setup and news pages, or a
 * video page. Shared state crosses threads through volatile fields and the static timingObject.
 * The current screen is mirrored to native code through setCScreen.
 */
package com.lanredex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLDebugHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.licensing.ExtLicenseValidator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.NullDeviceLimiter;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.StrictPolicy;
import com.flurry.android.FlurryAgent;
import com.lanredex.common.billing.BillingResponseHandler;
import com.lanredex.common.billing.BillingService;
import com.lanredex.motogp2011.basic.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL;

/**
 * Single activity for the whole app; it also listens to the orientation sensor so setDimAndOri can
 * re-measure the display. Other classes reach the live instance through the static
 * getTimingObject.
 */
public class timing extends Activity implements SensorEventListener{

	/**
	 * Compared in onCreate against getAvailableExternalMemorySize and
	 * getAvailableInternalMemorySize, which both return kilobytes, so the install needs 65536 KB
	 * (64 MB) free on the chosen storage.
	 */
	public static final long APPMEM_NEEDED=65536;
	protected static final String FlurryID="";

	/**
	 * Event name sent through FlurryAgent.onError when the license callback reports dontAllow.
	 */
	private static final String Flurry_LicenseError = "LicenseError"; 
	/**
	 * Set to the current instance at the start of onCreate and returned by getTimingObject; it
	 * stays null until the first onCreate runs.
	 */
	private static timing timingObject;
	
	/**
	 * Any value other than "MGP" or "F1" leaves TAG unchanged and matches none of the type
	 * branches (logo name, infobase start page, title handling).
	 */
	public String TimingType; 	// Set this on load: either MGP or F1
	
	/**
	 * The auto-update loop keeps running only while this field still refers to its own thread.
	 * Assigning a new thread or null ends the old loop after its current one-second sleep. It is
	 * volatile so the worker thread sees the UI thread's write.
	 */
	private volatile Thread infobaseAutoUpdateThread;	// Continually updates infobase while the info screen is active

	/**
	 * The ordinals are passed to the native layer by setCScreen, so reordering these constants
	 * changes the numbers it receives.
	 */
	public enum eScreenID
	{
		eScreenUnset,
		eEulaScreen,
		eSplashScreen,
		eAccountScreen,
		eCellSubScreen,
		eRaceScreen,
		eInfoScreen,
		eNewsScreen,
		eNewsArticleScreen,
		eSetupScreen,
		eProductStoreScreen,
		eNewsVideoScreen,
		eRaceVideoScreen,
		eNumScreens
	};
	/**
	 * getPassType indexes values() with the native getCAppPassType result, so that number must lie
	 * in 0..3. The JavaScript getAppPassType also returns the ordinal.
	 */
	public enum eAppPassType {
		PASSTYPE_UNDEFINED,
		SEASONPASS,
		STARTERPASS_INAPP,
		STARTERPASS_EXT
	};

	/**
	 * Written only by setCurrentScreen, which also applies the orientation lock and informs native
	 * code. A local in setupVideoArticle reuses the name but is a separate variable.
	 */
	private eScreenID eCurScreen=eScreenID.eScreenUnset;	// this is the screen we're showing

	/**
	 * Chosen on a run where the terms have not yet been accepted and saved in the "Paths"
	 * preferences. Later runs read it back in agreeToTerms. Assets are copied beneath it.
	 */
	public String appPath;
	private String cachePath;

	// Setup operations
	public volatile int copyProgress=0;
	/**
	 * Set when the terms have not yet been accepted, so agreeToTerms copies the assets even if the
	 * version marker file already exists.
	 */
	private boolean forceCopyFiles=false;

	// Display related params
	public int deviceWidth;
	public int deviceHeight;
	/**
	 * setDimAndOri writes only 0 (taller than wide) or 1 (wider than tall). isPortrait and
	 * isLandscape also accept 2 and 3.
	 */
	public int curOrientation=0;

	// object references
	private static TimingSurfaceView raceView;
	public int statusBarHeight=0;
	public int tabBarHeight=0;

	/**
	 * Becomes true when SetupThread finishes, or at once when the version marker exists. It gates
	 * waitForInit and the native event pump in mainThreadTimerHandler.
	 */
	public static boolean copyFilesDone=false;
	/**
	 * Taken from the package's debuggable flag. It turns on myDebug logging and the GL
	 * error-checking wrapper, and drops the leading dot from the storage directory name.
	 */
	public static boolean myDebugOn=false;

	public ProgressDialog progressDialog;
	public ProgressDialog infobaseDialog;
	public ProgressDialog setupDialog;
	public AlertDialog	  sessionCantJoinDialog;
	public ProgressDialog newsDialog;
	public ProgressDialog copyfilesDialog;
	public ProgressDialog resetCacheDialog;
	
	public LinearLayout progressView;
	public LinearLayout updateView;
	protected View myLoginView;
	protected View myMainView;
	private View myInfoView;
	private View mySplashView;
	private View myProgressView;
	private View myUpdateView;
	private RelativeLayout buttonBar;
	protected TimingRenderer renderer;

	/**
	 * assetCount and curAsset give the copy-progress fraction. copyFilesFailed stops the version
	 * marker from being written, so the next start copies again.
	 */
	private int assetCount=0;
	private int curAsset=0;	
	private boolean copyFilesFailed=false;
	/**
	 * Set only by waitForGL once the renderer reports it is drawing. onResume and
	 * startupContentUpdatedCallback wait on it.
	 */
	public volatile boolean setupComplete=false;
	/**
	 * While true, setupGLView adds the splash and update overlays and waitForGL registers the
	 * orientation sensor. waitForGL clears it after the first successful draw.
	 */
	private boolean mainFirstTime=true;
	public static String TAG;
	public dialogHandler mDialogHandler;
	public Handler mHandler;
	public LicenseChecker mChecker;
	public LicenseCheckerCallback mLicenseCheckerCallback;	

	FileOutputStream fOut = null;
	OutputStreamWriter osw = null;

	SensorManager sensorManager = null;
	private PowerManager.WakeLock wl;
	private boolean doWakeLock=true;
	/**
	 * Toggled by the infobase page through its JavaScript interface. onConfigurationChanged
	 * reloads the gallery while it is set. Every changeToScreen call clears it.
	 */
	private Boolean galleryOn=false;
	/**
	 * Uptime in milliseconds, from SystemClock.uptimeMillis. The auto-update thread schedules the
	 * next check 300000 ms after this value.
	 */
	private long lastInfobaseUpdateTime=0;	// time infobase was last updated
	private boolean bDoneInitialUpdateCheck=false;				// true if already checked for updates this session (so does only check when infobase opened once per session)
	/**
	 * Set by doUpdateInfobase and the auto-update thread, cleared by infobaseUpdateCompleted.
	 * While it is true, no new automatic check starts.
	 */
	private volatile boolean bPerformingUpdateCheck;				// true when update check is performing (used to detect when finished)

	/**
	 * Forwards touches on the GL race view to native code. Touches are ignored while the splash
	 * screen is current.
	 */
	private View.OnTouchListener mF1ViewTouchListener = new View.OnTouchListener() {
		float[] sPos1 = {0.0f, 0.0f};
		float[] sPos2 = {0.0f, 0.0f};

		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			if(getCurrentScreen() != eScreenID.eSplashScreen)
			{
				boolean bMultiTouchSupport = getCDeviceSupportsMultiTouch();
				if(bMultiTouchSupport)
				{
					// Masking strips the pointer index bits, so a second finger going down
					// (0x0105) reaches native code as plain ACTION_POINTER_DOWN (5).
					action &= MotionEvent.ACTION_MASK;
					// Only the first two pointers are forwarded; a third finger's coordinates are
					// dropped.
					if(Wrap2plus.getPointerCount(event) > 1)
					{
						myDebug(TAG, "Double touch - action:" + action + " " + Wrap2plus.getX(event, 0) + ","
								+ Wrap2plus.getY(event, 0) + " second:" + Wrap2plus.getX(event, 1) + ","
								+ Wrap2plus.getY(event, 1));
						float x1 = Wrap2plus.getX(event, 0);
						float x2 = Wrap2plus.getX(event, 1);
						float y1 = Wrap2plus.getY(event, 0);
						float y2 = Wrap2plus.getY(event, 1);
						doubleTouchScreen(x1, y1, x2, y2, action);
					}
					else
					{
						myDebug(TAG, "Single touch - action:" + action + " x:" + event.getX() + " y:" + event.getY());
						touchScreen(event.getX(), event.getY(), action);
					}
				}
				else
				{
					myDebug(TAG, "Single touch - action:" + action + " x:" + event.getX() + " y:" + event.getY());
					touchScreen(event.getX(), event.getY(), action);
				}
			}
			// Returning true for every event, including the ignored splash ones, keeps the view
			// receiving the rest of the gesture.
			return true;
		}
	};

	/**
	 * Starts an analytics session keyed by the "FLURRYID" intent extra; onStop ends it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getIntent().getExtras().getString("FLURRYID"));
	}

	/**
	 * Stopping is treated as leaving the app. It stops rendering and the GL thread, the sensor and
	 * the session, unregisters the billing observer for in-app starter passes, shuts down native
	 * code, then finishes and exits the process. Every return to the app therefore starts a fresh
	 * onCreate with static fields reset.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Wrapped because the renderer and the GL view do not exist yet if the activity stops
		// before setupGLView has run.
		try {
			renderer.stop();
			killGLScreen();
		} catch (Exception e) {}
		try {
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
		} catch (Exception e) {
			myDebug(TAG, "Sensormanager tried to exit without being initialised.");
		}
		if(doWakeLock)
		{
			wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
			try {
				wl.release();
			} catch (Exception e) {}
		}
		try {
			renderer.stop();
			killGLScreen();
		} catch (Exception e) {}
		FlurryAgent.onEndSession(this);
		eAppPassType ePassType = getPassType();
		if( ePassType == eAppPassType.STARTERPASS_INAPP )
		{
			BillingResponseHandler.unregister(mTimingPurchaseObserver);
		}
		// Native shutdown runs before the Java references are cleared and the process exits.
		endApp();
		renderer = null;
		raceView = null;
		finish();
		System.exit(0);
	}

	/**
	 * Stops rendering and waits for the GL thread to exit; onResume rebuilds the race or news
	 * screen. The wake lock is released so the screen may dim while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			renderer.stop();
			killGLScreen();
		} catch (Exception e) {}
		try {
			wl.release();
		} catch (Exception e) {}
	}

	/**
	 * Rebuilds only the GL-based screens. The race screen is rebuilt only once setupComplete is
	 * set, because before that the startup chain (waitForInit, waitForGL) is still building it.
	 * Other screens keep their views, and the wake lock is re-acquired.
	 */
	@Override
	public void onResume() {
		super.onResume();
		eScreenID eScreen = getCurrentScreen();
		switch(eScreen)
		{
		case eRaceScreen:
			try {
				if(setupComplete)
				{
					setupMainScreen();
					setupScreenHeights();
				}
			} catch (Exception e) {}
			break;
		case eNewsScreen:
			try {
				setupNewsScreen();
			} catch (Exception e) {}
			break;
		default:
			break;
		}
		try {
			wl.acquire();
		} catch (Exception e) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mChecker.onDestroy();
		try {
			System.exit(0);
		} catch (Exception e) {}
		eAppPassType ePassType = getPassType();
		if( ePassType == eAppPassType.STARTERPASS_INAPP )
		{
			mBillingService.unbind();
		}
	}

	/**
	 * Back is always consumed and super is never called, so back never closes the activity.
	 * Screens without a branch here (splash, terms, race, news, setup) ignore it. Menu and search
	 * are also consumed. Other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = true;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			{
				myDebug(TAG, "Back button pressed");
				eScreenID eCurrentScreen = getCurrentScreen();
				if(eCurrentScreen == eScreenID.eAccountScreen)
				{
					WebView webView = (WebView) findViewById(R.id.account_webview);
					if(webView != null && webView.canGoBack())
					{
						webView.goBack();
					}
				}
				else if(eCurrentScreen == eScreenID.eInfoScreen)
				{
					navInfobaseBack();
				}
				else if(eCurrentScreen == eScreenID.eNewsVideoScreen)
				{
					// The news screen is shown in portrait. The switch back runs 100 ms later on
					// the handler, after the orientation request has been issued.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							changeToScreen(eScreenID.eNewsScreen);
						}
					}, 100);
				}
				else if(eCurrentScreen == eScreenID.eRaceVideoScreen)
				{
					mHandler.post(new Runnable() {
						public void run() {
							changeToScreen(eScreenID.eRaceScreen);
						}
					});
				}
				else if(eCurrentScreen == eScreenID.eNewsArticleScreen)
				{
					try
					{
						WebView webView = (WebView) findViewById(R.id.infoView);
						if(webView != null)
						{
							// Steps the article's web history back only while the view is visible.
							// Once no history remains, the news list is rebuilt instead.
							if(webView.getVisibility() == View.VISIBLE)
							{
								webView.goBack();
							}
							if(!webView.canGoBack())
							{
								setCurrentScreen(eScreenID.eNewsScreen);
								setupNewsScreen();
							}
						}
					}
					catch(Exception e) {}
				}
				else if(eCurrentScreen == eScreenID.eProductStoreScreen)
				{
					timing t = getTimingObject();
					t.changeToScreen(eScreenID.eRaceScreen);
				}
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			myDebug(TAG, "Menu button pressed");
			break;
		case KeyEvent.KEYCODE_SEARCH:
			myDebug(TAG, "Search button pressed");
			break;
		default:
			bHandled = false;
			break;
		}
		return bHandled;
	}

	/**
	 * Asynchronous; the outcome arrives in MyLicenseCheckerCallback.
	 */
	private void doCheck() {
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	/**
	 * Directory name supplied by native code. It is appended to appPath to form the asset and
	 * cache root, and is also the top-level asset folder that gets copied.
	 */
	public String getTimingDir(){
		String sPathBase = getPathBase();
		return sPathBase;
	}
	
	/**
	 * Uppercases the last package segment, for example "com.example.app" gives "APP". That prefix
	 * names the "Settings" and "Paths" preference files. A package name without a dot gives "", so
	 * the files are named just "Settings" and "Paths".
	 */
	public String getTimingSetting(){
		String sPackageName = getPackageName();
		int iIndex = sPackageName.lastIndexOf(".");
		String sTitle = "";
		if(iIndex > -1)
		{
			sTitle = sPackageName.substring(iIndex+1).toUpperCase();
		}
		else
		{
			myDebug(TAG, "Got timing setting %s" + sTitle);
		}

		return sTitle;		
	}

	/**
	 * Joins native league, season and pass names, for example "A", "S", "P" gives "AtimingS_P".
	 * Non-debug builds prefix a dot, giving ".AtimingS_P", a hidden directory under storage roots.
	 */
	public String getTimingStem(){
		String sPath = getLeagueName()+"timing"+getSeasonName()+"_"+getPassTag();
		String sOut = "";
		if (myDebugOn)
		{
			sOut = sPath; 
		}
		else
		{
			sOut = "."+sPath;
		}
		return sOut;
	}

	// Looks up PackageManager.hasSystemFeature by reflection; the feature is
	// present when the call returns Boolean.TRUE
	public static boolean hasSystemFeature(Context context, String featureName) {
		// The method is looked up at run time. A missing method (NoSuchMethodException) or one
		// that throws gives false. An IllegalAccessException is printed and also leaves false.
		boolean bRetVal;
		bRetVal = false;

		PackageManager packageManager = context.getPackageManager();

		/* Check the available methods. */
		try {
			Method sysFeature=PackageManager.class.getMethod("hasSystemFeature",
	                new Class[]  {String.class});
	        if (sysFeature != null){
                try {	         
                	//Run the method
                	Object obj = sysFeature.invoke(packageManager, featureName);
                	if(Boolean.TRUE.equals(obj))
                	{
                		bRetVal = true;
                	}
                	else
                	{
                		bRetVal = false;
                	}
                } catch (InvocationTargetException e) {
                     bRetVal = false;
                } catch (IllegalAccessException ie) {
                     System.err.println("unexpected " + ie);
                }       	 
	        }
		} catch (NoSuchMethodException e) {
                bRetVal = false;
        }
 
        return bRetVal;
	}
	
	/**
	 * Returns the instance set by the most recent onCreate, or null before any.
	 */
	public static timing getTimingObject(){
		return timingObject;
	}

	/**
	 * Startup order matters. The handler must exist before init, because agreeToTerms and
	 * waitForInit post to it. The native libraries must be loaded before init calls native
	 * methods. The paths must be decided before init hands them to native code through
	 * setDataPaths.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timingObject=this;

		// TAG is static, so a type other than "MGP" or "F1" keeps whatever TAG already held.
		TimingType = getIntent().getExtras().getString("DEFAULTTEXT");
		if (TimingType.equals("MGP")) {
			TAG="MOTOGP";
		} else if (TimingType.equals("F1")) {
			TAG="F1";
		}
		myDebug(TAG, "Timing Type = "+TimingType);
		
		// remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		// Chains a logging handler in front of the existing default handler. The crash is printed,
		// then passed on so the process still ends as before.
		final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	        public void uncaughtException(Thread t, Throwable ex) {
	            System.out.println("Thread crashed, name: " + t.getName());
	            System.out.println("Exception was: " + ex.toString());
	            // then the system's handler ends the app
	            if (systemHandler != null)
	            	systemHandler.uncaughtException(t, ex);
	        }
     	});				

		try
		{
			// FULL_WAKE_LOCK keeps the screen on and bright. onPause releases it and onResume
			// re-acquires it.
			if(doWakeLock)
			{
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);  
				wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
				wl.acquire();
			}
		}
		catch(Exception e)
		{}

		mHandler=new Handler();

		// Two native libraries are tried in turn and a load failure is only logged. The native
		// methods declared at the end of the class need their implementation loaded, otherwise the
		// first call throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("f1commona");
		} catch (UnsatisfiedLinkError e) {
			myDebug(TAG, "Could not link in the f1commona lib");
		}

		try {
			System.loadLibrary("f1common");
		} catch (UnsatisfiedLinkError e) {
		}

		PackageInfo info = null;
		String sPackageName = getPackageName();
		
		try {
			info = getPackageManager().getPackageInfo(sPackageName, 0);
			int iFlags = info.applicationInfo.flags;
			// Set before most myDebug calls, so earlier log lines are shown only when a previous
			// instance in the same process had already set it.
			myDebugOn = (iFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			myDebug(TAG, "Package info set"); 

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			myDebug(TAG, "Package Info Not Found");
		}			

		// Builds the license-library checker with a strict policy, no device limit and a fresh
		// nonce, using the key from the "KEY" intent extra. The check itself starts in doCheck at
		// the end of onCreate.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		Policy policy = new StrictPolicy();
		ExtLicenseValidator validator = new ExtLicenseValidator(policy, new NullDeviceLimiter(), mLicenseCheckerCallback,
				LicenseChecker.generateNonce(), sPackageName, LicenseChecker.getVersionCode(this, sPackageName));
		mChecker = new LicenseChecker(this, policy, getIntent().getExtras().getString("KEY"), validator);

		// getRunFirstTime stays false until agreeToTerms stores the flag, so every launch before
		// the terms are accepted picks the paths again and forces an asset copy.
		if(!getRunFirstTime())
		{
			forceCopyFiles=true;
			myDebug(TAG, "Checking Install Paths");
            long extMemFree=getAvailableExternalMemorySize();
            myDebug(TAG, "Found "+extMemFree+" External Memory");
			long intMemFree=getAvailableInternalMemorySize();
            myDebug(TAG, "Found "+intMemFree+" Internal Memory");

			// External storage is preferred. getAvailableExternalMemorySize returns -1 when
			// nothing is mounted, so that case falls through to internal. Example: 50000 KB free
			// externally and 200000 KB internally selects internal storage.
			if(extMemFree>=APPMEM_NEEDED)
			{
				myDebug(TAG, "External Memory Found: Using External Cache");
				appPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getTimingStem();
				cachePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getTimingStem()+"/"+getTimingDir();
			}
			else
			{
			    if(intMemFree>=APPMEM_NEEDED)
				{
	                myDebug(TAG, "Internal Memory Found: Switching to Internal Cache");
	            	appPath=getFilesDir().getAbsolutePath()+"/"+getTimingStem();
	        		cachePath=getFilesDir().getAbsolutePath()+"/"+getTimingStem()+"/"+getTimingDir();
	            }
	            else
	            {
	                myDebug(TAG, "Oooff - not enough memory!");
	                String sMsg = getCTranslation("This device does not have enough available memory to install.");
					// Returning here skips init and the license check, so only the no-memory
					// dialog is shown.
					dialogHandler.showNewDialog("", sMsg, dialogHandler.eDialogType.eDIALOG_NOMEM);
	                return;
	            }
            }
			// Saved so later launches reuse the same location even if free space changes.
			storePaths();
		}
		else
		{
			myDebug(TAG, "Using Stored Paths");
			getStoredPaths();
		}
		String ver = info.versionName;
		setVersion(ver);

		// init either shows the terms screen or continues straight into agreeToTerms. The license
		// check starts after that.
		init();
		doCheck();
		
		myDebug(TAG, "App Path:"+appPath);
		myDebug(TAG, "Cache Path:"+cachePath);
	}


	/**
	 * curOrientation comes from comparing width and height. deviceWidth is always the shorter side
	 * and deviceHeight the longer, whatever the rotation. Example: an 800x480 display gives
	 * curOrientation 1, deviceWidth 480 and deviceHeight 800.
	 */
	public void setDimAndOri()
	{
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int iWidth=display.getWidth();  // deprecated
		int iHeight=display.getHeight();  // deprecated

		curOrientation = display.getOrientation();  // deprecated
		if(iWidth > iHeight){
			curOrientation = 1;
		}else{
			curOrientation = 0;
		}
		
        deviceWidth=iWidth<iHeight ? iWidth:iHeight;
        deviceHeight=iHeight>iWidth ? iHeight:iWidth;
	}

	/**
	 * Runs from the Agree button or directly from init once the terms were accepted earlier. It
	 * stores the flag, shows the splash, starts native libraries, reloads the paths, and starts
	 * the asset copy if needed. It then inflates the overlay views, begins polling in waitForInit,
	 * and starts the 500 ms timer.
	 */
	private void agreeToTerms()
	{
		//write out a prefs file so that we know to only show the agreement once
		setRunFirstTime();
		changeToScreen(eScreenID.eSplashScreen);
		initCLibs();
		myDebug(TAG, "Using Stored Paths");
		// On the first run onCreate has just stored these paths, so reading them back returns the
		// same values.
		getStoredPaths();

		PackageManager pm = getPackageManager();
		PackageInfo info = null;
		String sPackageName = getPackageName();
		try
		{
			info = pm.getPackageInfo(sPackageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			myDebug(TAG, "Package Info Not Found");
		}					
		String ver = info.versionName;

		// The version marker is named after versionName, for example "1.2" gives
		// appPath/Core1.2.ver. A new app version looks for a new file and so copies again.
		File verfile = new File(appPath+"/Core"+ver+".ver");
		if(!verfile.exists() || forceCopyFiles)
		{			
			SetupThread st = new SetupThread();
			Thread t = new Thread( st );
			t.setName("SetupThread");
			t.start();		
			String sMsg = getCTranslation("Performing initial startup operations...");
			// The copy runs on its own thread while the UI thread shows the progress dialog.
			// waitForInit feeds the dialog copyProgress.
			dialogHandler.showNewDialog("", sMsg, dialogHandler.eDialogType.eDIALOG_COPYFILES);
		}
		else
		{		
			copyFilesDone=true;
		}

        // Inflated once here and re-attached with addContentView by setupGLView, runInfobase and
        // runSetupPage on every screen build.
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		myMainView = inflater.inflate(R.layout.main, null);		
		
		myLoginView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.account, null);

		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mySplashView = inflater.inflate(R.layout.splash, null);

		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		myProgressView = inflater.inflate(R.layout.progress, null);	

		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		myUpdateView = inflater.inflate(R.layout.updates, null);
		
		// waitForInit only uses static dialogHandler calls, so it can run before mDialogHandler
		// exists. The instance is created just before the timer that uses it.
		waitForInit();

		mDialogHandler =new dialogHandler();		
		mainThreadTimerHandler();		
	}

	private void disagreeToTerms()
	{
		System.exit(0);
		finish();		
	}	

	/**
	 * Order: measure the display, pass the OS version and data paths to native code, record
	 * multitouch support and the device id, then show the terms or proceed.
	 */
	private void init()
	{
		setDimAndOri();
		
		setupComplete=false;
		
		setCOSVer(Build.VERSION.RELEASE);
		if(!setDataPaths( appPath, cachePath ))
			Log.v(TAG, "Failed to set Data and Cache Paths!");

		boolean bSupportsMultiTouch = hasSystemFeature(this, "android.hardware.touchscreen.multitouch");
		setCDeviceSupportsMultiTouch(bSupportsMultiTouch);
		
		String sUdid;
		// The ANDROID_ID value is null on an emulator. It is logged and still passed to native
		// code.
		sUdid = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		if(sUdid == null) 
		{
			myDebug(TAG, "Running in simulator");
		}
		setUDID(sUdid); 
		
		//find out if the user has ever run the app before
		if(!getRunFirstTime())
		{
			changeToScreen(eScreenID.eEulaScreen);
			Button agreeButton = (Button) findViewById(R.id.AgreeButton);
			agreeButton.setText("I Agree");
			Button disagreeButton = (Button) findViewById(R.id.DisagreeButton);
			disagreeButton.setText("Don't Agree");
			agreeButton.setOnClickListener(
					new View.OnClickListener() {
			            public void onClick(View v) {
							agreeToTerms();
			            }
			        });
			disagreeButton.setOnClickListener(
					new View.OnClickListener() {
			            public void onClick(View v) {
							disagreeToTerms();
			            }
			        });
			
		}
		else
		{
			agreeToTerms();
		}
	}

    /**
     * Reposts itself every 500 ms for the life of the process. The native event pump and the
     * dialog event handler run only once the asset copy has finished.
     */
    private void mainThreadTimerHandler()
    {
        mHandler.postDelayed(new Runnable() {
            public void run() {
        		if(copyFilesDone)
        		{
					mainThreadEventHandler();
					mDialogHandler.mainThreadDialogEventHandler();
        		}
				mainThreadTimerHandler();
            }
        },  500);
	}

	/**
	 * commit writes synchronously, so the flag is on disk before the splash and copy steps begin.
	 */
	private void setRunFirstTime()
	{
		SharedPreferences settings = getSharedPreferences(getTimingSetting()+"Settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("RunFirstTime", true);

		// Commit the edits!
		editor.commit();
	}

	/**
	 * Returns false when the preference is absent, meaning the terms have not been accepted yet.
	 */
	private boolean getRunFirstTime()
	{
		// Restore preferences
		SharedPreferences settings = getSharedPreferences(getTimingSetting()+"Settings", MODE_PRIVATE);
		return settings.getBoolean("RunFirstTime", false);
	}

	private void storePaths()
	{
		SharedPreferences settings = getSharedPreferences(getTimingSetting()+"Paths", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("AppPath", appPath);
		editor.putString("CachePath", cachePath);
		// Commit the edits!
		editor.commit();
	}

	/**
	 * Missing keys give "", which would leave both paths empty for native code and for asset
	 * copying.
	 */
	private void getStoredPaths()
	{
		// Restore preferences
		SharedPreferences settings = getSharedPreferences(getTimingSetting()+"Paths", MODE_PRIVATE);
		appPath=settings.getString("AppPath", "");
		cachePath=settings.getString("CachePath", "");
	}

	/**
	 * Free space in kilobytes on the data partition. Both factors are held in longs, so the
	 * product cannot overflow int. Example: 100000 blocks of 4096 bytes gives 409600000 / 1024 =
	 * 400000 KB.
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize();//deprecated
	    long availableBlocks = stat.getAvailableBlocks();
	    return availableBlocks*blockSize/1024;
	}
	
	public static boolean externalMemoryAvailable() {
	    return android.os.Environment.getExternalStorageState().equals(
	            android.os.Environment.MEDIA_MOUNTED);
	}


	/**
	 * Returns -1 when external storage is not mounted, so the size comparison in onCreate fails.
	 */
	public static long getAvailableExternalMemorySize() {
		long lSize=-1;
		if(externalMemoryAvailable())
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();//deprecated
		    long availableBlocks = stat.getAvailableBlocks();
		    lSize=availableBlocks*blockSize/1024;
		}
	    return lSize;
	}

	/**
	 * Does nothing when the info WebView is not in the current layout.
	 */
	public void reloadInfobasePage()
	{
		// reload the webview after an update
		WebView appView;	
		appView = (WebView)findViewById( R.id.infoView );
		if(appView != null)
		{
			appView.reload();
		}		
	}
	
	private void setStartupUpdateProgress( int iProgress )
	{
		TextView updateText = (TextView)findViewById(R.id.UpdateTextView01);
		if(updateText != null)
			updateText.setText(getCTranslation("Updating info...")+iProgress+"%");
    }

	/**
	 * Shows a startup update percentage on the update overlay, for example 42 gives the translated
	 * "Updating info..." followed by "42%".
	 */
	public void startupContentUpdateProgressCallback( int iProgress )
	{
		setStartupUpdateProgress( iProgress );
	}
	
	/**
	 * If the GL view has not drawn yet, this retries every second until setupComplete, then calls
	 * startApp once.
	 */
	public void startupContentUpdatedCallback()
	{
		if(setupComplete)
			startApp();
		else
			mHandler.postDelayed(new Runnable() {
				public void run() {
					startupContentUpdatedCallback();
				}
			},  1000);
	}
	
	/**
	 * On success the page reloads only when there were changes. On failure the progress text turns
	 * red, and says "Update check failed" if nothing was pulled or "Update failed" otherwise. The
	 * dialog is dismissed after 2000 ms, or 3000 ms on failure. Recording the finish time and
	 * clearing the flag lets the auto-update thread schedule the next check 300000 ms later.
	 */
	public void infobaseUpdateCompleted( int iSuccess, int iTotalChanges, int iChangesPulled )
	{
		int iDismissDelay = 2000;	// if there was an error or success delay hiding dialog so user can read it
		
		if( iSuccess == 1 )
		{
			// reload the page only if something changed
			if( iTotalChanges != 0 )
				reloadInfobasePage();
		}
		else
		{
			// update failed
			TextView progressText = (TextView)findViewById(R.id.ProgressTextView01);
			// Opaque red with a little blue: alpha 255, red 255, green 0, blue 51.
			progressText.setTextColor(Color.argb(255, 255, 0, 51));
			if( iChangesPulled == 0 )
				progressText.setText(getCTranslation("Update check failed"));
			else
				progressText.setText(getCTranslation("Update failed"));
			
			iDismissDelay = 3000;
		}
		
		mHandler.postDelayed(new Runnable() {
			public void run() {
				dialogHandler.processDialogMsg( dialogHandler.eDialogType.eDIALOG_INFOBASE_UPDATING.ordinal(), dialogHandler.eDialogMsgType.eDIALOG_MSG_DISMISS.ordinal(), "", 0.0f );
			}
		},  iDismissDelay);

		lastInfobaseUpdateTime = SystemClock.uptimeMillis();
		bPerformingUpdateCheck = false;
	}	
	
	/**
	 * An argument of 0 is the startup path: the update overlay is shown and a type 0 update
	 * starts. Any other value comes from the infobase: a visible type 1 update runs only if native
	 * code reports no earlier check. An auto-update thread is started either way.
	 */
	public void doUpdateInfobase( int iEverything )
	{
    	// Native callback parameters are set before any UpdateInfoBase call, so completion can
    	// reach the methods above.
    	setCInfobaseUpdateJavaCallbackParams();
		bPerformingUpdateCheck = true;
				
		if( iEverything == 0 )
		{
			// app startup, interface says updating info...
			updateView.setVisibility(View.VISIBLE);
			UpdateInfoBase(0);
		}
		else
		{
			boolean bCheckedForUpdates = getCHaveCheckedForInfoUpdates();
			if( !bCheckedForUpdates )
			{
				// from infobase, show progress dialog
				TextView progressText = (TextView)findViewById(R.id.ProgressTextView01);
				progressText.setTextColor(Color.argb(255, 255, 255, 255));
				progressText.setText(getCTranslation("Updating info..."));
				progressView.setVisibility(View.VISIBLE);
				UpdateInfoBase(1);
			}

			// Storing the new thread in the field makes any earlier auto-update thread's loop
			// condition false, so only the newest keeps polling.
			InfobaseAutoUpdateThread it = new InfobaseAutoUpdateThread();
			infobaseAutoUpdateThread = new Thread( it );
			infobaseAutoUpdateThread.setName( "InfobaseAutoUpdateThread" );
			infobaseAutoUpdateThread.start();			
		}		
	}
	
	/**
	 * True only when an active network of a valid type is available and connected or connecting.
	 * No active network gives false.
	 */
	private boolean checkReachability()
	{					
		boolean bConnected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info != null)
		{
			int iType = info.getType();
			if (ConnectivityManager.isNetworkTypeValid(iType) && info.isAvailable() && info.isConnectedOrConnecting())
			{
				bConnected = true;
			}
		}
		return bConnected; 	
	}	
	
	public timingPurchaseObserver mTimingPurchaseObserver;
	public BillingService mBillingService;
	/**
	 * Runs only for the in-app starter pass. The observer is registered with the response handler
	 * before support is checked, so it is in place whatever the outcome. If billing is not
	 * supported, a connection dialog is shown. Otherwise owned items are queried.
	 */
	private void setupBillingService() {

		mTimingPurchaseObserver = new timingPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		// Market checkout service.
		BillingResponseHandler.register(mTimingPurchaseObserver);
		
		boolean bCanConnectToBillingService = mBillingService.checkBillingSupported();
		if(!bCanConnectToBillingService)
		{
			// This can fail if the user hasn't set Market up, or doesn't have a connection
			String sTitle = getCTranslation("Can't connect to the Market");
			String sMsg = getCTranslation("The App failed to connect to the Market, please check your connection and try again.");
			dialogHandler.showNewDialog(sTitle, sMsg, dialogHandler.eDialogType.eDIALOG_FAILED_TO_CONNECT_TO_MARKET);
		}
		else{
			// we can now query for products owned
			if(mTimingPurchaseObserver != null)
			{
				mTimingPurchaseObserver.initialiseOwnedItems();
			}
		}
	}
	
    /**
     * Polls every second, updating the copy dialog with copyProgress. When the copy is done it
     * starts the reachability thread, sets up billing for in-app passes, initialises the native
     * data model, and builds the race screen. The data model is initialised before the GL screen
     * that draws from it.
     */
    public void waitForInit()
    {
    	dialogHandler.setDialogProgress(copyfilesDialog, copyProgress);

    	if(copyFilesDone)
    	{
			ReachabilityThread reachThread = new ReachabilityThread();
			Thread reachabilityThread = new Thread( reachThread );
			reachabilityThread.setName("ReachabilityThread");
			reachabilityThread.start();			
			
			eAppPassType ePassType = getPassType();

			if( ePassType == eAppPassType.STARTERPASS_INAPP )
			{
				setupBillingService();				
			}
	
			initCDataModel();
			
			myDebug(TAG, "Setup Main Screen");
			setupMainScreen();
            try {
            	dialogHandler.dismissDialog( copyfilesDialog, dialogHandler.eDialogType.eDIALOG_COPYFILES );
            } catch(Exception e){}
    	}
    	else
    	{
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
					myDebug(TAG, "Waiting for copy files to complete...");
					waitForInit();
    			}
    		},  1000);
    	}
    }

    /**
     * Starts the renderer on every try and retries each second until it reports drawing. Then
     * setupComplete is set, and the orientation listener is registered, on the first success only.
     */
    private void waitForGL()
    {
    	raceView.mGLThread.onWindowFocusChanged(true);
    	renderer.start();

		if(renderer.isDrawing())
    	{
    		setupComplete=true;
			if(mainFirstTime)
			{
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			    sensorManager.registerListener(this, 
			    		sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
			        	SensorManager.SENSOR_DELAY_GAME);
				mainFirstTime=false;
			}
		}	    		
		else
		{
		    mHandler.postDelayed(new Runnable() {
				public void run() {
					myDebug(TAG, "Waiting for GL");
					waitForGL();
				}
			},  1000);
		}
	}	

    /**
     * Marks the race screen as current without rebuilding it, since it is already on screen.
     * In-app starter-pass users who are eligible and can authenticate quietly then have their
     * subscription status set.
     */
    private void startApp()
    {
		dismissSplash();
		
    	setCurrentScreen(eScreenID.eRaceScreen);

		accountManager account = new accountManager();
		account.getUserNeedsToLogin();

		// add a check here for the Starter pass
		eAppPassType ePassType = getPassType();
		if( (ePassType == eAppPassType.STARTERPASS_INAPP) && isUserEligableForSubscription() && canAuthenticateQuietly() )
			setUserSubscriptionStatus();
    }
    
    /**
     * Same polling as waitForGL, but it registers the orientation listener on every success.
     * sensorManager must already exist, which means waitForGL has succeeded once before.
     */
    private void waitForGLNews()
    {
    	raceView.mGLThread.onWindowFocusChanged(true);
    	renderer.start();

		if(renderer.isDrawing())
    	{
		    setDimAndOri();
			
			progressView=(LinearLayout) findViewById(R.id.ProgressBack);
			progressView.setVisibility(View.INVISIBLE);
			sensorManager.registerListener(this, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
		    		SensorManager.SENSOR_DELAY_GAME);
			setupScreenHeights();
		}	    		
		else
		{
		    mHandler.postDelayed(new Runnable() {
				public void run() {
					myDebug(TAG, "Waiting for GL news");
					waitForGLNews();
				}
			},  1000);
		}
	}

    /**
     * Any orientation reading just re-measures the display. The work is synchronised on the
     * activity.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        synchronized (this)
        {

            switch (event.sensor.getType()) {
                case Sensor.TYPE_ORIENTATION:
                    setDimAndOri();
                    break;
           }
        }
     }

    /**
     * Blocks the caller until the current GL thread has exited.
     */
    public void killGLScreen()
    {
    	raceView.mGLThread.requestExitAndWait();
    }
	
	/**
	 * Builds a fresh GL view and renderer each call, then stacks overlays. Each addContentView
	 * lands above the previous one, so the order is GL view, main menu layout, progress overlay,
	 * then (first time only) splash and update overlays. findViewById for ProgressBack only works
	 * after the progress view is added.
	 */
	private void setupGLView()
	{	

		raceView = new TimingSurfaceView(this);
		renderer = new TimingRenderer(this, raceView);

	    // Debug builds wrap GL so that GLDebugHelper checks for a GL error after each call.
	    if (myDebugOn) {
	        raceView.setGLWrapper(new TimingSurfaceView.GLWrapper() {
	            public GL wrap(GL gl) {
	                return GLDebugHelper.wrap(gl, GLDebugHelper.CONFIG_CHECK_GL_ERROR, null);
	            }
	        });
	    }

		raceView.setRenderer(renderer);
		raceView.requestFocus();
		renderer.restart();
				
		raceView.setOnTouchListener(mF1ViewTouchListener);

		setContentView(raceView);

		addContentView(myMainView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));						
		addContentView(myProgressView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		progressView=(LinearLayout) findViewById(R.id.ProgressBack);
		progressView.setVisibility(View.INVISIBLE);
		
		setupMenu();
		if(mainFirstTime)
		{
			addContentView(mySplashView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			addContentView(myUpdateView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			updateView=(LinearLayout) findViewById(R.id.UpdateBack);
			
			// The regional splash is loaded from the native image path, for example tag "uk" gives
			// "default-uk-splash.png". If decoding fails, decodeFile returns null and the image is
			// cleared.
			String sBrandTag = getBrandTagForRegion();
			if(sBrandTag != null)
			{
				ImageView splashScreenView = (ImageView)findViewById(R.id.splashscreen);
				if(splashScreenView != null)
				{
					String sFilename = "default-"+sBrandTag+"-splash.png";
					String sFilePath = getCImagePath(sFilename, "Branding");
					Bitmap image = BitmapFactory.decodeFile(sFilePath);
					splashScreenView.setImageBitmap(image);
				}
			}			
			
			TextView updateText = (TextView)findViewById(R.id.UpdateTextView01);
			updateText.setText(getCTranslation("Connecting..."));
		}
	}

	/**
	 * TimingRenderer.appentry picks start over restart, then waitForGL polls until drawing begins.
	 */
	private void setupMainScreen()
	{
		setupGLView();
		if(TimingRenderer.appentry)
			renderer.start();
		else
			renderer.restart();
	    waitForGL();
	}

	private void setupNewsScreen() {
		setupGLView();
		waitForGLNews();
	}

	private void setupInfobase()
	{
		waitForInfobase();
	}
	/**
	 * Waits in 100 ms steps until the GL thread has exited before replacing the content with the
	 * web layout.
	 */
	private void waitForInfobase()
	{
		if(raceView.mGLThread.isAlive())
		{
		    mHandler.postDelayed(new Runnable() {
				public void run() {
					waitForInfobase();
				}
			},  100);
		}
		else
		{
			runInfobase( );
		}
	}

	/**
	 * The file name depends on the type, for example F1 with tag "uk" gives "f1-uk-logo.png".
	 * Other types keep "" as the name. The bar's default background is replaced only when a bitmap
	 * actually decodes.
	 */
	private void addBrandLogoToBar()
	{
		String sBrandTag = getBrandTagForRegion();
		if(sBrandTag != null)
		{
			ImageView logoImageView = (ImageView)findViewById(R.id.LogoImage);
			if(logoImageView != null)
			{
				String sFilename = "";
				if (TimingType.equals("F1")) {
					sFilename = "f1-"+sBrandTag+"-logo.png";
				} else if (TimingType.equals("MGP")) {
					sFilename = "motogp-"+sBrandTag+"-logo.png";
				}

				String sFilePath = getCImagePath(sFilename, "Branding");
				Bitmap logo = BitmapFactory.decodeFile(sFilePath);
				if(logo != null)
				{
					logoImageView.setBackgroundDrawable(null);
					logoImageView.setImageBitmap(logo);
				}
			}
		}
	}
	
	/**
	 * Stacks the infobase layout, the main overlay, the logo and the progress overlay. The loading
	 * dialog and browser setup are posted so they run after this method returns.
	 */
	private void runInfobase( )
	{
		setContentView(R.layout.infobase);
		addContentView(myMainView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));						
		addBrandLogoToBar();

		addContentView(myProgressView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		progressView=(LinearLayout) findViewById(R.id.ProgressBack);
		progressView.setVisibility(View.INVISIBLE);

		mHandler.post(new Runnable() {
			public void run() {
				String sMsg = getCTranslation("Loading...");
				dialogHandler.showNewDialog("", sMsg, dialogHandler.eDialogType.eDIALOG_INFOBASE_LOADING);
				setupBrowserForInfoBase();										
			}
		});
	}

	private void setupSetupPage()
	{
		waitForSetup();
	}
	private void waitForSetup()
	{
		if(raceView.mGLThread.isAlive())
		{
		    mHandler.postDelayed(new Runnable() {
				public void run() {
					waitForSetup();
				}
			},  100);
		}
		else
		{
			runSetupPage( );		
		}
	}

	/**
	 * Reuses the infobase layout but hides its info button and titles it "Setup". The page itself
	 * loads in setupBrowserForSetup.
	 */
	private void runSetupPage( )
	{
		setContentView(R.layout.infobase);
		addContentView(myMainView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));						
		addBrandLogoToBar();
		
		addContentView(myProgressView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		progressView=(LinearLayout) findViewById(R.id.ProgressBack);
		progressView.setVisibility(View.INVISIBLE);

		Button infoButton = (Button)findViewById(R.id.InfoButton);
		infoButton.setVisibility(View.INVISIBLE);

		TextView titleText = (TextView)findViewById(R.id.TitleText);
		titleText.setText(getCTranslation("Setup"));
		
		mHandler.post(new Runnable() {
			public void run() {
				String sMsg = getCTranslation("Loading...");
				dialogHandler.showNewDialog("", sMsg, dialogHandler.eDialogType.eDIALOG_SETUP_LOADING);
				setupBrowserForSetup();										
			}
		});
	}

	public void dismissSplash()
	{
		// Exceptions are swallowed, which covers layouts where the splash or update views are
		// absent.
		try
		{
			View Splash = (LinearLayout) findViewById(R.id.SplashLayout);
			if(Splash.getVisibility()!= View.INVISIBLE)
				Splash.setVisibility(View.INVISIBLE);
			updateView.setVisibility(View.INVISIBLE);
		}
		catch(Exception e){}
	}

    /**
     * Request a fixed orientation; -1 uses the current configuration orientation
     * @param aOrientationToLockTo
     */
    public void lockAutoOrientation(int aOrientationToLockTo) 
    { 
    	// -1 means "keep the current orientation". Configuration and ActivityInfo number the
    	// orientations differently: Configuration landscape (2) maps to
    	// SCREEN_ORIENTATION_LANDSCAPE (0), while Configuration portrait (1) already equals
    	// SCREEN_ORIENTATION_PORTRAIT (1) and passes through.
    	int orientationToLockTo = aOrientationToLockTo;
    	if(orientationToLockTo == -1) {
        	orientationToLockTo = this.getResources().getConfiguration().orientation; 
        	if(orientationToLockTo == Configuration.ORIENTATION_LANDSCAPE)
        		orientationToLockTo = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    	}

    	setRequestedOrientation(orientationToLockTo);
    } 
    
    /**
     * Allow the screen to rotate freely
     */
    public void unlockAutoOrientation() 
    { 
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * On the splash and news-video screens the change is ignored. Elsewhere the display is
     * re-measured, the button bar is shown or hidden, and an open gallery page is reloaded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
		eScreenID eCurrentScreen = getCurrentScreen();
		switch(eCurrentScreen){
		case eSplashScreen:	
		case eNewsVideoScreen:	//ignore these
			break;
		default:
			{
				setDimAndOri();
				setMenuVisibility();
				if(galleryOn)
				{
					resetGallery();
				}
			}
		}
    }
    
    /**
     * Requests the GL thread to exit and rechecks every 100 ms. The news screen is built only once
     * the old thread is dead.
     */
    private void waitForNewsScreen()
    {
		if(raceView.mGLThread.isAlive())
		{
			killGLScreen();
			myDebug(TAG, "Waiting for GL to die before init of News Screen");
		    mHandler.postDelayed(new Runnable() {
				public void run() {
					waitForNewsScreen();
				}
			},  100);
		}
		else
		{
			setupNewsScreen();
			setupScreenHeights();
		}
    }
    
    /**
     * Same as waitForNewsScreen, but it rebuilds the race screen and then measures the bar
     * heights.
     */
    private void waitForMainScreen()
    {
		if(raceView.mGLThread.isAlive())
		{
			killGLScreen();
			myDebug(TAG, "Waiting for GL to die before init of Main Screen");		    
		    mHandler.postDelayed(new Runnable() {
				public void run() {
					waitForMainScreen();
				}
			},  100);
		}
		else
		{
			setupMainScreen();
			setupScreenHeights();
		}
    }   
    
    /**
     * Does nothing if the target is already current. Otherwise it cleans up the old screen and
     * builds the new one. Info and setup screens refuse to leave while their loading dialog is
     * showing. galleryOn is cleared in every case. Building is mostly asynchronous through the
     * waitFor* methods, while the current screen is recorded at once.
     */
    protected void changeToScreen( eScreenID eNew )
    {     	
		galleryOn=false;

		eScreenID eCurrent = getCurrentScreen();
		if( eCurrent != eNew )
		{
			// no clean up is done unless we're really changing
			// clean up anything from the existing screen...
			switch(eCurrent)
			{
			case eAccountScreen:
				{
					// destroy account browser
					mHandler.post(new Runnable() {
						public void run() {
							killBrowser( R.id.account_webview );
						}
					});	
				}
				break;
			case eRaceScreen:
				{
					renderer.stop();
				}
				break;
			case eInfoScreen:
				{
					if(!infobaseDialog.isShowing())
					{
						// kill off the browser
						mHandler.post(new Runnable() {
							public void run() {
								killBrowser( R.id.infoView );
							}
						});
					
						// Clearing the field ends the auto-update thread's loop when the infobase
						// is left.
						infobaseAutoUpdateThread = null;
						
					}
					else
					{
						// the loading dialog is up, stay on this screen
						return;
					}
				}
				break;
			case eNewsScreen:
				renderer.stop();
				break;
			case eSetupScreen:
				{
					if(!setupDialog.isShowing())
					{
						// destroy the setup page browser
						mHandler.post(new Runnable() {
							public void run() {
								killBrowser( R.id.infoView );
							}
						});	
						
						// Leaving setup tells native code to reset its session status.
						resetSessionStatus();
					}
					else
					{
						// the loading dialog is up, stay on this screen
						return;
					}
				}
				break; 
			default:
				break;
			}

			// now the clean up has been done we can set the new screen
			setContentView(R.layout.blank);
			switch(eNew)
			{
			case eEulaScreen:
				{
					setContentView(R.layout.eula);
				}
				break;
			case eSplashScreen:
				{
					setContentView(R.layout.splash);
				}
				break;
				
			case eRaceScreen:
				{
					waitForMainScreen();
				}
				break;
			case eInfoScreen:
				{
					waitForInfobase();
				}
				break;
			case eNewsScreen:
				{
					waitForNewsScreen();
				}
				break;
			case eSetupScreen:
				{
					waitForSetup();
				}
				break;
			case eProductStoreScreen:
				{
					// mTimingPurchaseObserver is only created by setupBillingService, which runs
					// just for the in-app starter pass.
					mTimingPurchaseObserver.openProductStorePage();			
				}
				break;				
			default:
				break;
			}
			// Logged as a page view only when the screen really changes.
			FlurryAgent.onPageView();
			setCurrentScreen( eNew );
		}
    }
    
    /**
     * True for 0 or 2; setDimAndOri itself writes only 0 or 1.
     */
    private boolean isPortrait(){
    	if(curOrientation == 0 || curOrientation == 2){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    private boolean isLandscape(){
    	if(curOrientation == 1 || curOrientation == 3){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * The bar is shown in portrait and hidden in landscape. Exceptions are swallowed.
     */
    public void setMenuVisibility()
    {
		try
		{
	        buttonBar = (RelativeLayout) findViewById(R.id.buttonBar);
			if (buttonBar != null)
			{
				// set visibility for button bar depending on orientation
				if( isPortrait() )
					buttonBar.setVisibility(View.VISIBLE);
				else if( isLandscape() )
					buttonBar.setVisibility(View.INVISIBLE);
			}
		}
		catch(Exception e){}
    }
    
    /**
     * Labels four menu buttons with translated text. Each button switches screens only if it is
     * not already on that screen.
     */
    public void setupMenu()
    {
		setMenuVisibility();
		
		// adding the on click listeneres etc each time is not the best option!
        Button raceButton = (Button) findViewById(R.id.menu_race);
		raceButton.setText(getCTranslation("Race"));
		raceButton.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		    			eScreenID eFromScreen = getCurrentScreen();
		    			if(eFromScreen != eScreenID.eRaceScreen)	// not want to switch to screen we're on!
		    				changeToScreen( eScreenID.eRaceScreen );
		            }
		        });

        Button infoButton = (Button) findViewById(R.id.menu_info);
		infoButton.setText(getCTranslation("Info"));
		infoButton.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		    			eScreenID eFromScreen = getCurrentScreen();
		    			if(eFromScreen != eScreenID.eInfoScreen)	// not want to switch to screen we're on!
		    				changeToScreen( eScreenID.eInfoScreen );
		            }
		        });

        Button newsButton = (Button) findViewById(R.id.menu_news);
		newsButton.setText(getCTranslation("News"));
		newsButton.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		            	eScreenID eFromScreen = getCurrentScreen();
		    			if(eFromScreen != eScreenID.eNewsScreen)	// not want to switch to screen we're on!
		    				changeToScreen( eScreenID.eNewsScreen );		            
		            }
		        });

        Button setupButton = (Button) findViewById(R.id.menu_settings);
		setupButton.setText(getCTranslation("Setup"));
		setupButton.setOnClickListener(
				new View.OnClickListener() {
		            public void onClick(View v) {
		            	eScreenID eFromScreen = getCurrentScreen();
				        if(eFromScreen != eScreenID.eSetupScreen) // not want to switch to the screen we're on!
				        	changeToScreen( eScreenID.eSetupScreen );
		            }
		        });        
    }

	/**
	 * The orientation rule per screen: the splash locks to portrait, and race and news video
	 * unlock. Account, info, news, article, setup and store lock to the current orientation. Any
	 * other screen keeps the previous request. Native code is then told the new ordinal.
	 */
	protected void setCurrentScreen( eScreenID eScreen )
	{
		eCurScreen=eScreen;
		
		// screen specific locks
		switch(eCurScreen)
		{
			case eSplashScreen:
			{
				// Lock the screen in portrait
				this.lockAutoOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
			}
			break;
			case eAccountScreen:
			{
				// Lock to the current orientation
				this.lockAutoOrientation(-1);
				
			}
			break;
			case eRaceScreen:
			{
				// Unlock the screen from previous request
				this.unlockAutoOrientation();
			}				
			break;
			case eInfoScreen:
			{
				// Lock to the current orientation
				this.lockAutoOrientation(-1);
				
			}
			break;
			case eNewsScreen:
			{
				// Lock to the current orientation
				this.lockAutoOrientation(-1);					
			}
			break;
			case eNewsArticleScreen:
				{
					// Lock to the current orientation
					this.lockAutoOrientation(-1);					
				}
				break;
			case eSetupScreen:
				{
					// Lock to the current orientation
					this.lockAutoOrientation(-1);					
				}
				break;
			case eProductStoreScreen:
			{
				// Lock to the current orientation
				this.lockAutoOrientation(-1);					
			}
			break;
			case eNewsVideoScreen:
			{
				// Unlock the screen from previous request
				this.unlockAutoOrientation();
				
			}
			break;
			default:
				break;
		}
		
		// do the C++ set screen
		setCScreen( eScreen.ordinal() );
	}

	public eScreenID getCurrentScreen()
	{
		return eCurScreen;
	}

	/**
	 * Replaces the content with a video player. The screen becomes news video or race video
	 * according to where it was opened from. On error it returns there and shows a message.
	 * Returning true from the error listener marks the error as handled, so the player's own error
	 * handling does not run.
	 */
	public void setupVideoArticle(String sUrl)
	{
		setDimAndOri();
		setContentView(R.layout.video);

		eScreenID eCurScreen = getCurrentScreen();
		if(eCurScreen == eScreenID.eNewsScreen)
			setCurrentScreen(eScreenID.eNewsVideoScreen);
		else if(eCurScreen == eScreenID.eRaceScreen)
			setCurrentScreen(eScreenID.eRaceVideoScreen);

		VideoView mVideoView = (VideoView)findViewById(R.id.VideoView);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(mVideoView);
		mVideoView.setMediaController(mediaController);
		mVideoView.setVideoURI(Uri.parse(sUrl));
		mVideoView.start();

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaplayer) {
				Log.v(TAG, "Video finished loading");
				timing t = getTimingObject();
				dialogHandler.dismissDialog( t.newsDialog, dialogHandler.eDialogType.eDIALOG_VIDEO_ARTICLE_LOADING );
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.v(TAG, "Video failed to load!");
				timing t = getTimingObject();
				dialogHandler.dismissDialog( t.newsDialog, dialogHandler.eDialogType.eDIALOG_VIDEO_ARTICLE_LOADING );

				eScreenID eCurScreen = getCurrentScreen();
				if(eCurScreen == eScreenID.eNewsVideoScreen)
					changeToScreen( eScreenID.eNewsScreen );
				else if(eCurScreen == eScreenID.eRaceVideoScreen)
					changeToScreen( eScreenID.eRaceScreen );

				dialogHandler.showNewDialog("Cannot play video", "Sorry, this video cannot be played.", dialogHandler.eDialogType.eDIALOG_GENERIC);
				return true;
			}
		});
	}

	/**
	 * Native code maps the URL to a local path, and the page loads in the infobase layout with a
	 * Back button to the news list. The loading dialog tracks progress and is dismissed at 100.
	 */
	public void setupNewsArticle(String url)
	{
		String newsArticlePath = getNewsArticlePath(url);
		setContentView(R.layout.infobase);
		setCurrentScreen(eScreenID.eNewsArticleScreen);

		WebView webView = (WebView)findViewById(R.id.infoView);
		try
		{
			TextView titleText = (TextView)findViewById(R.id.TitleText);
			titleText.setText(getCTranslation("News"));

			Button infoButton = (Button)findViewById(R.id.InfoButton);
			infoButton.setVisibility(View.VISIBLE);
			infoButton.setText(getCTranslation("Back"));
			infoButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							changeToScreen( eScreenID.eNewsScreen );
						}
					});
		}
		catch(Exception e) {}

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(newsArticlePath);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				Log.v(TAG, "News Progress changed");
				dialogHandler.setDialogProgress( newsDialog, newProgress);
				if(newProgress==100)	// finished
				{
					dialogHandler.dismissDialog( newsDialog, dialogHandler.eDialogType.eDIALOG_NEWS_ARTICLE_LOADING );
				}
			}
		});
	}
	
    /**
     * Worker that copies the whole asset tree under getTimingDir into appPath, forcing overwrites.
     * The version marker is written only when no file failed. copyFilesDone is set even after a
     * failure, so startup continues with whatever was copied.
     */
    private class SetupThread implements Runnable {
        public void run() {

			PackageManager pm = getPackageManager();
			PackageInfo info = null;
			String sPackageName = getPackageName(); 
			try
			{
				info = pm.getPackageInfo(sPackageName, 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				myDebug(TAG, "Package Info Not Found");
			}					
			String ver = info.versionName;

			File verfile = new File(appPath+"/Core"+ver+".ver");
        	boolean force=true;
        	{
                try {
                	dialogHandler.setDialogProgress(copyfilesDialog, 1);
                } catch(Exception e){}

	 			myDebug(TAG, "!!! Copying assets started !!!");
				// Counting first gives copyAssets its denominator. Example: 200 assets with 50
				// copied reports 50*100/200 = 25 percent.
				countAssets("", getTimingDir());
				copyAssets("", getTimingDir(), force);

	            // a failed copy writes no version file, so the next start copies again
	            if(!copyFilesFailed) {
		            try {
		            	Writer wr = new BufferedWriter(new FileWriter(verfile));
		            	wr.write("Verfile");
		            	wr.close();
		    		} catch(IOException e){
		    			myDebug(TAG,"Bad");
		    		}
	            }
	 			myDebug(TAG, "!!! Copying assets completed !!!");
        	}
        	copyFilesDone=true;
        }
    }

    /**
     * Runs for the rest of the process. A native status of 0 asks Java for a fresh check, which is
     * answered with 1 (reachable) or -1 (not). Any other status sleeps 100 ms. After answering,
     * the loop re-reads at once without sleeping.
     */
    private class ReachabilityThread implements Runnable {
    	public void run() {
 			boolean bAlive=true;
 			int iStatus=-2;			// -1 = no connectivity, 1 = connectivity exists
    		while(bAlive)
    		{
    			iStatus = getCReachabilityStatus();
    			if(iStatus == 0)
    			{
            		// C says check new status
    				boolean bReachable = checkReachability();
    				if( bReachable )
    					iStatus = 1;
    				else
    					iStatus = -1;
    				setCReachabilityStatus( iStatus );
    			}
        		else
        		{
        	        try { 
        	             Thread.sleep(100);
        	        } catch(InterruptedException e) { 
        	            e.printStackTrace(); 
        	       } 
        	   }
    		}    		
    	} 
    }
    
	/**
	 * Turns spaces into underscores, for example "Go Back" becomes "Go_Back", before comparing the
	 * button label.
	 */
	private String convertSpaces(String s)
	{
	    return s.replace(" ", "_");
	}	
    /**
     * Deletes the cache folder under appPath and, only if that worked, recounts and recopies the
     * cache assets, which updates copyProgress. It then asks native code to clear its store and
     * dismisses the clearing dialog. The initial file count is discarded when the delete succeeds.
     */
    private class ClearCacheThread implements Runnable {
        public void run() {
        
        	assetCount=0;
 			countFiles("",getTimingDir()+"/cache");
 			File df = new File(appPath+"/"+getTimingDir()+"/cache");
        	Boolean bDeleted = deleteDirectory(df);
        	if (!bDeleted)
        	{
     			myDebug(TAG, "Could not delete the cache");
        	}
        	else
        	{
        		assetCount=0;
        		curAsset=0;
        		countAssets("", getTimingDir()+"/cache");
        		copyAssets("", getTimingDir()+"/cache",true);
        	}
        	clearStoreThreaded();
    		dialogHandler.dismissDialog( null, dialogHandler.eDialogType.eDIALOG_CLEARING_CACHE );
        }
    }
    
	/**
	 * Deletes children depth-first, then the directory itself. The result is only whether the
	 * top-level delete succeeded, which fails if any child remained. A path that does not exist
	 * returns false.
	 */
	private static boolean deleteDirectory(File path)
	{
	   if(path.exists()) {
	      File[] files = path.listFiles();
	      for(int i=0; i<files.length; i++)
		{
	         if(files[i].isDirectory()) {
	            deleteDirectory(files[i]);
	         }
	         else {
	            files[i].delete();
	         }
	      }
	   }
	   return(path.delete());
	}
	
	/**
	 * Shows the clearing dialog, starts the worker, then polls progress into the reset dialog once
	 * a second.
	 */
	public void resetCache()
	{
		String sMsg = getCTranslation("Clearing Local Store. Please wait...");
		dialogHandler.showNewDialog("", sMsg, dialogHandler.eDialogType.eDIALOG_CLEARING_CACHE );
		ClearCacheThread ct = new ClearCacheThread();
		Thread t = new Thread( ct );
		t.setName( "ClearCacheThread" );
		t.start();		
		copyProgress=0;
		updateResetCacheDialog();
	}

	private void updateResetCacheDialog()
    {
		// Stops rescheduling once copyProgress reaches 99 or more. Integer division gives 100 when
		// the last asset is copied.
		if(copyProgress < 99)
			mHandler.postDelayed(new Runnable() {
	            public void run() {
					dialogHandler.setDialogProgress(resetCacheDialog, copyProgress);
					updateResetCacheDialog();
	            }
	        },  1000);		
	 }

    /**
     * Disables JavaScript, loads a blank local page, detaches the chrome client, and deletes the
     * WebView database files. A missing view or any exception is only logged.
     */
    private void killBrowser( int iResID )
    {

		try
		{
			WebView webView = (WebView)findViewById( iResID );
			if(webView != null)
			{
				// try and clean up as much as possible
				webView.getSettings().setJavaScriptEnabled(false);	
				String sPath = "file://"+getCachePath()+"/blank.htm";
				webView.loadUrl(sPath);
				webView.setWebChromeClient(null);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
			}
			else
			{
				myDebug(TAG, "Failed to kill browser, resource not found");
			}
		}
		catch(Exception e)
		{
			myDebug(TAG, "Kill browser failed");
		}
    }

    /**
     * Reloads the page, re-measures, and sets both views to at least the device width (the shorter
     * side). The bar is shown only when curOrientation is 0. Exceptions are swallowed.
     */
    private void resetGallery()
    {
		try
		{
			WebView appView;	
			appView = (WebView)findViewById( R.id.infoView );
		    myInfoView = findViewById(R.id.TableLayout01);

			// the gallery could have been sort of tacked in endways, need to really reset the page
			appView.reload();

			setDimAndOri();
		    buttonBar = (RelativeLayout) findViewById(R.id.buttonBar);

			appView.setMinimumWidth(deviceWidth);
			myInfoView.setMinimumWidth(deviceWidth);
			// need to ensure gallery correctly set out for current orientation...

			if( curOrientation == 0 )
				buttonBar.setVisibility(View.VISIBLE);
			else 
				buttonBar.setVisibility(View.INVISIBLE);

			myDebug(TAG, "Requested new layout for gallery");
		}
		catch(Exception e)
		{ }
    }

    /**
     * Dialog creation is delegated to dialogHandler by id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = dialogHandler.onCreateDialog( this, id );

		return dialog;
	}

    /**
     * Bridge exposed to setup.htm as "setup". WebView calls these methods on its own background
     * thread, so methods that change screens or show dialogs post to mHandler.
     */
    final class SetupJavaScriptInterface {
    	/**
    	 * Joins the race-state text of each track with commas, for example three tracks give
    	 * "a,b,c". A count of 0 gives "".
    	 */
    	public String getTracksList() {
    		
    		int nt = getCTrackCount();
    		
    		String tl = "";
    		
    		for(int f=0;f<nt;f++)
    		{
    			if(tl=="")
    				tl=tl+getCRaceInfoRaceStateText(f);
    			else
    				tl=tl+","+getCRaceInfoRaceStateText(f);
    		}
    		return tl;
    		
        }
    	
    	public String getCurTrackName() {
    		
    		int i = getCurTrackIndex();
    		String sTrackName = getCTrackName(i);
    		return sTrackName;
        }

    	public int getCurTrackIndex() {
    		int i = getCCurTrackIndex();
            return i;
        }
    	
    	/**
    	 * Logs the track name and session count, then joins the session-state text for indices
    	 * 0..count-1 with commas. The track argument is used only for the count.
    	 */
    	public String getSessionList(String track) {
    		
    		myDebug(TAG, "TrackName = " + track);
    		
    		int nt = getSessionCount(track);

    		myDebug(TAG, "Session Count= " + nt);
    		
    		String tl = "";
    		
    		for(int f=0;f<nt;f++)
    		{
    			if(tl=="")
    				tl = tl + getCRaceInfoSessionStateText(f);
    			else
    				tl = tl + ","+getCRaceInfoSessionStateText(f);
    		}
    		return tl;
    		
        }

    	public int getCurSessionIndex() {
    		
    		int i = getCCurSessionIndex();

    		return i;
        }

    	/**
    	 * Applies the chosen track and session. If the track name changed, it moves to that
    	 * track's session 0 and records its start time. The eight preference values are then
    	 * passed to native code in this order.
    	 */
    	public void setSettings(int track, int session, int hide, int fade, int show1, int overlay, int iAudio, int highQualTex, int speedUnits, int cornerLabels) {

    		myDebug(TAG, "About to set Settings with track:" + track);
    		
    		String sCurTrackName = getCCurTrackName();

    		setCCurSessionRaceSession(track, session);

    		String sNewTrackName = getCCurTrackName();
    		
    		if( !sNewTrackName.equals(sCurTrackName) )
    		{
    			// the track changed: go back to its first session
    			setCCurSessionRaceSession(track, 0);

    			// and record the new session start time
    	   		setNewRaceSessionStartTime(track, 0);
    		}
    		
    		setCPrefSettings( hide, fade, show1, overlay, iAudio, highQualTex, speedUnits, cornerLabels );
    		
    	   	myDebug(TAG, "Settings Changed; "+hide + " fade: " + fade + "show: " + show1 + " overlay: " + overlay + " audio: " + iAudio + " high tex: " + highQualTex + " speed: " + speedUnits + " corners: " + cornerLabels);
    	}
    	
    	public int getPrefHideSetting() {
            int i = getCPrefHideSetting();
            return i;
        }
    	public int getPrefFadeSetting() {
            int i = getCPrefFadeSetting();
            return i;
        }
    	public int getPrefShowSetting() {
            int i = getCPrefShowTipsSetting();
            return i;
        }
    	public int getPrefOverlaySetting() {
            int i = getCPrefOverlaySetting();
            return i;
        } 
		public int getPrefAudioOn() {
			int i = getCPrefAudioOnSetting();
			return i;
		}   
		public int getPrefHighQualTexSetting() {
			int i = getCPrefHighQualTexSetting();
			return i;
		}		
		public int getPrefSpeedUnitsSetting() {
			int i = getCPrefSpeedUnitsSetting();
			return i;
		}		
		public int getPrefCornerLabelsSetting() {
			int i = getCPrefCornerLabelsSetting();
			return i;
		}
		
    	/**
    	 * The cast binds before the multiply, so fractional seconds are dropped: 12.5 becomes 12,
    	 * then 12000 ms. The date is formatted in the default time zone.
    	 */
    	public String getStartDate() {
    		
            long startTime = (long)getCCurStartDate()*1000;

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            String date = dateFormat.format(new Date(startTime));

            return date;
        }
    	
    	/**
    	 * Only shows the confirmation dialog; the clear itself starts elsewhere once the user
    	 * confirms.
    	 */
    	public void confirmClearStore()
    	{
			String sMsg = getCTranslation("Are you sure you want to clear the local data store?");
			dialogHandler.showNewDialog("", sMsg, dialogHandler.eDialogType.eDIALOG_CLEAR_CACHE_CONFIRM );
    	}
    	
    	/**
    	 * Posted because this runs on the WebView's JavaScript thread, and screen changes need the
    	 * UI thread.
    	 */
    	public void openEventStore()
    	{
			mHandler.post(new Runnable() {
				public void run() {
					changeToScreen( eScreenID.eProductStoreScreen );
				}
			});		
    	}

    	/**
    	 * Returns 0..3, the eAppPassType ordinal.
    	 */
    	public int getAppPassType()
    	{
    		eAppPassType eType = getPassType();

    		return eType.ordinal();
    	}

    	/**
    	 * Status 1 gives "User: <name> logged in", or "User: ??? logged in" when the name is
    	 * empty. Any other status gives "User: Not logged in".
    	 */
    	public String getLoginStatusText()
    	{
    		String sLoginStatusText="User: ";
    		
    		if( getCPrefLoginStatus() == 1 )
    		{
    			// is logged in
    			String sUsername = getCPrefLoggedInUsername();
    			if( sUsername.length() == 0 )
    			{
    				myDebug(TAG, "!! User login status set to logged in but no username found !!");
    				sLoginStatusText+="??? logged in";
    			}
    			else
    			{
    				sLoginStatusText+=sUsername + " logged in";
    			}
    		}
    		else
    		{
    			sLoginStatusText+="Not logged in";
    		}
    		
    		return sLoginStatusText;
    	}
    	
    	/**
    	 * Returns -1 when native code disables login, otherwise the stored native login status.
    	 */
    	public int getLoginStatus()
    	{
    		if(getCLoginDisabled())
    		{
    			return -1;	
    		}
    		else
    		{
    			return getCPrefLoginStatus();
    		}
    	}
    	
    	/**
    	 * Prompts for login on the UI thread when needed. Otherwise it posts a "logged out" dialog
    	 * naming the user, then logs out by passing nulls to updateAppForLoginStatus.
    	 */
    	public void loginLogout()
    	{
    		accountManager account = new accountManager();
    		boolean bLoginRequired;
    		bLoginRequired = account.getUserNeedsToLogin();    		
    		if( bLoginRequired )
    		{
    			// login is required
    			mHandler.post(new Runnable() {
    				public void run() {
    					accountManager account = new accountManager();
    					account.promptUserLogin();
    				}
    			});			
    		}
    		else
    		{
    			// you're currently logged in, logout

    			// toss the logout dialog up first so have username before we blank it
    			final String sUser = getCPrefLoggedInUsername();
    			mHandler.post(new Runnable() {
    				public void run() {
    					String sMsg = getCTranslation(" successfully logged out.");
    					dialogHandler.showNewDialog( "",  sUser + sMsg, dialogHandler.eDialogType.eDIALOG_GENERIC);
    				}
    			});

    			// now do the logout from C++ land
    			updateAppForLoginStatus( null, null );
    		}
    	}

    	public void manageAccount()
    	{
			mHandler.post(new Runnable() {
				public void run() {
					accountManager account = new accountManager();
					account.showManageAccount();
				}
			});			
    	}
    	
    	/**
    	 * Appends "LOC" when native code reports a local debug build, for example "1.2" plus the
    	 * postfix, then "LOC".
    	 */
    	public String getVersion() {
        	timing t = getTimingObject();
            return isLocalDebug() ? t.getVersion()+"LOC": t.getVersion();
        }
	}

	/// JavaScript interface exposed to the infobase pages
    final class InfobaseJavaScriptInterface {

    	/**
    	 * Only sets the flag that onConfigurationChanged checks; the url is just logged.
    	 */
    	public void setGalleryOn(String url) {
    		galleryOn=true;
    		myDebug(TAG, " @@~~~~~ Gallery Is ON! : " + url);
        }

    	public void setGalleryOff() {
    		galleryOn=false;
    		myDebug(TAG, " @@~~~~~ Gallery Is OFF!");
        }

    	/**
    	 * Applies only to types other than "F1". The title is translated, and the text is set in a
    	 * posted runnable because this runs on the JavaScript thread.
    	 */
    	public void setTitle(String sTitle) {
	 		if(!TimingType.equals("F1")) {
	 			final String sCurTitle = getCTranslation(sTitle);
		 		TextView titleText = (TextView)findViewById(R.id.TitleText);
		 		if(titleText != null)
		 		{
		 			mHandler.post(new Runnable() {
		 		        public void run() {
		 		    		TextView titleText = (TextView)findViewById(R.id.TitleText);
		 			 		titleText.setText(sCurTitle);
		 			 		myDebug(TAG, "Set infobase title to "+titleText);            
		 		        }
		 			});
		 		}		 		
	 		}
        }
    	
    	/**
    	 * Applies only to types other than "MGP", and the title is used untranslated. iDoingBack 0
    	 * labels the button "Back". A value of 1 with title "Info" labels it "Race". Anything else
    	 * leaves the label unchanged.
    	 */
    	public void setTitle2(String sTitle, String sBackAction, int iDoingBack) {

    		if(!TimingType.equals("MGP")) {
	 			final String sCurTitle = sTitle;
	 			final int iGoingBack = iDoingBack;
		 		TextView titleText = (TextView)findViewById(R.id.TitleText);
		 		if(titleText != null)
		 		{
		 			mHandler.post(new Runnable() {
		 		        public void run() {
							Button backButton = (Button)findViewById(R.id.InfoButton);
		 		    	
							if(iGoingBack == 0)
							{
								backButton.setText(getCTranslation("Back"));
							}
							else
							{
								if((iGoingBack == 1) && (sCurTitle.equals("Info")))
								{
									backButton.setText(getCTranslation("Race"));
								}
							}
		 		    		
		    		    	TextView titleText = (TextView)findViewById(R.id.TitleText);
		 			 		titleText.setText(sCurTitle);
		 			 		myDebug(TAG, "Set infobase title to "+titleText);            
		 		        }
		 			});
		 		}		 		
	 		}
        }
    	    	 
	}

	/**
	 * License results: allow only logs, dontAllow reports the error and sets the native piracy
	 * flag, and applicationError does nothing. processLogin passes its values to
	 * accountManager.login.
	 */
	public class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void processLogin(long iTransResCode, String sSignature, int iNonce) {
			accountManager account = new accountManager();
			account.login(iTransResCode, sSignature, iNonce);
		}

		public void allow() {
			if (!isFinishing()) {
				myDebug(TAG, "License checking complete: VALID");
			}
		}

		public void dontAllow() {
			if (!isFinishing()) {
				myDebug(TAG, "License checking complete: INVALID");
				FlurryAgent.onError(Flurry_LicenseError, "Invalid App license detected", null);
				setPiracyFlag(true);
			}
		}

		public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
			if (isFinishing()) {
			}
		}
	}

	/**
	 * Writes lang.js with the version, language and an in-app flag before the page loads. It sets
	 * the scale, the back button, the "infobase" JavaScript bridge and the start page (Info2.htm
	 * for "F1", else Info.htm). It also installs clients that trigger the first update check,
	 * manage the back label and drive the loading dialog.
	 */
	public void setupBrowserForInfoBase()
	{
		WebView appView;
        try
        {
			appView = (WebView)findViewById(R.id.infoView);             			

			String javaScript = new String("var appver=\""+getVersion()+"\";\nvar lang=\""
			                +getCLang()+"\";\nwindow.InApp=1;\nloadLangStrings();");
			String fileName = new String(getCachePath()+"/cache/Info/content/scripts/lang.js");
			FileWriter jsFileWriter = new FileWriter(fileName);
			try {
				jsFileWriter.write(javaScript);
			} finally {
				jsFileWriter.close();
			}
			
			appView.getSettings().setUseWideViewPort(true);
			// Pages are laid out for a 320-pixel width, so a 480-pixel device width gives a scale
			// of 150 percent.
			int iWebkitScale = (int)(((float)deviceWidth / 320) * 100);
			appView.setInitialScale(iWebkitScale);
			appView.getSettings().setSupportZoom(false);
			
			Button infoButton = (Button)findViewById(R.id.InfoButton);
			infoButton.setVisibility(View.VISIBLE);
			
			TextView titleText = (TextView)findViewById(R.id.TitleText);
			titleText.setText(getCTranslation("Info"));
			infoButton.setOnClickListener(
					new View.OnClickListener() {
			            public void onClick(View v) {
			            	Button infoButton = (Button)findViewById(R.id.InfoButton);
			            	// A "Race" label means the root page is showing, so the button leaves
			            	// the infobase. Any other label steps back within it.
			            	if(convertSpaces((String) infoButton.getText()).equals("Race"))
							{
								changeToScreen( eScreenID.eRaceScreen );
							}
			            	else
			            	{
								navInfobaseBack();
			            	}
			            }
			        });	
        }
        catch(Exception e)
        { 
        	myDebug(TAG, "Very bad. Shouldn't respond like that! "+e.getMessage());
        	// Returning here skips the bridge and the page load, so the loading dialog stays up
        	// until progress or an error dismisses it.
        	return;
        }

		try
		{

			appView.getSettings().setJavaScriptEnabled(true);
			appView.addJavascriptInterface(new InfobaseJavaScriptInterface(), "infobase");

			String sInitialPage = "Info.htm";
			if (TimingType.equals("F1"))
				sInitialPage = "Info2.htm";

			appView.loadUrl("file://"+appPath+"/"+getTimingDir()+"/cache/Info/content/"+sInitialPage); 

			appView.setWebViewClient(new WebViewClient() {
	
	            public void onPageFinished(WebView view, String url) {
	            	TextView titleText = (TextView)findViewById(R.id.TitleText);
            	
					if( titleText != null )
					{
						// The flag is never reset, and the process exits on stop, so the visible
						// update check runs once per launch.
						if( !bDoneInitialUpdateCheck )
						{
							bDoneInitialUpdateCheck = true;
							doUpdateInfobase(1);
						}
						if(TimingType.equals("MGP")) {
							// Reapplies the 320-pixel-based scale on each page finish, for example
							// 480 gives 150. The label reads "Race" when there is no back history.
							int iWebkitScale2 = (int)(((float)deviceWidth / 320) * 100);
							// if we navigate back to parent directory need to reset initial scale to view properly
							view.setInitialScale(iWebkitScale2);
							view.getSettings().setSupportZoom(false);
		            	
							Button infoButton = (Button)findViewById(R.id.InfoButton);
							String sBackText = getCTranslation("Back");
							if(!view.canGoBack())
							{
								sBackText = getCTranslation("Race");
							}
							try
							{
								infoButton.setText(sBackText);
							}
							catch(Exception e)
							{
								myDebug(TAG, "Failed to set info back btn: "+e.getMessage());
							}
						}
					}
	            }
				 // A load error only dismisses the loading dialog; no error page is shown.
				 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// Could not find the page so exit	
			 			dialogHandler.dismissDialog( infobaseDialog, dialogHandler.eDialogType.eDIALOG_INFOBASE_LOADING );
				 }
	        });

			appView.setWebChromeClient(new WebChromeClient() { 
	 			@Override 
	            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					// Confirming at once and returning true suppresses the default alert dialog,
					// so page alerts never block.
					result.confirm(); 
					return true; 
	            } 
			 
				public void onProgressChanged(WebView view, int newProgress) {
					myDebug(TAG, "Infobase Progress changed");
					try
					{
						dialogHandler.setDialogProgress( infobaseDialog, newProgress);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					if(newProgress==100)	// finished
					{
						try{
							dialogHandler.dismissDialog( infobaseDialog, dialogHandler.eDialogType.eDIALOG_INFOBASE_LOADING );
						}
						catch(Exception e)
						{
							myDebug(TAG, "Browser Progress change failed - changing page ???");
						}
					}			
				}
			});
		}
		catch(Exception e)
		{ }
	}

	/**
	 * For "MGP", this counts how many entries, starting at the current one and walking back, share
	 * its page name up to ".htm", and goes back that many. Example: history A, B, C with current
	 * index 2 gives C as a match and B as not, so the count is 1 and it goes back to B. If the
	 * count equals the current index, the history is cleared.
	 */
	private void navInfobaseBack( )
	{
		WebView webView = (WebView)findViewById(R.id.infoView);

        if(TimingType.equals("MGP")) {		
	        if( webView.canGoBack() )
	        {
	        	// skip back over history entries of the same page
	        	WebBackForwardList list = webView.copyBackForwardList();
	        	int iBackStackSize = 0;
	        	int iBackCount=0;
	        	
	        	// find current stack index
	        	iBackStackSize = list.getCurrentIndex();
	        	String strCurPage = webView.getUrl().substring( 0, webView.getUrl().indexOf(".htm"));
	        	for(int i=0; i < iBackStackSize; i++)
	        	{
	        		WebHistoryItem item = list.getItemAtIndex(iBackStackSize-i);	        	
	        		String strNewPage = item.getUrl().substring( 0, item.getUrl().indexOf(".htm"));
	        		if(strNewPage.equals(strCurPage))
	        		{
	            		iBackCount++;
	        		}
	        		else
	        		{
	        			break;
	        		}
	        	} 

	        	webView.goBackOrForward(-iBackCount);
	        	
	        	// if we were filtered back to first page then clear history
	        	if( iBackCount == iBackStackSize )
	        		webView.clearHistory();
	        }
        }
        else
        {
        	// For the F1 site every page stands alone
			webView.loadUrl("javascript:backAction()");        
			webView.loadUrl("javascript:scroll(0, 0);");
        }
	}

	/**
	 * The status bar height is the top of the visible window frame, and the tab bar height is the
	 * bar's laid-out height (0 before layout). On an exception both keep their previous values.
	 */
	public void setupScreenHeights()
	{
		try
		{
			Window window = getWindow();
			RelativeLayout tabbar = (RelativeLayout) findViewById(R.id.buttonBar);
	        Rect rect = new Rect();
	        window.getDecorView().getWindowVisibleDisplayFrame(rect);
	        statusBarHeight = rect.top;
	        tabBarHeight = tabbar.getHeight();
		}
		catch(Exception e)
		{}
        myDebug(TAG, "TabBar Height:"+tabBarHeight +" statusBarHeight:"+statusBarHeight);
	}

	/**
	 * Generates trans.js, which defines setTransObj with translated labels and then calls
	 * changeStringsToLang. It exposes the "setup" bridge and loads setup.htm from the cache path.
	 * The last object entry has no trailing comma, so new entries go before it. A failed file
	 * write is ignored.
	 */
	public void setupBrowserForSetup()
	{
		WebView appView;
 
        try
        {
			appView = (WebView)findViewById(R.id.infoView);             			
			appView.getSettings().setUseWideViewPort(true);
			// Same 320-pixel baseline as the infobase, so 480 gives an initial scale of 150.
			int iWebkitScale = (int)(((float)deviceWidth / 320) * 100);
			appView.setInitialScale(iWebkitScale);
			appView.getSettings().setSupportZoom(false);

			String javaScriptTranslations = new String("");

			javaScriptTranslations+="var trans = new Object();\n";
			javaScriptTranslations+="function setTransObj()\n";
			javaScriptTranslations+="{\n";
			javaScriptTranslations+="\t\ttrans =\n";
			javaScriptTranslations+="\t\t{\n";
			javaScriptTranslations+="\t\t\t\"Setup\"                 : \""+getCTranslation("Setup")+"\",\n";
            javaScriptTranslations+="    \t\t\"Track\"                 : \""+getCTranslation("Track")+"\",\n";
			javaScriptTranslations+="    \t\t\"Session\"               : \""+getCTranslation("Session")+"\",\n";       
			javaScriptTranslations+="    \t\t\"Start\"                 : \""+getCTranslation("Start")+"\",\n";
			javaScriptTranslations+="    \t\t\"Show Tips\"             : \""+getCTranslation("Show Tips")+"\",\n";
			javaScriptTranslations+="    \t\t\"Overlay Commentary\"    : \""+getCTranslation("Overlay Commentary")+"\",\n";
            javaScriptTranslations+="    \t\t\"Hide Stopped Cars\"     : \""+getCTranslation("Hide Stopped Cars")+"\",\n";
            javaScriptTranslations+="    \t\t\"Hide Stopped Bikes\"    : \""+getCTranslation("Hide Stopped Bikes")+"\",\n";
			javaScriptTranslations+="    \t\t\"Fade Cars\"             : \""+getCTranslation("Fade Cars")+"\",\n";
			javaScriptTranslations+="    \t\t\"Fade Bikes\"            : \""+getCTranslation("Fade Bikes")+"\",\n";
			javaScriptTranslations+="    \t\t\"Audio Commentary\"      : \""+getCTranslation("Audio Commentary")+"\",\n";
			javaScriptTranslations+="    \t\t\"High Quality Textures\" : \""+getCTranslation("High Quality Textures")+"\",\n";       
            javaScriptTranslations+="    \t\t\"Speed\"                 : \""+getCTranslation("Speed")+"\",\n";
            javaScriptTranslations+="    \t\t\"Corners\"\t\t\t\t  : \""+getCTranslation("Corners")+"\",\n";
            javaScriptTranslations+="    \t\t\"Clear Local Store\"     : \""+getCTranslation("Clear Local Store")+"\",\n";
            javaScriptTranslations+="    \t\t\"Event Store\" \t      : \""+getCTranslation("Event Store")+"\",\n";
            javaScriptTranslations+="    \t\t\"Log in\"                : \""+getCTranslation("Log in")+"\",\n";
            javaScriptTranslations+="    \t\t\"Manage Account\"        : \""+getCTranslation("Manage Account")+"\",\n";
            javaScriptTranslations+="    \t\t\"On\"                    : \""+getCTranslation("On")+"\",\n";
            javaScriptTranslations+="    \t\t\"Off\"                   : \""+getCTranslation("Off")+"\",\n";
            javaScriptTranslations+="    \t\t\"kph\"                   : \""+getCTranslation("kph")+"\",\n";
            javaScriptTranslations+="    \t\t\"mph\"                   : \""+getCTranslation("mph")+"\",\n";
            javaScriptTranslations+="    \t\t\"Full\"                  : \""+getCTranslation("Full")+"\",\n";
            javaScriptTranslations+="    \t\t\"Semi\"                  : \""+getCTranslation("Semi")+"\"\n";
			javaScriptTranslations+="\t\t};\n";
			javaScriptTranslations+="}\n";
			javaScriptTranslations+="changeStringsToLang();\n";

		    String fileName = new String(getCachePath()+"/scripts/trans.js");
			try
			{
			    FileWriter jsFileWriter =  new FileWriter(fileName);
			    try {
			    	jsFileWriter.write(javaScriptTranslations);
			    } finally {
			    	jsFileWriter.close();
			    }
			} catch (Exception e){}

		
			appView.getSettings().setJavaScriptEnabled(true);
			appView.addJavascriptInterface(new SetupJavaScriptInterface(), "setup");

			appView.setWebChromeClient(new WebChromeClient() { 
	 			public void onProgressChanged(WebView view, int newProgress) {
					myDebug(TAG, "Setup Progress changed");
					dialogHandler.setDialogProgress( setupDialog, newProgress);
					if(newProgress==100)	// finished
					{
		 				dialogHandler.dismissDialog( setupDialog, dialogHandler.eDialogType.eDIALOG_SETUP_LOADING );
					}			
				}
			});

			appView.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {					// Could not find the page so exit	
		 			dialogHandler.dismissDialog( setupDialog, dialogHandler.eDialogType.eDIALOG_SETUP_LOADING );
				}		          
			});
			
			String sPath = "file://"+getCachePath()+"/setup/setup.htm";
			appView.loadUrl( sPath );
        }
		catch(Exception e)
        {
        	myDebug(TAG, "Agg -- Setup Setup Failed");
        }

	}

	/**
	 * Returns the total bytes of the file or tree. A directory that cannot be listed, where
	 * listFiles returns null, counts as 0.
	 */
	long getDirSize(File dir) {
	    long size = 0;
	    if (dir.isFile()) {
	        size = dir.length();
	    } 
	    else
	    {
		    File[] subFiles = dir.listFiles();
		    if(subFiles != null)
		    {
			    for (File file : subFiles) {
			        if (file.isFile()) {
			            size += file.length();
			        }
			        else
			        {
			            size += getDirSize(file);
			        }
			    }
		    } 
	    }
	    return size;
	}

	/**
	 * Names containing a dot are counted as files and all others are recursed into as folders.
	 * Example: "img/a.png" is counted, "img" is entered. Paths are joined with "/" unless the
	 * parent is empty.
	 */
	private void countAssets(String dpath, String dir){
	     AssetManager am=getResources().getAssets();		
		 String[] assets = null;
		 String path;
	     if(dpath!="")
	    	 path = dpath+"/"+dir;
	     else
	    	 path = dir;
	     try {
			 	assets = am.list(path);
			} catch (IOException e) {

			}
			for(int i=0;i<assets.length;i++){
				if(assets[i].contains("."))
				{
					assetCount++;
				}
				else
				{
					countAssets(path, assets[i]);
				}
			}
	}

	/**
	 * Counts the existing regular files under appPath/path, recursing into subdirectories.
	 */
	private void countFiles(String dpath, String dir){
		 String path;
	     if(dpath!="")
	    	 path = dpath+"/"+dir;
	     else
	    	 path = dir;
	     
		File thisdirectory = new File(appPath+"/"+path);
		String[] assets = thisdirectory.list();
		 
			for(int i=0;i<assets.length;i++){
				File thisAsset = new File(appPath+"/"+path+"/"+assets[i].toString());
				boolean bExists = thisAsset.exists();
				if(bExists)
				{
					boolean bIsDir = thisAsset.isDirectory();
					if(bIsDir)
					{
						countFiles(path, assets[i]);
					}
					else
					{
						assetCount++;
					}
				}
			}
	}

	/**
	 * Creates the target directory. If it already existed and force is false, the whole subtree is
	 * skipped. Dotted names are copied and others recursed, and after each entry copyProgress
	 * becomes curAsset*100/assetCount. An exception is logged and ends the rest of that directory.
	 */
	private void copyAssets(String dpath, String dir, Boolean force){
	     AssetManager am=getResources().getAssets();		
 		 String path;
	     if(dpath!="")
	    	 path = dpath+"/"+dir;
	     else
	    	 path = dir;
	     
	     File thisdirectory = new File(appPath+"/"+path);
	     if(thisdirectory.mkdirs()){
	    	 myDebug("Make Directory", "Directory "+appPath+"/"+path+" created.");
	     }else{
	    	 myDebug("Make Directory", "Directory "+appPath+"/"+path+" probably already there?");
	    	 if(!force)
	    		 return;
	     }		
		 try {
			 	String[] assets = am.list(path);
				for(int i=0;i<assets.length;i++){
					if(assets[i].contains("."))
					{
						curAsset++;
						copyResource(am, path+"/"+assets[i],AssetManager.ACCESS_UNKNOWN);
					}
					else
					{
						copyAssets(path, assets[i],force);
					}

					int iPercent = curAsset*100/assetCount;
					copyProgress = iPercent;
				}
			} catch (IOException ex) {
				Log.e("error", "I/O Exception", ex);
			}
			catch (Exception ex) {
				Log.e("error", "Exception", ex);
			}
	}

	/**
	 * The destination mirrors the asset path under appPath, for example "dir/a.png" goes to
	 * appPath/dir/a.png. A failed open or copy sets copyFilesFailed.
	 */
	private void copyResource(AssetManager am, String as, int iMode)
	{
		InputStream src = null;
		try {
			src = am.open(as,iMode);
		} catch (IOException e1) {
			e1.printStackTrace();
			copyFilesFailed=true;
		}
		File dest = new File(appPath+"/"+as);
		try {
			copy(src, dest);
			myDebug(TAG, as + " -> " + appPath + "/" + as);
		} catch (IOException ex) {			
			copyFilesFailed=true;
		}
	}

	/**
	 * Copies in 1024-byte chunks. Both streams are closed in finally blocks, and the input is
	 * closed even when the output file cannot be opened.
	 */
	void copy(InputStream in, File dst) throws IOException {
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}	
    
    public void run() {

    }

    /**
     * Polls once a second while the field still points at this thread. When no check is running
     * and more than 300000 ms (five minutes) have passed since the last update, it starts a type 1
     * update. Example: a last update at uptime 1000000 ms starts the next check after 1300000 ms.
     */
    private class InfobaseAutoUpdateThread implements Runnable {

    	final int iAutoUpdatePollTime = 300000;	// poll time for checking for infobase update in milliseconds
    	
    	public void run() {
    		Thread thisThread = Thread.currentThread();
    		while( infobaseAutoUpdateThread == thisThread )
    		{
    			long curTime = SystemClock.uptimeMillis();

    			if( !bPerformingUpdateCheck && ((curTime) > (lastInfobaseUpdateTime+iAutoUpdatePollTime)) )
    			{
    				// we're not already checking for an update and it's time to check again..
    				lastInfobaseUpdateTime = curTime;
    				// Set here, not in the native call, so the next loop pass does not start a
    				// second check before infobaseUpdateCompleted clears it.
    				bPerformingUpdateCheck = true;
    				UpdateInfoBase(1);
    			}
    			else
    			{
	    	        try { 
	    	             Thread.sleep(1000);
	    	        } catch(InterruptedException e) { 
	    	            e.printStackTrace(); 
	    	       } 
    			}
    		}    		
    	}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	
    }       

	/**
	 * Logs at verbose level only when the package is debuggable.
	 */
	public static void myDebug(String tag, String d){
		if(myDebugOn)
			Log.v(tag, d);
	}

	/**
	 * The package versionName followed by the native postfix string.
	 */
	public String getVersion(){
		PackageManager pm = getPackageManager();
		String sPackageName = getPackageName(); 
		PackageInfo info = null;
		try
		{
			info = pm.getPackageInfo(sPackageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		String sVerPostfix = getCVersionPostfix();
		return info.versionName+sVerPostfix;
	}

	/**
	 * ISO language code of the default locale, for example "en".
	 */
	public String getLang() {
		Locale locale = Locale.getDefault();
		String sLang = locale.getLanguage();
		return sLang;
	}
	/**
	 * Country code of the default locale, for example "GB"; it can be "" when the locale has no
	 * country.
	 */
	public String getRegion() {
		Locale locale = Locale.getDefault();
		String sRegion = locale.getCountry();
		return sRegion;
	}
	   
	public int getDeviceWidth(){
		return deviceWidth;
	}
	
	public int getDeviceHeight(){
		return deviceHeight;
	}	

	/**
	 * Name of the current network operator as reported by the telephony service; it can be "" when
	 * not registered.
	 */
	public String getCarrierName(){
		TelephonyManager telephonyManager = 	           
	      (TelephonyManager)getSystemService
		      (Context.TELEPHONY_SERVICE);  
		String operatorName = telephonyManager.getNetworkOperatorName();  

		return operatorName;
	}
	
	/**
	 * Returns 1 when the active network is Wi-Fi and 0 for any other type or for no active
	 * network.
	 */
	public int isWifiActive() {
		int iResult = 0;
		ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info != null)
		{
			int iType = info.getType();
			if (ConnectivityManager.isNetworkTypeValid(iType))
			{ 
				iResult = (iType == ConnectivityManager.TYPE_WIFI) ? 1 : 0;
			}
		}
		return iResult;
	}	
	
	/**
	 * Maps the native integer to the enum by ordinal, for example 2 gives STARTERPASS_INAPP.
	 */
	public eAppPassType getPassType() {
		eAppPassType[] passTypeArray = eAppPassType.values();
		eAppPassType ePassType = passTypeArray[getCAppPassType()];
		return ePassType;
	}

	/**
	 * Builds a throwaway WebView only to read its default user agent string, so it must run on the
	 * UI thread.
	 */
	public String getDefaultUserAgent()
	{
	    WebView s = new WebView( this );
	    String defaultUserAgent = s.getSettings().getUserAgentString();
	    return defaultUserAgent;
	}	
	
	// native calls
	public native void UpdateInfoBase( int iUpdateType );
	
	/**
	 * These declarations, with UpdateInfoBase above, are implemented by the native library loaded
	 * in onCreate; calling one without it loaded throws UnsatisfiedLinkError.
	 */
	public native boolean setUDID(String sUDID);
	public native void initCLibs(); 
	public native void mainThreadEventHandler();
	public native void setupView();
	public native void touchScreen(float x, float y, int actionID);
	public native void doubleTouchScreen(float x1, float y1, float x2, float y2, int actionID);
	public native String getCSupportEmail();// For support e-mails
	public native String getCUDID(); //returns a Unique Device ID	
    public native double getCCurStartDate();	
    public native void endApp();
    public native boolean setDataPaths(String appPath, String cachePath);
	public native String getPathBase();
	public native String getLeagueName();
	public native String getSeasonName();
	public native String getPassTag();
	public native void resetSessionStatus();
	public native boolean getCDeviceSupportsMultiTouch();
	public native void setCDeviceSupportsMultiTouch( boolean bDeviceSupportsMultiTouch );
	public native void setCScreen( int iScreen );
	public native int getCCurSessionIndex();
	public native int getCCurTrackIndex();
	public native boolean getCUserNeedsLogin();
    public native String getAppPath();
    public native String getCachePath();
    public native String getNewsArticlePath( String sUrl );
    public native void setCCurSessionRaceSession( int track, int session );
    public native void setNewRaceSessionStartTime( int iTrack, int iSession );
    public native String getCCurTrackName();
    public native String getCTrackName( int iTrackID );
    public native int getCTrackCount();
    public native String getSessionName( String trackName, int id );
    public native int getSessionCount( String trackName );
    public native String getCRaceInfoRaceStateText( int id );
    public native String getCRaceInfoSessionStateText( int id );
    public native void setCPrefSettings( int iHideSetting, int iFadeSetting, int iShowSetting, int iOverlaySetting, int iAudioOn, int iHighQualTexOn, int iSpeedUnits, int iCornerLabels);
    public native void setCPrefShowTips( int iShow );
    public native int getCPrefHideSetting();
    public native int getCPrefFadeSetting();
    public native int getCPrefShowTipsSetting();
    public native int getCPrefOverlaySetting();
    public native int getCPrefAudioOnSetting();
    public native int getCPrefHighQualTexSetting();
    public native int getCPrefSpeedUnitsSetting();
    public native int getCPrefCornerLabelsSetting();
	public native String getCLang();
	public native String getCHexEncMD5Hash( String sInput );
 	public native void setCOSVer( String sOSVersion );
    public native void initCDataModel();
    public native void clearStoreThreaded();
    public native boolean setVersion( String sVersion );
    public native String getCVersionPostfix();
    public native boolean getCHaveCheckedForInfoUpdates();
    public native void setCInfobaseUpdateJavaCallbackParams();
    public native void setCReachabilityStatus( int iReachabilityStatus );
    public native int getCReachabilityStatus();
	public native String getCLicenseKey();
	public native void setCLicenseKey(String sLicenseKey);
	public native void setUserSubscriptionStatus();
    public native String[] getCProductIDs();
    public native String getBaseProdID();
    public native boolean isProductPurchased(String sProductID);
    public native int getCAppPassType();
    public native String getCResetPasswordURL();
    public native boolean isUserEligableForSubscription();
    public native void setPiracyFlag( boolean bDetected );
	public native boolean isLocalDebug();	
	// Country Specific Branding
	public native String getBrandTagForRegion();
	public native String getCImagePath(String sImage, String sSubPath);
	public native boolean canAuthenticateQuietly();
	public native void updateAppForLoginStatus( String sUsername, String sPassword );
	public native String getCTranslation(String sString);
	public native String getCBuyAppExternalURL();
	public native String getCCustomUserAgent();
	public native boolean getCLoginDisabled();
	public native int getCPrefLoginStatus();
	public native void setCPrefLoginStatus(int iStatus);
	public native String getCSaltedUDIDHash( String sUDID );		// This can be called to give a hash of the current UDID
	public native String getCServerCheckLoginURL();
	public native String getCServerSignupURL();
	public native String getCServerAccountEditURL();
    public native String getCPrefLoggedInUsername();
    
}
