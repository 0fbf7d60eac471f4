/*
 * Routes every dialog request in the app either to native C++ code or to Android dialogs built
 * here, using the eDialogType ordinal as the shared id. Types ordered before eDIALOG_COMMONC_END
 * are posted to native code through postCDialog and postCDialogMsg. Later types pass through the
 * shouldThrowDialog screen filter, and createDialog stages their text in the static dialogTitle
 * and dialogText fields before asking the timing object to show the id; onCreateDialog builds the
 * dialog for an id from those fields. Messages coming back from native code enter
 * processDialogMsg, which updates progress or body text, or dismisses a dialog and clears the
 * reference the timing object keeps for it. Each built dialog's buttons call native callbacks and
 * then dismissDialog, which routes by ordinal again.
 */
package com.lanredex.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanredex.motogp2011.basic.R;

/**
 * Holds only static state: the bWaitingForDialogCreate flag, which createDialog waits on and
 * onCreateDialog clears, and the dialogTitle and dialogText pair, which createDialog writes and
 * onCreateDialog reads. The native methods are called through the instance the timing object keeps
 * in mDialogHandler.
 */
public class dialogHandler {
	// Inner variables:
	private static boolean bWaitingForDialogCreate = false;

	/**
	 * Ordinals, not names, are passed as ints through the native methods and turned back with
	 * values()[i], so the order of these constants is part of that interface. Inserting a constant
	 * shifts every later id. The split at eDIALOG_COMMONC_END (ordinal 23) decides which side
	 * handles a type.
	 */
	public enum eDialogType {
		eDIALOG_TYPE_UNSET,
		
		eDIALOG_GENERIC,
		eDIALOG_SESSION_CANT_JOIN,
		eDIALOG_SESSION_LIVE,
		eDIALOG_SESSION_FINISHED,
		eDIALOG_SESSION_AVAILABLE,
		eDIALOG_DL_RACEPACK,
		eDIALOG_INVALID_LICENSE,
		eDIALOG_CLEAR_CACHE_CONFIRM,
		eDIALOG_CLEARING_CACHE,
		eDIALOG_SIGNUP_SUCCESS,
		eDIALOG_SIGNUP_FAILED,
		eDIALOG_LOGIN_SUCCESS,
		eDIALOG_LOGIN_FAILED,
		eDIALOG_NEWS_ARTICLE_LOADING,
		eDIALOG_VIDEO_ARTICLE_LOADING,
		eDIALOG_INFOBASE_UPDATING,
		eDIALOG_TIPS,
		eDIALOG_CELL_SUB_GENERIC,
		eDIALOG_CELL_SUB_CONFIRM,
		eDIALOG_CELL_UNSUB_CONFIRM,
		eDIALOG_FEATURE_NOT_AVAIL,
		eDIALOG_PUSH_NOTIFICATION,

		// Dialogs up to here are handled by the common C++ code.
		eDIALOG_COMMONC_END,
		
		// Dialogs below are created natively on the Android side.
		eDIALOG_COPYFILES,
		eDIALOG_SETUP_LOADING,
		eDIALOG_INFOBASE_LOADING,
		eDIALOG_NOMEM,
		eDIALOG_FAILED_TO_CONNECT_TO_MARKET,
		eDIALOG_BILLING_NOT_SUPPORTED,
		
		eNUM_DIALOG_TYPES
	}
	
	/**
	 * Sent as an ordinal in postCDialogMsg and received as iMsgType in processDialogMsg, which
	 * acts only on SET_BODY, SET_PROG and DISMISS; UNSET and SET_TITLE fall through with no
	 * effect.
	 */
	public enum eDialogMsgType {
		eDIALOG_MSG_UNSET,
		eDIALOG_MSG_SET_TITLE,
		eDIALOG_MSG_SET_BODY,
		eDIALOG_MSG_SET_PROG,
		eDIALOG_MSG_DISMISS,
		
		eNUM_DIALOG_MSG_TYPES
	}

	/**
	 * Staging slots filled by createDialog just before showDialog and read by onCreateDialog. A
	 * later createDialog overwrites them, and the eDIALOG_DL_RACEPACK case replaces dialogText
	 * itself.
	 */
	public static String dialogTitle;
	public static String dialogText;

	/**
	 * Dialog member functions implemented in the common C++ code.
	 */
	public native void setupSessionCantJoinDialogUpdateThread();
	public native void mainThreadDialogEventHandler();
	public native void dismissedSessionModelCantJoinAlert();
	/**
	 * type and msgType are ordinals of the two enums above; dismissCommonCDialog always passes 0
	 * as objectID, "" as msgString and 0 as msgFloat.
	 */
	public native void postCDialogMsg(int type, double objectID, int msgType, String msgString, float msgFloat);
	/**
	 * Called by showNewDialog with options fixed at 0.
	 */
	public native void postCDialog(int type, String title, String message, int options);
	public native boolean canAccessLiveSession();
	public native void dismissedSessionLiveAlert();
	public native void allowGoLive();
	public native void dismissedSessionFinishedAlert();
	public native void allowDownloadRacepack();
	public native void declineDownloadRacepack();
	public native void cancelDownload();

	
	/**
	 * Simple helper to dismiss native dialogs.
	 * 
	 * @param DialogInterface d - handle to dialog interface
	 *
	 * @return none
	 */
	private static void dismissNativeDialog(DialogInterface d, eDialogType eType) {
		// The DialogInterface argument is not read here; the dialog is found only by the type's
		// ordinal, the same id createDialog passes to showDialog.
		timing t = timing.getTimingObject();
		
		// Both calls run inside one try block, so if dismissDialog throws (for example when no
		// dialog with that id is showing), removeDialog is skipped and the error is dropped
		// without logging.
		try {
			t.dismissDialog(eType.ordinal());
			t.removeDialog(eType.ordinal());
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Simple helper to dismiss the common c++ dialogs.
	 * 
	 * @param eDialogType eType - what kind of dialog it is
	 * @param double dID - id of the dialog object
	 *
	 * @return none
	 */
	private static void dismissCommonCDialog(eDialogType eType, double dID) {
		timing t = timing.getTimingObject();
		
		// Object id 0 and empty text are sent because a dismiss message carries no payload.
		t.mDialogHandler.postCDialogMsg(eType.ordinal(), dID, eDialogMsgType.eDIALOG_MSG_DISMISS.ordinal(), "", 0);
	}
	
	/**
	 * Dismisses a dialog, whether created by c++ or native android.
	 * 
	 * @param DialogInterface d - handle to dialog interface
	 * @param eDialogType eType - what kind of dialog it is
	 *
	 * @return none
	 */
	public static void dismissDialog(DialogInterface d, eDialogType eType) {
		// Example: eDIALOG_TIPS (17) is below 23 and goes to native code; eDIALOG_NOMEM (27) is
		// closed locally. Even dialogs that onCreateDialog built for types below 23 are dismissed
		// through native code when their buttons call this.
		if (eType.ordinal() < eDialogType.eDIALOG_COMMONC_END.ordinal()) {
			dismissCommonCDialog(eType, 0);
		}
		else {
			dismissNativeDialog(d, eType);
		}
	}
	
	/** 
	 * Call to show a new dialog when we only care about title and body, with no progress bar. Don't have to know if
	 * it's a c++ dialog or native android dialog.
	 * 
	 * @param String sTitle - title for dialog
	 * @param String sMessage - body of text for dialog, if any
	 * @param eDialogType eType - type of dialog that we're looking for
	 *
	 * @return none
	 **/	
	public static void showNewDialog(String sTitle, String sMessage, eDialogType eType) {
		// Native types skip the screen filter entirely; only locally built types are checked by
		// shouldThrowDialog.
		if (eType.ordinal() < eDialogType.eDIALOG_COMMONC_END.ordinal()) {
			timing t = timing.getTimingObject();
			t.mDialogHandler.postCDialog(eType.ordinal(), sTitle, sMessage, 0);
		}
		else {
			// When the filter refuses, the request is dropped, not queued, so the dialog never
			// appears for that call.
			boolean bShouldThrow = shouldThrowDialog(eType.ordinal());
			if (bShouldThrow) { 
				createDialog(eType.ordinal(), sTitle, sMessage, "", "");
			} 
		}
	}
	
	/**
	 * Helper function to set the progress of a dialog.
	 * 
	 * @param ProgressDialog dialog - dialog which we would like to set our progress to
	 * @param int iProgress - progress, 0 - 100.
	 */
	public static void setDialogProgress(ProgressDialog dialog, int iProgress) {
		// A null dialog is ignored, which covers progress messages that arrive before the download
		// dialog exists or after a dismiss cleared it.
		if (dialog != null) {
			try {
				dialog.setProgress(iProgress);
			}
			catch (Exception e) {
				// Failures while setting the progress are ignored.
			}
		}
	}
	
	/**
	 * Returns false when the dialog should be suppressed. The rules are applied in order, and once
	 * one returns false the later ones are skipped. iType must be a valid ordinal, or
	 * values()[iType] throws.
	 */
	public static boolean shouldThrowDialog(int iType) {
		// Decides whether a native dialog may be shown on the current screen.
		boolean bSplashVisible = false;
		eDialogType[] values = eDialogType.values();
		eDialogType eType = values[iType];
		
		boolean bRetVal = true;
		
		timing t = timing.getTimingObject();
		
		// The splash counts only when its layout is found and VISIBLE; a missing layout means no
		// splash.
		LinearLayout Splash = ((LinearLayout) t.findViewById(R.id.SplashLayout));
		if (Splash != null && Splash.getVisibility() == View.VISIBLE) {
			bSplashVisible = true;
		}
		
		timing.eScreenID eCurScreen = t.getCurrentScreen();
		
		// While the splash screen is visible, only show these dialogs.
		if (bSplashVisible && 
		    eType != eDialogType.eDIALOG_COPYFILES && 
		    eType != eDialogType.eDIALOG_NOMEM &&
		    eType != eDialogType.eDIALOG_FAILED_TO_CONNECT_TO_MARKET && 
		    eType != eDialogType.eDIALOG_BILLING_NOT_SUPPORTED) {
			bRetVal = false;
		}
		// Only the four sign-up and login types are allowed on the account screen. These all have
		// ordinals below 23, so when called from showNewDialog, every type that reaches this check
		// is refused on that screen. Example: eDIALOG_NOMEM with no splash on eAccountScreen
		// returns false.
		if (bRetVal && eCurScreen == timing.eScreenID.eAccountScreen && eType != eDialogType.eDIALOG_SIGNUP_SUCCESS &&
			eType != eDialogType.eDIALOG_SIGNUP_FAILED &&
			eType != eDialogType.eDIALOG_LOGIN_SUCCESS &&
			eType != eDialogType.eDIALOG_LOGIN_FAILED) {
			// On accounts screen, only show some login/sign up dialogs.
			bRetVal = false;
		}
		// Only these three session types are blocked on the setup screen; every other type passes.
		if (bRetVal && eCurScreen == timing.eScreenID.eSetupScreen) {
			// Don't show these session dialogs on the setup screen.
			if (eType == eDialogType.eDIALOG_SESSION_LIVE ||
				eType == eDialogType.eDIALOG_SESSION_FINISHED ||
				eType == eDialogType.eDIALOG_SESSION_AVAILABLE) {
				bRetVal = false;
			}
		}
		
		return bRetVal;
	}
	
	/**
	 * Entry point for dialog messages. iType and iMsgType are ordinals, and an out-of-range value
	 * throws ArrayIndexOutOfBoundsException at the values() lookups.
	 */
	static void processDialogMsg(int iType, int iMsgType, String sMsg, float fMsg) {
		eDialogType[] typeVals = eDialogType.values();
		eDialogType eType = typeVals[iType];
		
		eDialogMsgType[] msgVals = eDialogMsgType.values();
		eDialogMsgType eMsgType = msgVals[iMsgType];
		
		timing t = timing.getTimingObject();
		
		// fMsg carries progress as a fraction, and only eDIALOG_DL_RACEPACK and
		// eDIALOG_INFOBASE_UPDATING respond to it.
		if (eMsgType == eDialogMsgType.eDIALOG_MSG_SET_PROG) {
			switch(eType) {
			case eDIALOG_DL_RACEPACK: {
				// The fraction is scaled and truncated toward zero, not rounded: 0.42 gives 42 and
				// 0.999 gives 99. The result feeds setDialogProgress, which expects 0 to 100.
				int iProgress = (int)(100.0f * fMsg);

				setDialogProgress(t.progressDialog, iProgress);	
				break;
			}
			case eDIALOG_INFOBASE_UPDATING:
				if (t.progressView != null) {
					// The show is posted through a new Handler bound to the calling thread's
					// Looper, so the text update below runs first and the view appears afterwards.
					// Calling this from a thread with no Looper makes new Handler() throw.
					if (t.progressView.getVisibility() == View.INVISIBLE) {
						(new Handler()).post(new Runnable() {

							@Override
							public void run() {			
								timing t = timing.getTimingObject();					
								t.progressView.setVisibility(View.VISIBLE);								
							}
						});
					}

					// For this type, progress appears as text on a view, not in a dialog.
					TextView progressText = ((TextView) t.findViewById(R.id.ProgressTextView01));
					
					int iProgress = (int)(100.0f * fMsg);
					
					if (progressText != null) {
						progressText.setTextColor(Color.argb(255, 255, 255, 255));
						// The translated prefix and the percentage are joined with no separator,
						// for example the prefix followed by 42 and then %.
						progressText.setText(t.getCTranslation("Updating info...") + iProgress + "%");
					}
				}
				break;
			default:
				break;
			}
		}
		else if (eMsgType == eDialogMsgType.eDIALOG_MSG_SET_BODY) {
			// The body message ignores eType and only updates the session can't join dialog, and
			// only while it is showing; otherwise the text is dropped.
			if (t.sessionCantJoinDialog != null &&
				t.sessionCantJoinDialog.isShowing())
				t.sessionCantJoinDialog.setMessage(sMsg);
		}
		else if (eMsgType == eDialogMsgType.eDIALOG_MSG_DISMISS) {
			// Set for types that are a plain view rather than a dialog, so that the dialog dismiss
			// below is skipped for them.
			boolean bNotADialog = false;
			
			switch(eType) {
			case eDIALOG_SESSION_CANT_JOIN:
				// The native callback comes first, then the reference is cleared so later SET_BODY
				// messages find null and do nothing.
				t.mDialogHandler.dismissedSessionModelCantJoinAlert();
				t.sessionCantJoinDialog = null;
				break;
			case eDIALOG_DL_RACEPACK:
				t.progressDialog = null;				
				break;
			case eDIALOG_CLEARING_CACHE:
				t.resetCacheDialog = null;
				break;
			// The infobase update is a view, so a dismiss only hides it again; the next progress
			// message will post it visible.
			case eDIALOG_INFOBASE_UPDATING:
				bNotADialog = true;
				if (t.progressView != null)
					t.progressView.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
			
			// Every other type, including those with no case above, is dismissed by ordinal with
			// no DialogInterface.
			if (!bNotADialog) {
				dismissNativeDialog(null, eType);
			}
		}
	}

	// Create a new dialog from a type, and a title and text/message.
	public static void createDialog(int iType, String sTitle, String sMsg, String sOkBtn, String sOtherBtn) {
		// iType must be a valid ordinal; an out-of-range value throws here, before any check
		// below.
		eDialogType[] values = eDialogType.values();
		eDialogType eType = values[iType];
		
		// Spins, without sleeping, while the flag is true. In this class the only write besides
		// its initial false is the reset to false at the end of onCreateDialog.
		while (bWaitingForDialogCreate) {
			timing.myDebug(timing.TAG,"Waiting for previous dialog to be created" + eType);
		}
		
		// The text must be stored before showDialog, because onCreateDialog reads these fields
		// rather than taking parameters.
		dialogTitle = sTitle;
		dialogText = sMsg;
		
		boolean bThrow = false;
		
		// Accepts ordinals 1 to 29, so only eDIALOG_TYPE_UNSET is refused at this point.
		// eDIALOG_COMMONC_END and the native-side types also pass, even though onCreateDialog has
		// no case for some of them.
		if (eType.ordinal() > eDialogType.eDIALOG_TYPE_UNSET.ordinal() &&
			eType.ordinal() < eDialogType.eNUM_DIALOG_TYPES.ordinal())
		{
			bThrow = true;
		}
		
		if (bThrow) {
			try {
				timing.myDebug(timing.TAG, " *** Showing new dialog: " + sTitle);
				timing t = timing.getTimingObject();
				// Any exception here is logged and swallowed, so the caller is not told that the
				// dialog failed to appear.
				t.showDialog(iType);
			}
			catch (Exception e) {
				// Log anything that goes wrong.
				timing.myDebug(timing.TAG, " *** Failed to show new dialog: " + sTitle);
				
				timing.myDebug(timing.TAG, "Will retry dialog");
			}
		}
	}

	// Call to initialise / instantiate a dialog of a specific type.
	public static Dialog onCreateDialog(final timing t, int id) {
		// Stays null for any type without a case in the switch, such as eDIALOG_TIPS's neighbours
		// eDIALOG_CELL_SUB_GENERIC or eDIALOG_PUSH_NOTIFICATION, and null is then returned.
		Dialog dialog = null;

		eDialogType[] values = eDialogType.values();
		eDialogType eID = values[id];

		// All button labels are translated up front, whether or not the chosen case uses them.
		String sOK = t.getCTranslation("OK");
		String sCancel = t.getCTranslation("Cancel");
		String sYes = t.getCTranslation("Yes");
		String sNo = t.getCTranslation("No");
		String sGoToStore = t.getCTranslation("Go to Store");
		String sGoToSetup = t.getCTranslation("Go to Setup");
		
		timing.myDebug(timing.TAG, "Creating dialog of type: " + eID + "...");
		
		switch (eID){
		case eDIALOG_GENERIC:
			AlertDialog.Builder generalDialogBuilder = new AlertDialog.Builder(t);
			generalDialogBuilder.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog, eDialogType.eDIALOG_GENERIC);
					
					// The app closes only when the message is exactly this untranslated text; any
					// other text just dismisses.
					if ("Please check the Market for a new version.".equals(dialogText))
					{
						t.finish();
					}
				}
			});

			dialog = generalDialogBuilder.create();
			timing.myDebug(timing.TAG, "Alert Dialog Created");
			break;
		case eDIALOG_SESSION_CANT_JOIN:
			String sBtnTitle;
			
			String sProdID = "";
			
			// Any TimingType other than "F1" falls to the second product id.
			if (t.TimingType.equals("F1"))
			{
				sProdID = "F1App2011.0000.SeasonPass";
			}
			else
			{
				sProdID = "MotoGP2011.0000.SeasonPass";
			}
						
			// The label is fixed when the dialog is built. The click handler checks the purchase
			// again, so the screen it opens can differ from the label if the purchase state has
			// changed since.
			if (t.isProductPurchased(sProdID))
			{
				sBtnTitle = sGoToSetup;
			}
			else
			{
				sBtnTitle = sGoToStore;
			}
			
			AlertDialog.Builder sessionCantJoinModelDialogBuilder = new AlertDialog.Builder(t);
			sessionCantJoinModelDialogBuilder.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					timing.myDebug(timing.TAG, " ****** dismissing Session can't join dialog");
					t.mDialogHandler.dismissedSessionModelCantJoinAlert();
					dismissDialog(dialog, eDialogType.eDIALOG_SESSION_CANT_JOIN);
				}
			})
			.setNegativeButton(sBtnTitle, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					timing.myDebug(timing.TAG, " ****** dismissing Session can't join dialog");
					t.mDialogHandler.dismissedSessionModelCantJoinAlert();
					dismissDialog(dialog, eDialogType.eDIALOG_SESSION_CANT_JOIN);
					
					String sProdID = "";
					
					if (t.TimingType.equals("F1"))
					{
						sProdID = "F1App2011.0000.SeasonPass";
					}
					else
					{
						sProdID = "MotoGP2011.0000.SeasonPass";
					}
					
					// Checked at click time, not reusing the value read when the dialog was built.
					boolean bFullAccess = t.isProductPurchased(sProdID);
					
					if (bFullAccess) {
						// User has full access, so show setup screen where they can join a session		
						t.changeToScreen(timing.eScreenID.eSetupScreen);
					}
					else {
						// Doesn't have full access to join a session
						t.changeToScreen(timing.eScreenID.eProductStoreScreen);
					}
				} 
			});

			// Called before create, and the dialog is stored on the timing object so that SET_BODY
			// messages can rewrite its text while it is showing.
			t.mDialogHandler.setupSessionCantJoinDialogUpdateThread();
			
			t.sessionCantJoinDialog = sessionCantJoinModelDialogBuilder.create();

			dialog = t.sessionCantJoinDialog;
			timing.myDebug(timing.TAG, "Session can't join dialog created");
			break;
		case eDIALOG_SESSION_LIVE:
			AlertDialog.Builder ynlm = new AlertDialog.Builder(t);
			// Access is read once here to choose the labels: allowed gives Yes and No, refused
			// gives OK and Go to Store. Each click asks again before acting.
			boolean bAllowJoin = t.mDialogHandler.canAccessLiveSession();
			String strCancelBtn;
			
			if (bAllowJoin) {
				strCancelBtn = sNo;
			}
			else {
				strCancelBtn = sGoToStore;
			}
			
			// Reuses the String local declared in the session can't join case; Java switch cases
			// share one scope.
			sBtnTitle = (bAllowJoin) ? sYes : sOK;
			
			ynlm.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sBtnTitle, new DialogInterface.OnClickListener()
			{	
				public void onClick(DialogInterface dialog, int id)
				{
					t.mDialogHandler.dismissedSessionLiveAlert();
					
					// The native side is told of the dismissal first, then whether to go live is
					// decided, and the dialog is closed last.
					if (t.mDialogHandler.canAccessLiveSession()) {
						// if full access allowed, then go to live session 
						t.mDialogHandler.allowGoLive();
						// Clears the renderer's setup state after going live.
						t.renderer.setupDone = false;
					}						

					dismissDialog(dialog, eDialogType.eDIALOG_SESSION_LIVE);
				}
			})		
			.setNegativeButton(strCancelBtn, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					t.mDialogHandler.dismissedSessionLiveAlert();
					
					if (t.mDialogHandler.canAccessLiveSession()) {
						// Don't go to live, don't purchase anything, just dismiss.
					}								
					else {
						t.changeToScreen(timing.eScreenID.eProductStoreScreen);
					}

					dismissDialog(dialog, eDialogType.eDIALOG_SESSION_LIVE);
				}
			});

			dialog = ynlm.create();
			timing.myDebug(timing.TAG, "Yes No Live Message Dialog Created");
			break;
		case eDIALOG_SESSION_FINISHED:
			AlertDialog.Builder finishedModelDialogBuilder = new AlertDialog.Builder(t);
			finishedModelDialogBuilder.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					t.mDialogHandler.dismissedSessionFinishedAlert();
					dismissDialog(dialog, eDialogType.eDIALOG_SESSION_FINISHED);
				}
			});

			dialog = finishedModelDialogBuilder.create();	
			timing.myDebug(timing.TAG, "Session finished alert created");
			break;
		case eDIALOG_SESSION_AVAILABLE:
			AlertDialog.Builder ynm = new AlertDialog.Builder(t);
			ynm.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sYes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					t.mDialogHandler.allowDownloadRacepack();
					dismissDialog(dialog, eDialogType.eDIALOG_SESSION_AVAILABLE);
				}
			})		
			.setNegativeButton(sNo, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					t.mDialogHandler.declineDownloadRacepack();
					dismissDialog(dialog, eDialogType.eDIALOG_SESSION_AVAILABLE);
				}
			});

			dialog = ynm.create();
			timing.myDebug(timing.TAG, "Yes No Message Dialog Created");
			break;
		case eDIALOG_DL_RACEPACK:
			// The download dialog always shows this fixed untranslated message, replacing whatever
			// text createDialog staged.
			dialogText = "Downloading...";
			t.progressDialog = new ProgressDialog(t);
			t.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			t.progressDialog.setTitle(dialogTitle);
			t.progressDialog.setMessage(dialogText);
			t.progressDialog.setCancelable(false);	
			// Cancel is the only way to close this dialog from its UI, since it is not cancelable.
			// It tells native code to stop the download before dismissing.
			t.progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, sCancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					t.mDialogHandler.cancelDownload();
					dismissDialog(dialog, eDialogType.eDIALOG_DL_RACEPACK);
				}
			});
			// Kept on the timing object so that SET_PROG messages can move the bar; a DISMISS
			// message nulls it.
			dialog = t.progressDialog;
			timing.myDebug(timing.TAG, "Alert with Progress Dialog Created");
			break;
		case eDIALOG_INVALID_LICENSE:
			AlertDialog.Builder licenseDialogBuilder = new AlertDialog.Builder(t);
			licenseDialogBuilder.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog, eDialogType.eDIALOG_INVALID_LICENSE);
					t.finish();
				}
			});

			dialog = licenseDialogBuilder.create();			
			timing.myDebug(timing.TAG, "License error alert dialog created");
			break;
		case eDIALOG_CLEAR_CACHE_CONFIRM:
			AlertDialog.Builder resetconfirm = new AlertDialog.Builder(t);
			resetconfirm.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sYes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog, eDialogType.eDIALOG_CLEAR_CACHE_CONFIRM);
					// The reset starts only after the confirm dialog has been dismissed.
					t.resetCache();
				}
			})
			.setNegativeButton(sNo, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{						
					dismissDialog(dialog, eDialogType.eDIALOG_CLEAR_CACHE_CONFIRM);
				}
			});

			dialog = resetconfirm.create();
			timing.myDebug(timing.TAG, "Reset Confirm Dialog Created");		
			break;
		case eDIALOG_CLEARING_CACHE: 
			// Has no buttons and no title, and is not cancelable, so only a DISMISS message or
			// another dismissDialog call closes it; DISMISS also nulls this reference.
			t.resetCacheDialog = new ProgressDialog(t);
			t.resetCacheDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			t.resetCacheDialog.setMessage(dialogText);
			t.resetCacheDialog.setCancelable(false);
			dialog = t.resetCacheDialog;
			timing.myDebug(timing.TAG, "Reset Cache Dialog Created");
			break;
		case eDIALOG_SIGNUP_SUCCESS:
			AlertDialog.Builder sbuilder = new AlertDialog.Builder(t);
			sbuilder.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// After a success, the account screen is closed before the dialog; a failure
					// leaves that screen open.
					accountManager.dismissUserAccountScreen();
					dismissDialog(dialog, eDialogType.eDIALOG_SIGNUP_SUCCESS);
				}
			});

			dialog = sbuilder.create();
			timing.myDebug(timing.TAG, "Signup success dialog created");

			break;
		case eDIALOG_SIGNUP_FAILED:
			AlertDialog.Builder sbuilderFailed = new AlertDialog.Builder(t);
			sbuilderFailed.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog, eDialogType.eDIALOG_SIGNUP_FAILED);
				}
			});

			dialog = sbuilderFailed.create();
			timing.myDebug(timing.TAG, "Signup failed dialog created");
			break;
		case eDIALOG_LOGIN_SUCCESS:
			AlertDialog.Builder lbuilder = new AlertDialog.Builder(t);
			lbuilder.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					accountManager.dismissUserAccountScreen();
					dismissDialog(dialog, eDialogType.eDIALOG_LOGIN_SUCCESS);
				}
			});

			dialog = lbuilder.create();
			timing.myDebug(timing.TAG, "Login success dialog created");			
			break;
		case eDIALOG_LOGIN_FAILED:
			AlertDialog.Builder lbuilderFailed = new AlertDialog.Builder(t);
			lbuilderFailed.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog, eDialogType.eDIALOG_LOGIN_FAILED);
				}
			});

			dialog = lbuilderFailed.create();
			timing.myDebug(timing.TAG, "Login failed dialog created");
			break;
		case eDIALOG_NEWS_ARTICLE_LOADING:
			t.newsDialog = new ProgressDialog(t);
			t.newsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			t.newsDialog.setMessage(dialogText);
			t.newsDialog.setCancelable(false);
			dialog = t.newsDialog;
			// In this case, and the video one, dialogTitle is never shown as a title. It is passed
			// on as the argument that selects the article to load.
			t.setupNewsArticle(dialogTitle);
			timing.myDebug(timing.TAG, "News Dialog Created");
			break;
		case eDIALOG_VIDEO_ARTICLE_LOADING:
			t.newsDialog = new ProgressDialog(t);
			// The same field as the news case is reused, so a new video dialog replaces any news
			// dialog reference.
			t.newsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			t.newsDialog.setMessage(dialogText);
			t.newsDialog.setCancelable(false);
			dialog = t.newsDialog;
			t.setupVideoArticle(dialogTitle);
			timing.myDebug(timing.TAG, "News Dialog Created");
			break;
		case eDIALOG_TIPS:
			AlertDialog.Builder tipsDialog = new AlertDialog.Builder(t);
			String sTurnOff = t.getCTranslation("Turn off tips");
			
			tipsDialog.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{										
					dismissDialog(dialog, eDialogType.eDIALOG_TIPS);
				}		
			})			
			.setNegativeButton(sTurnOff, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{						
					dismissDialog(dialog, eDialogType.eDIALOG_TIPS);
					// Writes 0 to the tips preference after dismissing; plain OK leaves the
					// preference unchanged.
					t.setCPrefShowTips(0);					
				}
			});

			dialog = tipsDialog.create();
			timing.myDebug(timing.TAG, "Tips Dialog Created");
			
			break;
		case eDIALOG_FEATURE_NOT_AVAIL:
			AlertDialog.Builder featureBuilder = new AlertDialog.Builder(t);
			featureBuilder.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog, eDialogType.eDIALOG_FEATURE_NOT_AVAIL);
				}
			})
			.setNegativeButton(sGoToStore, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{					
					dismissDialog(dialog, eDialogType.eDIALOG_FEATURE_NOT_AVAIL);
					t.changeToScreen(timing.eScreenID.eProductStoreScreen);						
				}
			});

			dialog = featureBuilder.create();
			timing.myDebug(timing.TAG, "Feature not available dialog created");
			break;
		case eDIALOG_COPYFILES:
			// This case and the next two build bare progress dialogs kept on the timing object,
			// with no buttons and not cancelable, so code elsewhere must dismiss them.
			t.copyfilesDialog = new ProgressDialog(t);
			t.copyfilesDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			t.copyfilesDialog.setMessage(dialogText);
			t.copyfilesDialog.setCancelable(false);
			dialog = t.copyfilesDialog;	
			timing.myDebug(timing.TAG, "Copyfiles Dialog Created");
			break;
		case eDIALOG_SETUP_LOADING:
			t.setupDialog = new ProgressDialog(t);
			t.setupDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			t.setupDialog.setMessage(dialogText);
			t.setupDialog.setCancelable(false);
			dialog = t.setupDialog;
			timing.myDebug(timing.TAG, "Settings Dialog Created");
			break;
		case eDIALOG_INFOBASE_LOADING:
			t.infobaseDialog = new ProgressDialog(t);
			t.infobaseDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			t.infobaseDialog.setMessage(dialogText);
			t.infobaseDialog.setCancelable(false);
			dialog = t.infobaseDialog;
			timing.myDebug(timing.TAG, "Infobase Progress Dialog Created");
			break;
		case eDIALOG_NOMEM:
			AlertDialog.Builder nomem = new AlertDialog.Builder(t);
			// Has no title, unlike the other alerts; OK closes the app.
			nomem.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog, eDialogType.eDIALOG_NOMEM);
					t.finish();
				}
			});

			dialog = nomem.create();
			timing.myDebug(timing.TAG, "No Mem Dialog Created");
			break;
			
		case eDIALOG_FAILED_TO_CONNECT_TO_MARKET:
			AlertDialog.Builder mfailedbuilder = new AlertDialog.Builder(t);
			mfailedbuilder.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog, eDialogType.eDIALOG_FAILED_TO_CONNECT_TO_MARKET);

				}
			});

			dialog = mfailedbuilder.create();
			timing.myDebug(timing.TAG, "Failed to connect to the market dialog created");

			break;
			
		case eDIALOG_BILLING_NOT_SUPPORTED:
			AlertDialog.Builder billbuilderFailed = new AlertDialog.Builder(t);
			billbuilderFailed.setTitle(dialogTitle)
			.setMessage(dialogText)
			.setCancelable(false)
			.setPositiveButton(sOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissDialog(dialog, eDialogType.eDIALOG_BILLING_NOT_SUPPORTED);
				}
			});

			dialog = billbuilderFailed.create();
			timing.myDebug(timing.TAG, "Billing not supported dialog created");
			break;
			
		}
		
		// Cleared on every path, including when no case matched and the dialog is null, so a
		// createDialog call waiting in its loop can go on.
		bWaitingForDialogCreate = false;
		
		// May return null for types without a case.
		return dialog;
	}
};
