/*
 * Drives the account pages through the JavaScript interface objects their web views expose,
 * against the account server named by the f1common.server property. Each test starts the app to
 * the race screen, then signs up, logs in, edits or leaves accounts, and checks the dialog text
 * for each validation or server answer. The licence step is passed by calling the accountManager's
 * licence callback directly with a licensed answer. Tests point the property at unreachable or
 * local servers to force failures, then restore it.
 */
package com.lanredex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.android.vending.licensing.Policy;
import com.lanredex.motogp2011.basic.R;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AccountTest extends AppTest {
	/**
	 * Static so that emails stay distinct across the tests of one run. The nanoTime part below
	 * keeps them distinct across runs against the same server.
	 */
	private static int accounts;
	private final String server = System.getProperty("f1common.server");

	@After
	public void restoreServer() {
		// The value was read when the test instance was built and is put back only if it was set
		// then. Tests also call this mid-test to end a forced failure.
		if (server != null) {
			System.setProperty("f1common.server", server);
		}
	}

	private static String newEmail() {
		// The third call gives rider3 followed by the current nanoTime, a name the server has not
		// seen before.
		return "rider" + (++accounts) + "." + System.nanoTime() + "@mail.test";
	}

	private timing.SetupJavaScriptInterface setup() {
		// The settings page lives in the infoView web view, whose interface is named setup.
		menu(R.id.menu_settings, timing.eScreenID.eSetupScreen);
		return (timing.SetupJavaScriptInterface) pageInterface(R.id.infoView, "setup");
	}

	/** The account page's interface object, once the page has loaded. */
	private accountManager.AccountJavaScriptInterface userpage(String page) {
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eAccountScreen);
		// The short idle lets the account page finish loading before its URL and interface are
		// read. The URL check proves which page opened, login or manage.
		idle(200);
		assertEquals("file://" + t.getCachePath() + "/" + page, shadowOf(webView(R.id.account_webview)).getLastLoadedUrl());
		return (accountManager.AccountJavaScriptInterface) pageInterface(R.id.account_webview, "userpage");
	}

	private void expectDialog(String expected) {
		AlertDialog dialog = dialog();
		assertTrue(dialog.isShowing());
		assertEquals(expected, message(dialog));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Signs up from the login page; once the silent login is licensed, the success dialog's OK goes back to the race screen. */
	private String signUp() throws Exception {
		setup().loginLogout();
		String email = newEmail();
		accountManager.AccountJavaScriptInterface userpage = userpage("account_login.html");
		assertTrue(userpage.signup(email, "pw", "pw"));
		// Calling the callback with a licensed answer sends the silent login on to the account
		// server.
		LicenseAnswer.of(userpage).processLogin(Policy.LICENSED, "", 1);
		expectDialog(email + " successfully logged in. Hit ok to return back to the App.");
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen);
		return email;
	}

	@Test
	public void loginValidatesAndALicensedLoginIsCheckedByTheAccountServer() throws Exception {
		startToRace();
		String email = signUp();
		timing.SetupJavaScriptInterface setup = setup();
		assertEquals("User: " + email + " logged in", setup.getLoginStatusText());
		setup.loginLogout();
		expectDialog(email + " successfully logged out.");
		assertEquals(0, t.getCPrefLoginStatus());
		assertEquals("User: Not logged in", setup.getLoginStatusText());

		setup.loginLogout();
		accountManager.AccountJavaScriptInterface userpage = userpage("account_login.html");
		// The translation script copied into the cache must carry the LOG IN entry, with its
		// spacing exactly as written.
		String trans = new String(Files.readAllBytes(Paths.get(t.getCachePath(), "scripts/trans.js")));
		assertTrue(trans.contains("\"LOG IN\"                 : \"LOG IN\""));
		userpage.preLogin("", "pw", false);
		expectDialog("Email field empty, please try again.");
		userpage.preLogin("rossi", "pw", false);
		expectDialog("Invalid email address, please try again.");
		userpage.preLogin(email, "", false);
		expectDialog("Password field empty, please try again.");

		// the licence service refuses: nothing goes to the account server
		userpage.preLogin(email, "wrong", false);
		assertEquals(0, t.getCPrefLoginStatus());
		// a licensed answer, as the validator hands it on
		LicenseAnswer.of(userpage).processLogin(Policy.LICENSED, "", 1);
		// The answer is licensed, but the account server rejects the wrong password.
		expectDialog("Invalid Username / Password. Please try again.");
		assertEquals(0, t.getCPrefLoginStatus());

		userpage.preLogin(email, "pw", false);
		// A local port with no listener makes the request fail after the licence step.
		System.setProperty("f1common.server", "http://127.0.0.1:1");
		LicenseAnswer.of(userpage).processLogin(Policy.LICENSED, "", 1);
		expectDialog("Failed to log in. Please check your connection and try again.");
		// The busy indicator must be hidden again after the failure.
		assertEquals(View.INVISIBLE, t.findViewById(R.id.BusyInd).getVisibility());
		restoreServer();

		userpage.preLogin(email, "pw", false);
		LicenseAnswer.of(userpage).processLogin(Policy.LICENSED, "", 1);
		expectDialog(email + " successfully logged in.");
		assertEquals(1, t.getCPrefLoginStatus());
		assertEquals(email, t.getCPrefLoggedInUsername());
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen);
	}

	@Test
	public void manageAccountFillsTheEmailAndFollowsTheServersAnswers() throws Exception {
		startToRace();
		// Two accounts are made: the first is logged out and kept as a taken name to rename onto,
		// and the second stays logged in for the manage page.
		String taken = signUp();
		setup().loginLogout();
		expectDialog(taken + " successfully logged out.");
		String email = signUp();
		setup().manageAccount();
		accountManager.AccountJavaScriptInterface userpage = userpage("account_manage.html");
		// editUserDidShow loads a javascript URL that fills the logged-in email into the form.
		userpage.editUserDidShow();
		assertEquals("javascript:fillEmail(\"" + email + "\");", shadowOf(webView(R.id.account_webview)).getLastLoadedUrl());

		// Checks run in this order: empty email, empty current password and mismatched new
		// passwords. Then come the server's wrong-password and taken-name answers.
		userpage.editUser("", "pw", "new", "new");
		expectDialog("Email field empty, please try again.");
		userpage.editUser(email, "", "new", "new");
		expectDialog("Current password field empty, please try again.");
		userpage.editUser(email, "pw", "new", "other");
		expectDialog("New password and confirmed new password don't match, please try again.");
		userpage.editUser(email, "wrong", "new", "new");
		expectDialog("Incorrect password. Please try again.");
		userpage.editUser(taken, "pw", "new", "new");
		expectDialog("A user with that Username already exists, please try again.");

		System.setProperty("f1common.server", "http://127.0.0.1:1");
		userpage.editUser(email, "pw", "new", "new");
		expectDialog("Failed to update account details. Please check your connection and try again. "
				+ "If this problem persists please contact support@example.com.");
		restoreServer();

		String renamed = newEmail();
		// A fresh name succeeds and replaces the stored logged-in username.
		userpage.editUser(renamed, "pw", "new", "new");
		expectDialog(renamed + " successfully updated account details.");
		assertEquals(renamed, t.getCPrefLoggedInUsername());
	}

	@Test
	public void signUpValidatesAndFollowsTheServersAnswers() throws Exception {
		startToRace();
		String taken = signUp();
		assertEquals(taken, t.getCPrefLoggedInUsername());

		setup().loginLogout();
		expectDialog(taken + " successfully logged out.");
		setup().loginLogout();
		accountManager.AccountJavaScriptInterface userpage = userpage("account_login.html");
		// signup returns false in each rejected case here and true only once the server accepts
		// the account.
		assertFalse(userpage.signup(newEmail(), "", ""));
		expectDialog("Password field empty, please try again.");
		assertFalse(userpage.signup(newEmail(), "pw", "wp"));
		expectDialog("New password and confirmed new password don't match, please try again.");
		assertFalse(userpage.signup(taken, "pw", "pw"));
		expectDialog("A user with that Username already exists, please try again.");

		// Two unusable servers: the real one with /buyapp appended, whose path gives no signup
		// answer, and a local port with no listener. Both end in the same connection message.
		for (String unanswered : new String[] { server + "/buyapp", "http://127.0.0.1:1" }) {
			System.setProperty("f1common.server", unanswered);
			assertFalse(userpage.signup(newEmail(), "pw", "pw"));
			expectDialog("The App has failed to make a signup request. Please check your connection and try again. "
					+ "If this problem persists please contact support@example.com.");
		}
		assertEquals(0, t.getCPrefLoginStatus());

		restoreServer();
		assertTrue(userpage.signup(newEmail(), "pw", "pw"));
		// Signup succeeds on the real server. The server is then cut before the licensed login, so
		// only the sign-in fails.
		System.setProperty("f1common.server", "http://127.0.0.1:1");
		LicenseAnswer.of(userpage).processLogin(Policy.LICENSED, "", 1);
		expectDialog("You have successfully signed up with www.lanredex.com but the App has failed to sign in. Please check "
				+ "your connection and try again via the login button on the settings page. If this problem persists please "
				+ "contact support@example.com");
	}

	@Test
	public void licenceKeysInTheServersAnswersAreKeptAndARefusedSignupFails() throws Exception {
		// A local HTTP server on a free port answers in the account server's key=value form; port
		// 0 asks the system to pick one.
		com.sun.net.httpserver.HttpServer licensing = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		licensing.createContext("/", ex -> {
			String query = ex.getRequestURI().getQuery();
			// Any query containing refused gets passed=0, and a path ending in signup gets both
			// keys on one line. Anything else gets them on separate lines with spaces around the
			// equals sign, so both layouts must be parsed.
			byte[] body = (query.contains("refused") ? "passed=0" : ex.getRequestURI().getPath().endsWith("signup")
					? "passed=1 license=\"SIGNUPKEY\"" : "passed = 1\nlicense=\"LOGINKEY\"").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		licensing.start();
		try {
			startToRace();
			System.setProperty("f1common.server", "http://127.0.0.1:" + licensing.getAddress().getPort());
			setup().loginLogout();
			accountManager.AccountJavaScriptInterface userpage = userpage("account_login.html");
			// The refused email reaches the query, so this signup fails and no login happens.
			assertFalse(userpage.signup("refused@mail.test", "pw", "pw"));
			expectDialog("The App has failed to make a signup request. Please check your connection and try again. "
					+ "If this problem persists please contact support@example.com.");
			assertEquals(0, t.getCPrefLoginStatus());
			assertTrue(userpage.signup("key@mail.test", "pw", "pw"));
			assertEquals("SIGNUPKEY", t.getCLicenseKey());
			userpage.preLogin("key@mail.test", "pw", false);
			LicenseAnswer.of(userpage).processLogin(Policy.LICENSED, "", 1);
			// The login answer's key replaces the one kept from signup.
			assertEquals("LOGINKEY", t.getCLicenseKey());
			assertEquals("key@mail.test", t.getCPrefLoggedInUsername());
		} finally {
			// Stopped with no delay, even when an assertion fails.
			licensing.stop(0);
		}
	}

	@Test
	public void resetPasswordAndBuyingTheAppOpenTheBrowserAndClose() throws Exception {
		startToRace();
		setup().loginLogout();
		userpage("account_login.html").resetPassword();
		// resetPassword opens the browser on the server's reset page and closes the app.
		Intent browser = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server + "/resetpassword", browser.getDataString());
		assertTrue(t.isFinishing());

		// The second start needs no agreement click, only the wait for the race screen.
		launch();
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen);
		setup().loginLogout();
		userpage("account_login.html").buyAppExternal();
		assertEquals(server + "/buyapp", shadowOf(t).getNextStartedActivity().getDataString());
		assertTrue(t.isFinishing());
	}

	@Test
	public void cancelGoesBackToTheRaceScreen() throws Exception {
		startToRace();
		setup().loginLogout();
		userpage("account_login.html");
		assertEquals("User Account", text(R.id.TitleText));
		assertEquals("Cancel", text(R.id.cancelButton));
		click(R.id.cancelButton);
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen);
	}

	/** The licence check's callback that accountManager hands to the validator. */
	private static class LicenseAnswer {
		/**
		 * Reaches the accountManager that encloses the interface object through its reflected
		 * outer-instance field, and returns the callback that the validator would call.
		 */
		static com.android.vending.licensing.LicenseCheckerCallback of(Object userpage) throws Exception {
			Field outer = userpage.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			return ((accountManager) outer.get(userpage)).mLicenseCheckerCallback;
		}
	}
}
