/*
 * The start run: stands in for a user with a phone. It starts the app from its launcher under
 * Robolectric, with the device's part played by Device, performs each tap given in -Dtaps (view
 * id names, or the text of a button of the dialog that shows), and after each prints the current
 * screen and the texts that show, again whenever they change while the app goes on. Run: mvn -B test -Dtest=StartRun -Dtaps=AgreeButton,menu_settings
 */
package stubs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanredex.common.timing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartRun {

	@Test
	public void run() throws Exception {
		timing t = Device.launch(true);
		watch(t, "start");
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty()) {
				continue;
			}
			if (!tap(t, tap)) {
				System.out.println("== " + tap + ": nothing to tap by that name");
				continue;
			}
			watch(t, tap);
		}
	}

	/** Lets the app go on for 15 s of the device's time, printing what shows each time it changes. */
	private static void watch(timing t, String step) {
		String[] shown = { "" };
		Device.until(t, () -> {
			String now = shown(t);
			if (!now.equals(shown[0])) {
				System.out.print("== " + step + " -> " + now);
				shown[0] = now;
			}
			return false;
		}, 15000);
	}

	private static boolean tap(timing t, String name) {
		int id = t.getResources().getIdentifier(name, "id", t.getPackageName());
		View view = id != 0 ? t.findViewById(id) : null;
		if (view != null && view.isShown()) {
			return view.performClick();
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
						DialogInterface.BUTTON_NEUTRAL }) {
					Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && name.contentEquals(button.getText())) {
						return button.performClick();
					}
				}
			}
		}
		return false;
	}

	private static String shown(timing t) {
		StringBuilder out = new StringBuilder("screen " + t.getCurrentScreen() + (t.isFinishing() ? " (app closed)" : "") + "\n");
		texts(t, t.getWindow().getDecorView(), out);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				out.append("   dialog:\n");
				texts(t, dialog.getWindow().getDecorView(), out);
			}
		}
		return out.toString();
	}

	private static void texts(timing t, View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String name = view.getId() > 0 ? t.getResources().getResourceEntryName(view.getId()) : "";
			out.append("   ").append(name).append(": ").append(((TextView) view).getText()).append("\n");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(t, ((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
