/*
 * Stand-in for the phone that runs the app (Robolectric is the host here). It plays only the
 * device's part: storage with free space, the account server and content folder that the core's
 * settings point at, a fresh process for each start (the app's static state), time passing on the
 * main looper, the GL thread's setup pass (EGL does not run under Robolectric) and the WebView
 * finishing the pages that the app loads.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanredex.common.TimingRenderer;
import com.lanredex.common.timing;
import com.lanredex.motogp2011.basic.motogpTiming;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

public class Device {
	private static AccountServer accountServer;
	private static final Map<WebView, String[]> finishedPages = new WeakHashMap<>();

	/** Starts the app from its launcher, as a new process on a phone with free storage. */
	public static timing launch(boolean withStorage) throws IOException {
		if (accountServer == null) {
			accountServer = new AccountServer(0);
			System.setProperty("f1common.server", accountServer.url());
		}
		if (withStorage) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
			ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		}
		timing.copyFilesDone = false;
		TimingRenderer.appentry = true;
		finishedPages.clear();
		motogpTiming launcher = Robolectric.buildActivity(motogpTiming.class).setup().get();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(timing.class, intent).setup().get();
	}

	/** Lets time pass until done is true, or maxMillis of the device's time have gone. */
	public static boolean until(timing t, BooleanSupplier done, long maxMillis) {
		for (long waited = 0; !done.getAsBoolean(); waited += 100) {
			if (waited >= maxMillis) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			playGL(t);
			playPages(t.getWindow().getDecorView());
			try {
				Thread.sleep(20);	// the app's own threads run meanwhile
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	public static void idle(timing t, long millis) {
		until(t, () -> false, millis);
	}

	public static TimingRenderer renderer(timing t) {
		try {
			Field field = timing.class.getDeclaredField("renderer");
			field.setAccessible(true);
			return (TimingRenderer) field.get(t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The GL thread's setup pass for a renderer that waits for it. */
	private static void playGL(timing t) {
		TimingRenderer renderer = renderer(t);
		if (renderer != null && renderer.active && !renderer.setupDone) {
			renderer.surfaceChanged(null, 480, 800);
			renderer.drawFrame(null, 0.016f);
		}
	}

	/**
	 * Each page that a WebView loads finishes loading and enters its history; moving through the
	 * history finishes the page it reaches. JavaScript URLs run in the page and load nothing.
	 */
	private static void playPages(View view) {
		if (view instanceof WebView) {
			WebView webView = (WebView) view;
			ShadowWebView shadow = shadowOf(webView);
			String loaded = shadow.getLastLoadedUrl();
			String[] seen = finishedPages.getOrDefault(webView, new String[2]);
			if (loaded != null && !loaded.equals(seen[0]) && !loaded.startsWith("javascript:")) {
				shadow.pushEntryToHistory(loaded);
			}
			String url = webView.getUrl();
			if (url != null && !url.startsWith("javascript:") && (!url.equals(seen[1]) || !java.util.Objects.equals(loaded, seen[0]))) {
				WebChromeClient chrome = shadow.getWebChromeClient();
				WebViewClient client = shadow.getWebViewClient();
				if (chrome != null) {
					chrome.onProgressChanged(webView, 100);
				}
				if (client != null) {
					client.onPageFinished(webView, url);
				}
			}
			finishedPages.put(webView, new String[] { loaded, url });
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				playPages(group.getChildAt(i));
			}
		}
	}
}
