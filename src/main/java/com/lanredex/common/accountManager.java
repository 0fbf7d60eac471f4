/*
 * Drives the user account screens: it builds a WebView page for logging in or editing account
 * details, exposes AccountJavaScriptInterface to the page's script as userpage, and posts form
 * values to server URLs taken from the timing object. A login starts in preLogin, which stores the
 * credentials in fields and starts a license check; the checker's callback reaches login through
 * processLogin, which posts the credentials with the check's response code, signature and nonce,
 * then clears the fields. Signup posts a new account and on success runs a silent preLogin, whose
 * login ends by calling signupComplete. Translated labels for each page go to one shared trans.js,
 * and busy indicator changes are posted to the UI queue.
 */
package com.lanredex.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.licensing.ExtLicenseValidator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.NullDeviceLimiter;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.StrictPolicy;
import com.lanredex.motogp2011.basic.R;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Holds the state of one login attempt only; the Done button handler creates a fresh instance, and
 * the inner interface writes the fields of the instance that created it.
 */
public class accountManager {

	/**
	 * Credentials of the login in progress, set by preLogin and read by login, which resets both
	 * to empty strings when it finishes.
	 */
	private String mUser;
	private String mPass;
	/**
	 * When true, login shows no dialogs and reports its outcome through signupComplete instead.
	 */
	boolean mSilentLogin;
	/**
	 * Created anew in preLogin for each check and handed to both the validator and checkAccess.
	 */
	public LicenseCheckerCallback mLicenseCheckerCallback;

	/**
	 * Receives the license checker's results; processLogin alone carries the flow on, handing the
	 * response code, signature and nonce to the enclosing instance's login.
	 */
	public class MyExtLicenseCheckerCallback implements
			LicenseCheckerCallback {
		@Override
		public void processLogin(long iTransResCode, String sSignature, int iNonce) {
			login(iTransResCode, sSignature, iNonce);
		}
		
		@Override
		public void allow() {
			timing t = timing.getTimingObject();

			if (t.isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
		}

		@Override
		public void dontAllow() {
			timing t = timing.getTimingObject();
			
			if (t.isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			timing t = timing.getTimingObject();
			
			if (t.isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
		}
	}

	// Escapes a value for use in a URL query string
	private static String encodeParam(String sValue) {
		// A null value yields null, which the callers' StringBuilder.append or string
		// concatenation then write out as the text null.
		if (sValue == null) {
			return null;
		}
		// UTF-8 is a charset every Java platform must support, so the fallback that returns the
		// raw value is not expected to run; a space, for example, comes back as +.
		try {
			return URLEncoder.encode(sValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return sValue;
		}
	}

	/**
	 * Finishes the login against the server once the license check has reported. It needs mUser
	 * and mPass set by preLogin. A 200 reply is scanned for passed= and license=; a passing reply
	 * stores the user and key through updateAppForLoginStatus. Dialogs appear only for non-silent
	 * logins. A non-200 reply, or one without passed=, shows nothing and leaves bLoggedIn false.
	 */
	public void login(long iTransResCode, String sSignature, int iNonce) {
		timing t = timing.getTimingObject();
		HttpResponse response = null;
		boolean bLoggedIn = false;
		WebView wv = (WebView) t.findViewById(R.id.account_webview);
		// Hides the soft keyboard over the account page before any result dialog appears.
		dismissOnScreenKeyboard(wv);
		
		try {
			String sPass = t.getCHexEncMD5Hash(mPass);
			String sUDID = t.getCUDID();
			// The salted UDID value is computed from sPass, the hashed password, which is the same
			// value sent as password.
			String sSUDID = t.getCSaltedUDIDHash(sPass);
			
			HttpClient httpclient = new DefaultHttpClient();
			StringBuilder strbuild = new StringBuilder();
			// username= is appended straight after this URL, so it has to end where the first
			// query parameter can begin; only the username goes through encodeParam, and every
			// other value is appended as it is.
			String sUrl = t.getCServerCheckLoginURL();
			strbuild.append(sUrl);
			strbuild.append("username=");
			strbuild.append(encodeParam(mUser));
			strbuild.append("&password=");
			strbuild.append(sPass);
			strbuild.append("&UDID=");
			strbuild.append(sUDID);
			strbuild.append("&sUDID=");
			strbuild.append(sSUDID);
			strbuild.append("&svr_response=");
			strbuild.append(Long.toString(iTransResCode));
			strbuild.append("&svr_signature=");
			strbuild.append(sSignature);
			strbuild.append("&svr_nonce=");
			strbuild.append(Integer.toString(iNonce));
			
			HttpPost post = new HttpPost(strbuild.toString());
			post.setHeader("User-Agent", t.getCCustomUserAgent());
			response = httpclient.execute(post);
			// The indicator is hidden as soon as the request returns and before the reply is read,
			// so it also clears on a non-200 status.
			hideBusyIndicator();
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				String sResponse = EntityUtils.toString(response.getEntity());
				// Removing all whitespace lets the tag searches match spaced or wrapped output,
				// e.g. passed = 1 becomes passed=1.
				sResponse = sResponse.replaceAll("\\s", "");
				
                String sPassedTag = "passed=";
                int i = sResponse.indexOf(sPassedTag);
                if (i > -1) {
                    // Only the character right after passed= decides the outcome, and only '1'
                    // counts as authorised.
                    char cPassed = sResponse.charAt(i + sPassedTag.length());
                    if (cPassed == '1') {
                    	// Authorised to use App
                    	String sKey = "";
                    	
                        // Extract key
                        String sLicenseTag = "license=";
                        i = sResponse.indexOf(sLicenseTag);
                        if (i > -1) {
                        	// Extract valid key
                            int iEnd = sResponse.indexOf('"',i+sLicenseTag.length()+1);
                            if (iEnd > -1) {
	                        	sKey = sResponse.substring(i+sLicenseTag.length()+1,iEnd);
                            }
                        }
                        
                    	// Runs whether or not a key was found, so an authorised user whose reply
                    	// has no license= tag is stored with an empty key.
                    	t.updateAppForLoginStatus(mUser,sKey);
                    	bLoggedIn = true;
                    	if (!mSilentLogin) {
                    		String sMsg = t.getCTranslation(" successfully logged in.");
                    		dialogHandler.showNewDialog("",
                    				mUser + sMsg,
                    				dialogHandler.eDialogType.eDIALOG_LOGIN_SUCCESS);
                    	}
                    } else {
                    	// Not authorised to use App
                    	if (!mSilentLogin) {
                    		String sMsg = t.getCTranslation("Invalid Username / Password. Please try again.");
                    		dialogHandler.showNewDialog("", sMsg,
                    				dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
                    	}
                    }
                }
			}
		} catch (IOException e) {
			// A network failure ends with bLoggedIn still false; only non-silent logins get the
			// connection dialog, while silent ones report through signupComplete below.
			hideBusyIndicator();
			if (!mSilentLogin) {
				String sMsg = t.getCTranslation("Failed to log in. Please check your connection and try again.");
				dialogHandler.showNewDialog("", sMsg, dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
			}
		}
		if (mSilentLogin) {
			// The silent login that follows a signup ends it
			new AccountJavaScriptInterface().signupComplete(mUser, bLoggedIn);
		}
		// With the credentials cleared, a later login without a fresh preLogin would send empty
		// values.
		mUser = "";
		mPass = "";
	}

	/**
	 * Methods the account pages' script calls through the name userpage, registered in
	 * setupBrowser; the class keeps no fields of its own and looks up the timing object on each
	 * call.
	 */
	final class AccountJavaScriptInterface {
		
		/**
		 * Shows a login-failed dialog and returns false for an empty name or one lacking @; any
		 * other string passes, e.g. a@ is accepted. The argument must be non-null.
		 */
		private boolean checkUserField(String sUsername) {
			boolean bRetVal = true;
			timing t = timing.getTimingObject();
			
			if (sUsername.length() == 0) {
				String sErrMsg = t.getCTranslation("Email field empty, please try again.");
        		dialogHandler.showNewDialog("",
        				sErrMsg,
	        			dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
				bRetVal = false;
			} else {
				// Must be an email address - make sure it at least contains an @ symbol ...
				boolean bAtFound = sUsername.contains("@");
				if (!bAtFound) {
					String sErrMsg = t.getCTranslation("Invalid email address, please try again.");
	        		dialogHandler.showNewDialog("",
	        				sErrMsg,
		        			dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
					bRetVal = false;
				}
			}
			
			return bRetVal;
		}

		/**
		 * Validates the fields and, if they pass, starts the license check whose callback leads to
		 * login. The busy indicator is shown first and hidden on each validation failure; on the
		 * check path it stays visible until login hides it. signup calls this with bSilent true.
		 */
		public void preLogin(String sUser, String sPass, boolean bSilent) {
			showBusyIndicator();
			
			// Stored before validation so that login, reached later through the callback, can read
			// them.
			mUser = sUser;
			mPass = sPass;
			mSilentLogin = bSilent;
			
			timing t = timing.getTimingObject();
			
			boolean bUserFieldOK = checkUserField(sUser);
			if (bUserFieldOK) {
				if (sPass.length() == 0) {
					hideBusyIndicator();
					String sErrMsg = t.getCTranslation("Password field empty, please try again.");
	        		dialogHandler.showNewDialog("",
	        				sErrMsg,
		        			dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
				}
				else {
					mLicenseCheckerCallback = new MyExtLicenseCheckerCallback();

					// The extras must carry the KEY string handed to LicenseChecker below.
					Bundle b = t.getIntent().getExtras();
			        	
					Settings.Secure.getString(t.getContentResolver(), Settings.Secure.ANDROID_ID);
				        Policy policy = new StrictPolicy();
				        String sPackageName = t.getPackageName();
		
				        // Construct the LicenseValidator with a custom policy. Use a custom callback
				        // that provides client-side LVL.
				        ExtLicenseValidator validator = new
				            ExtLicenseValidator(policy, new NullDeviceLimiter(), mLicenseCheckerCallback,
				                LicenseChecker.generateNonce(), sPackageName, LicenseChecker.getVersionCode(t, sPackageName));
		
				        // Initiate client-side LVL.
				        t.mChecker = new LicenseChecker(t, policy, b.getString("KEY"), validator);
				        // The callback given here is the same object the validator was built with.
				        t.mChecker.checkAccess(mLicenseCheckerCallback);
			 	}
			} else {
				hideBusyIndicator();
			}
		}
		
		/**
		 * Fills the manage page's email field with the stored username.
		 */
		public void editUserDidShow() {
			// Show Email for given user
			timing t = timing.getTimingObject();
			String sUsername = t.getCPrefLoggedInUsername();
			
			WebView wv = (WebView) t.findViewById(R.id.account_webview);
			if (wv != null) {
				// Backslashes are doubled before quotes are escaped; the reverse order would
				// double the backslash added for each quote. Example: a"b\c becomes a\"b\\c, which
				// fits inside the double-quoted argument to fillEmail. A null username fills an
				// empty string.
				String sEscaped = (sUsername == null) ? "" : sUsername.replace("\\", "\\\\").replace("\"", "\\\"");
		        wv.loadUrl(String.format("javascript:fillEmail(\"%s\");", sEscaped));
			}
		}

		/**
		 * Checks the form, then posts the old and new credentials to the account edit URL. Checks
		 * run in order: username, non-empty current password, then new and confirm matching; the
		 * first failure shows its dialog and nothing is sent. The reply is tested for the
		 * duplicate tag, then wrongpassword, then success=, so a reply holding the first two
		 * counts as a duplicate.
		 */
		public void editUser(String sNewUser, String sOldPass, String sNewPass, String sConfNewPass) {
			boolean bGotResponse = false;
			timing t = timing.getTimingObject();
			
			boolean bUserFieldOK = checkUserField(sNewUser);
			if (bUserFieldOK) {
				if (sOldPass.length() == 0) {
					String sMsg = t.getCTranslation("Current password field empty, please try again.");
	        		dialogHandler.showNewDialog("",
	        				sMsg,
		        			dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
				}
				else if (!sNewPass.equals(sConfNewPass)) {
					String sMsg = t.getCTranslation("New password and confirmed new password don't match, please try again.");
	        		dialogHandler.showNewDialog("",
	        				sMsg,
		        			dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
				}
				else {
					// Try and make pw change
					String sOldUser = t.getCPrefLoggedInUsername();
					String sOldHashPass = t.getCHexEncMD5Hash(sOldPass);
					String sNewHashPass = t.getCHexEncMD5Hash(sNewPass);
					String sUDID = t.getCUDID();
					// As in login, the salted value comes from the hashed password being sent,
					// here the old one.
					String sSaltedUDID = t.getCSaltedUDIDHash(sOldHashPass);

					String sURL = t.getCServerAccountEditURL();
					sURL += "oldusername=";
					sURL += encodeParam(sOldUser);
					sURL += "&oldpassword=";
					sURL += sOldHashPass;
					sURL += "&newusername=";
					sURL += encodeParam(sNewUser);
					sURL += "&newpassword=";
					sURL += sNewHashPass;
					sURL += "&UDID=";
					sURL += sUDID;
					sURL += "&sUDID=";
					sURL += sSaltedUDID;
					// Logs the base URL only, not the built one with its parameters.
					timing.myDebug(timing.TAG,"Edit user request: " + t.getCServerAccountEditURL());
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(sURL);
					post.setHeader("User-Agent", t.getCCustomUserAgent());

					HttpResponse response;
					try {
						response = httpclient.execute(post);
						if (response.getStatusLine().getStatusCode() == 200) {
							String sSuccessTag = "success=";
							String sWrongPassTag = "wrongpassword";
							String sDupTag = "Error: Duplicate entry";
							String sResponseStr = EntityUtils.toString(response.getEntity());
							if (sResponseStr.contains(sDupTag)) {
								bGotResponse = true;
								String sMsg = t.getCTranslation("A user with that Username already exists, please try again.");
		        				dialogHandler.showNewDialog("", sMsg,
		        						dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
							} else if (sResponseStr.contains(sWrongPassTag)){
								bGotResponse = true;
								String sMsg = "Incorrect password. Please try again.";
		        				dialogHandler.showNewDialog("", sMsg,
				    					dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
							} else if (sResponseStr.contains(sSuccessTag)) {
								bGotResponse = true;
								// success= followed by any other character still counts as a
								// reply, so no failure dialog appears, yet the stored login is
								// left unchanged.
								char cSuccess = sResponseStr.charAt(sResponseStr.indexOf(sSuccessTag, 0) + sSuccessTag.length());
								if (cSuccess == '1') {
									// A null key is passed here, while login and signup pass a
									// string.
									t.updateAppForLoginStatus(sNewUser,null);
					    			
			    					String sMsg = sNewUser + t.getCTranslation(" successfully updated account details.");
			    					dialogHandler.showNewDialog("", sMsg,
			    	    					dialogHandler.eDialogType.eDIALOG_LOGIN_SUCCESS);
								}
							}
						}
					} catch (IOException e) {
					}
					
					// Reached after an IOException, a non-200 status or a reply holding none of
					// the three tags, since bGotResponse is set only inside those branches; %s is
					// replaced with the support address.
					if (!bGotResponse) {
						String sMsg = t.getCTranslation("Failed to update account details. Please check your connection and try again. If this problem persists please contact %s.");
						sMsg = sMsg.replace("%s", t.getCSupportEmail());
        				dialogHandler.showNewDialog("", sMsg,
                				dialogHandler.eDialogType.eDIALOG_LOGIN_FAILED);
					}
				}
			}
		}

		/**
		 * Opens the reset URL in an external viewer and finishes the current activity, leaving the
		 * account screen.
		 */
		public void resetPassword() {
			timing t = timing.getTimingObject();
			String url = t.getCResetPasswordURL();
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			t.startActivity(i);
			t.finish();
		}

		/**
		 * Writes the signup page's translations, validates the form and posts a new account.
		 * Returns true only when the reply contains passed=1; validation failures, a duplicate
		 * reply, any other reply, a non-200 status or an IOException return false, and of these
		 * only the non-200 status shows no dialog. On success the license key, if present, is
		 * stored and a silent login follows.
		 */
		public boolean signup(String sUsername, String sPassword, String sPasswordConfirm) {
			boolean bGotResponse = false;
			timing t = timing.getTimingObject();
			String javaScriptTranslations = new String("");

			//first write out the strings
			javaScriptTranslations += "var trans = \n";
			javaScriptTranslations += "{\n";
			// Each entry maps the English label the page shows to its translation.
			javaScriptTranslations += "    \"EMAIL ADDRESS:\"        : \"" + t.getCTranslation("EMAIL ADDRESS:") + "\",\n";
			javaScriptTranslations += "    \"PASSWORD:\"             : \"" + t.getCTranslation("PASSWORD:") + "\",\n";
			javaScriptTranslations += "    \"CONFIRM PASSWORD:\"     : \"" + t.getCTranslation("CONFIRM PASSWORD:") + "\",\n";
			javaScriptTranslations += "    \">SIGN UP\"              : \"" + t.getCTranslation(">SIGN UP")+ "\",\n";
			javaScriptTranslations += "    \"THIS MUST BE A VALID EMAIL ADDRESS\"                 : \"" + t.getCTranslation("THIS MUST BE A VALID EMAIL ADDRESS") + "\",\n";
			javaScriptTranslations += "    \"*Note - these details can be used on lanredex.com\" : \"" + t.getCTranslation("*Note - these details can be used on lanredex.com") + "\"\n";
			javaScriptTranslations += "};\n";
			javaScriptTranslations += "changeStringsToLang();\n";
			
			// The file is rewritten on every call, before and regardless of the field checks; a
			// failed write is ignored and the page keeps whatever trans.js already held.
			String fileName = new String(t.getCachePath() + "/scripts/trans.js");
			try
			{
				FileWriter jsFileWriter = new FileWriter(fileName);
				try {
					jsFileWriter.write(javaScriptTranslations);
				} finally {
					jsFileWriter.close();
				}
			}
			catch (Exception e)
			{ 
			}

			boolean bUserFieldOK = checkUserField(sUsername);
			if (bUserFieldOK) {
				if (sPassword.length() == 0) {
					String sErrMsg = t.getCTranslation("Password field empty, please try again.");
	        		dialogHandler.showNewDialog("",
	        				sErrMsg,
		        			dialogHandler.eDialogType.eDIALOG_SIGNUP_FAILED);
				}
				else if (!sPassword.equals(sPasswordConfirm)) {
					String sErrMsg = t.getCTranslation("New password and confirmed new password don't match, please try again.");
	        		dialogHandler.showNewDialog("",
	        				sErrMsg,
		        			dialogHandler.eDialogType.eDIALOG_SIGNUP_FAILED);
				}
				else {
					String sUDID = t.getCUDID();
					// Try and create a new account
					String sHashedPass = t.getCHexEncMD5Hash(sPassword);
					
					String sSaltedUDID = t.getCSaltedUDIDHash(sHashedPass);
					
					String sURL = t.getCServerSignupURL();
					sURL += "username=";
					sURL += encodeParam(sUsername);
					sURL += "&password=";
					sURL += sHashedPass;
					sURL += "&UDID=";
					sURL += sUDID;
					sURL += "&sUDID=";
					sURL += sSaltedUDID;
					timing.myDebug(timing.TAG,"Request URL" + t.getCServerSignupURL());

					HttpClient httpclient;
					try {
						httpclient = new DefaultHttpClient();
						HttpPost post = new HttpPost(sURL);
						post.setHeader("User-Agent", t.getCCustomUserAgent());
						HttpResponse response;
						response = httpclient.execute(post);
						if (response.getStatusLine().getStatusCode() == 200) {
							String sSuccessTag = "passed=";
							String sDupTag = "Error: Duplicate entry";
							String sResponseStr = EntityUtils.toString(response.getEntity());
							if (sResponseStr.contains(sDupTag)) {
								String sMsg = t.getCTranslation("A user with that Username already exists, please try again.");
		        				dialogHandler.showNewDialog("", sMsg,
		        						dialogHandler.eDialogType.eDIALOG_SIGNUP_FAILED);
							} else if (sResponseStr.contains(sSuccessTag + "1")) {
								bGotResponse = true;
								// Add Licence if it exists ...
								String sLicenseTag = "license=";
								String sLicenseKey = "";
								if (sResponseStr.contains(sLicenseTag)) {
									// As in login, the key starts one character past license= and
									// ends at the next double quote; here the reply keeps its
									// whitespace.
									int iStart = sResponseStr.indexOf(sLicenseTag)+sLicenseTag.length()+1;
									int iEnd = sResponseStr.indexOf('"',iStart);
									sLicenseKey = sResponseStr.substring(iStart,iEnd); 
								}
									
								// The user and key are stored before the silent login, so they
								// stay saved even if that login fails.
								t.updateAppForLoginStatus(sUsername,sLicenseKey);
								
								preLogin(sUsername, sPassword, true); // Log in silently; login() then calls signupComplete
							}
							else {
								String sMsg = t.getCTranslation("The App has failed to make a signup request. Please check your connection and try again. If this problem persists please contact %s.");
								sMsg = sMsg.replace("%s", t.getCSupportEmail());
		        				dialogHandler.showNewDialog("", sMsg,
			                				dialogHandler.eDialogType.eDIALOG_SIGNUP_FAILED);
							}
						}
					} catch (IOException e) {
						String sMsg = t.getCTranslation("The App has failed to make a signup request. Please check your connection and try again. If this problem persists please contact %s.");
						sMsg = sMsg.replace("%s", t.getCSupportEmail());
						dialogHandler.showNewDialog("", sMsg, dialogHandler.eDialogType.eDIALOG_SIGNUP_FAILED);
					}
				}
			}
			
			return(bGotResponse);
		}	
	
		/**
		 * Ends the signup flow from login's silent branch: true shows the success dialog with the
		 * username; false says the account was created but sign-in failed, with %s replaced by the
		 * support address.
		 */
		public void signupComplete(String sUsername, boolean bGotResponse) {
			timing t = timing.getTimingObject();
			if (bGotResponse) {
				String sMsg = t.getCTranslation(" successfully logged in. Hit ok to return back to the App.");
    			dialogHandler.showNewDialog("",
    					sUsername + sMsg,
    					dialogHandler.eDialogType.eDIALOG_SIGNUP_SUCCESS);
			} else {
				String sErrMsg = t.getCTranslation("You have successfully signed up with www.lanredex.com but the App has failed to sign in. Please check your connection and try again via the login button on the settings page. If this problem persists please contact %s");
				sErrMsg = sErrMsg.replace("%s", t.getCSupportEmail());
				dialogHandler.showNewDialog("", sErrMsg,
            			dialogHandler.eDialogType.eDIALOG_GENERIC);
			}
		}
	
		/**
		 * Like resetPassword, opens an external URL and finishes the activity.
		 */
		public void buyAppExternal() {
			timing t = timing.getTimingObject();
			String url = t.getCBuyAppExternalURL();
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			t.startActivity(i);
			t.finish();
		}
		
	}

	/**
	 * Uses the window token of the given view, which must be non-null.
	 */
	private void dismissOnScreenKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)   
				    timing.getTimingObject().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);	
	}
	
	/**
	 * Builds the login page: shared setup, then this page's labels written to trans.js, then
	 * account_login.html loaded from the cache path. The file is written before loadUrl so the
	 * page finds these labels rather than those of the last page set up.
	 */
	private void setupBrowserForLogin() {
		setupBrowser();
		timing t = timing.getTimingObject();
		String javaScriptTranslations = new String("");

		//first write out the strings
		javaScriptTranslations += "var trans = \n";
		javaScriptTranslations += "{\n";
		javaScriptTranslations += "    \"EMAIL ADDRESS:\"         : \"" + t.getCTranslation("EMAIL ADDRESS:") + "\",\n";
		javaScriptTranslations += "    \"PASSWORD:\"              : \"" + t.getCTranslation("PASSWORD:") + "\",\n";
		javaScriptTranslations += "    \"LOG IN\"                 : \"" + t.getCTranslation("LOG IN") + "\",\n";
		javaScriptTranslations += "    \"> RESET PASSWORD?\"      : \"" + t.getCTranslation("> RESET PASSWORD?") + "\",\n";
		javaScriptTranslations += "    \">> SIGN UP NOW!\"        : \"" + t.getCTranslation(">> SIGN UP NOW!") + "\",\n";
		javaScriptTranslations += "    \"> SIGN UP NOW!\"         : \"" + t.getCTranslation("> SIGN UP NOW!") + "\"\n";
		javaScriptTranslations += "};\n";
		javaScriptTranslations += "changeStringsToLang();\n";
		
		String fileName = new String(t.getCachePath() + "/scripts/trans.js");
		try
		{
			FileWriter jsFileWriter = new FileWriter(fileName);
			try {
				jsFileWriter.write(javaScriptTranslations);
			} finally {
				jsFileWriter.close();
			}

		}
		catch (Exception e)
		{ 
		}

		
		WebView wv = (WebView) t.findViewById(R.id.account_webview);
		wv.loadUrl("file://" + t.getCachePath() + "/account_login.html");
	}

	/**
	 * Same sequence as setupBrowserForLogin with the manage page's labels and account_manage.html;
	 * every page writes to the same trans.js path.
	 */
	private void setupBrowserForAccountManager() {
		setupBrowser();
		timing t = timing.getTimingObject();
		String javaScriptTranslations = new String("");

		//first write out the strings
		javaScriptTranslations += "var trans = \n";
		javaScriptTranslations += "{\n";
		javaScriptTranslations += "    \"EMAIL ADDRESS:\"        : \"" + t.getCTranslation("EMAIL ADDRESS:") + "\",\n";
		javaScriptTranslations += "    \"CURRENT PASSWORD:\"     : \"" + t.getCTranslation("CURRENT PASSWORD:") + "\",\n";
		javaScriptTranslations += "    \"NEW PASSWORD:\"         : \"" + t.getCTranslation("NEW PASSWORD:") + "\",\n";
		javaScriptTranslations += "    \"CONFIRM NEW PASSWORD:\" : \"" + t.getCTranslation("CONFIRM NEW PASSWORD:") + "\",\n";
		javaScriptTranslations += "    \"UPDATE DETAILS\"        : \"" + t.getCTranslation("UPDATE DETAILS") + "\",\n";
		javaScriptTranslations += "    \"*Note - these details can be used on lanredex.com\" : \"" + t.getCTranslation("*Note - these details can be used on lanredex.com") + "\"\n";
		javaScriptTranslations += "};\n";
		javaScriptTranslations += "changeStringsToLang();\n";
		
		String fileName = new String(t.getCachePath() + "/scripts/trans.js");

		try
		{
			FileWriter jsFileWriter = new FileWriter(fileName);
			try {
				jsFileWriter.write(javaScriptTranslations);
			} finally {
				jsFileWriter.close();
			}
		}
		catch (Exception e)
		{ 
		}

		WebView wv = (WebView) t.findViewById(R.id.account_webview);
		wv.loadUrl("file://" + t.getCachePath() + "/account_manage.html");
	}

    /**
     * Posting to the bar's queue runs the visibility change on the UI thread, so callers off that
     * thread can use it; the bar is looked up again when the runnable runs, and any exception
     * there is ignored.
     */
    private void showBusyIndicator() {
        timing t = timing.getTimingObject();
        ProgressBar busyInd = (ProgressBar)t.findViewById(R.id.BusyInd);
        busyInd.post(new Runnable() {
            @Override
            public void run() {
        		try {
        			ProgressBar busyInd = (ProgressBar) timing.getTimingObject().findViewById(R.id.BusyInd);
        			busyInd.setVisibility(View.VISIBLE);
        		} catch (Exception e) {
        		}
            }
        });	
    }	
    
    /**
     * Mirror of showBusyIndicator; INVISIBLE keeps the bar's layout space.
     */
    private void hideBusyIndicator() {
        timing t = timing.getTimingObject();
        ProgressBar busyInd = (ProgressBar)t.findViewById(R.id.BusyInd);
        busyInd.post(new Runnable() {
            @Override
            public void run() {
        		try {
        			ProgressBar busyInd = (ProgressBar) timing.getTimingObject().findViewById(R.id.BusyInd);
        			busyInd.setVisibility(View.INVISIBLE);
        		} catch (Exception e) {
        		}
            }
        });	
    }    

	/* 
	 * Shared set up for the login and account management pages
	 */
	private void setupBrowser() {
		// Sets the account layout first, so the view lookups here and in the page builders find
		// the WebView, title and buttons.
		timing t = timing.getTimingObject();
		t.setContentView(R.layout.account);
		t.setCurrentScreen(timing.eScreenID.eAccountScreen);
		// Both WebView database files are deleted on every setup.
		t.deleteDatabase("webview.db");
		t.deleteDatabase("webviewCache.db");
		hideBusyIndicator();
		
		
		// Configure Cancel button
		WebView wv = (WebView) t.findViewById(R.id.account_webview);
		try {
			TextView titleText = (TextView) t.findViewById(R.id.TitleText);
			titleText.setText(t.getCTranslation("User Account"));
			
			Button cancelButton  =  (Button) t.findViewById(R.id.cancelButton);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setEnabled(true);
			cancelButton.setText(t.getCTranslation("Cancel"));
			// A click dismisses the screen unless the button reads Done; then a fresh
			// accountManager asks the server for a license and shows the login page when one
			// exists and login is enabled. The button is disabled after the click so it cannot
			// fire again.
			cancelButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					// On "Done", prompt for login if a new license exists,
					// otherwise return back to the race screen
					Button cancelButton = (Button) view;
					if (cancelButton.getText().equals("Done")) {
						
						// Check for license
						accountManager account = new accountManager();
						boolean bHaveNewLicense = account.checkForLicense();
						timing t = timing.getTimingObject();
						boolean bLoginDisabled = t.getCLoginDisabled();
						if (bHaveNewLicense && !bLoginDisabled) {
							account.promptUserLogin();
						} else {
							dismissUserAccountScreen();	
						}
					} else {
						dismissUserAccountScreen();
					}
					
					view.setEnabled(false);
				}
			});
    	} catch (Exception e) {}    	
		
		wv.getSettings().setSupportZoom(true);
	    wv.getSettings().setUseWideViewPort(true);
        // Scales the page against a 320-pixel-wide layout: a 480-wide device gives (480/320)*100 =
        // 150 percent. The float division keeps the fraction until the cast, e.g. 400 gives 125.
        int iWebkitScale = (int)(((float)t.deviceWidth / 320) * 100);
        
        wv.setInitialScale(iWebkitScale);
        
		wv.getSettings().setJavaScriptEnabled(true);
		// The page script reaches AccountJavaScriptInterface as window.userpage, which needs
		// JavaScript enabled on the line before.
		wv.addJavascriptInterface(new AccountJavaScriptInterface(), "userpage");
		
		{
			// Shows the busy indicator while loading and hides it at 100 percent; for the
			// STARTERPASS_EXT pass type it then runs adjustPageForAppPurchase in the page.
			wv.setWebChromeClient(new WebChromeClient() {
		        @Override
		        public void onProgressChanged(WebView view, int progress) {
		            // user page completed loading
		            if (progress == 100) {
		            	hideBusyIndicator();
		            	timing t = timing.getTimingObject();
		            	if (t.getCAppPassType() == timing.eAppPassType.STARTERPASS_EXT.ordinal()) {
		            		view.loadUrl("javascript:adjustPageForAppPurchase()");
		            	}
		            } else {
		               	showBusyIndicator();
		            }
		          }
			});

			// Focus returns to the WebView after each page finishes, so its fields can take input.
			wv.setWebViewClient(new WebViewClient() {
		        @Override
		        public void onPageFinished(WebView view, String url) {
		        	view.requestFocus();
				}
			});
		}
	}

	/**
	 * Static so callers need no instance; posting to the cancel button's queue runs the screen
	 * change on the UI thread after the current event.
	 */
	public static void dismissUserAccountScreen() {
		Button cancelButton = (Button) timing.getTimingObject().findViewById(R.id.cancelButton);
		cancelButton.post(new Runnable() {
			@Override
			public void run() {
				timing t = timing.getTimingObject();
				t.changeToScreen(timing.eScreenID.eRaceScreen);
			}
		});
	}

	/**
	 * Reads the flag held by the timing object.
	 */
	public boolean getUserNeedsToLogin() { 
		timing t = timing.getTimingObject();
		boolean bUserNeedsLogin = t.getCUserNeedsLogin();
		return bUserNeedsLogin;
	}
	
	public void promptUserLogin() { 
		setupBrowserForLogin();
	}

	public void showManageAccount() { 
		setupBrowserForAccountManager();
	}
	
	/**
	 * Asks the server whether a license exists for the logged-in user. The request is made only
	 * when the timing object exists, no license key is stored and a username is stored; a 200
	 * reply containing exists=1 returns true. Every other case, including an IOException, returns
	 * false.
	 */
	public boolean checkForLicense() {
        /// Check if App has a valid License on the server for the cur user
        boolean bExists = false;
        
        timing t = timing.getTimingObject();
        if (t != null) {
        
	        // Check we need to perform check - make sure an App Key doesn't exists.
	    	String sLicense = t.getCLicenseKey();
	    	// Expects getCLicenseKey and getCPrefLoggedInUsername to return non-null strings.
	    	if (sLicense.length() == 0) {
	    		// Get logged in user name
	    		
	    		String sLoggedInUser = t.getCPrefLoggedInUsername();
	    		if (sLoggedInUser.length() != 0) {
	    			// Make HTTP call to server checking for license
	    			try {
	        			HttpClient hc = new DefaultHttpClient();
			        	HttpPost post = new HttpPost(
			        			"http://host.example/testsite/checklicenceexists.php?username=" + encodeParam(sLoggedInUser));
			        	HttpResponse rp = hc.execute(post);
			        	if (rp.getStatusLine().getStatusCode() == 200) {
				            String sExistsTag = "exists=";
				            String sResponse = EntityUtils.toString(rp.getEntity());
			            	int i = sResponse.indexOf(sExistsTag);
			            	if (i > -1) {
			            		i = i + sExistsTag.length();
			            		if (sResponse.charAt(i) == '1') {
			            			bExists = true;
			            		}
			            	} 
			        	} 
			        } catch (IOException e) {
	    			}
	    		}
	    	}
        }
    	
    	return(bExists);
	}
}
