/*
 * Checks the files that the first run copies into the cache against the Java objects that the app
 * gives its pages. Every listed file must exist. A page that loads the translation or language
 * script must load it after the last element that script fills and before the body ends. Each call
 * written as infobase.x(, setup.x( or userpage.x( must name a method declared on the matching
 * interface class.
 */
package com.lanredex.common;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The shipped pages, as the first run copies them, against the objects that the app adds. */
public class PagesTest extends AppTest {

	@Test
	public void copiedPagesCallOnlyWhatTheirInterfaceObjectsHold() throws Exception {
		startToRace();
		String cache = t.getCachePath();
		Map<String, Class<?>> objects = new HashMap<>();
		objects.put("infobase", timing.InfobaseJavaScriptInterface.class);
		objects.put("setup", timing.SetupJavaScriptInterface.class);
		objects.put("userpage", accountManager.AccountJavaScriptInterface.class);
		String[] pages = { "cache/Info/content/Info.htm", "cache/Info/content/Riders.htm", "cache/Info/content/scripts/info.js",
				"setup/setup.htm", "account_login.html", "account_manage.html", "blank.htm", "scripts/pages.js",
				"Branding/default-us-splash.png", "Branding/motogp-us-logo.png", "cache/season.txt" };
		Pattern call = Pattern.compile("\\b(infobase|setup|userpage)\\.(\\w+)\\(");
		int calls = 0, scripts = 0;
		for (String page : pages) {
			File file = new File(cache, page);
			assertTrue(page, file.isFile());
			String text = new String(Files.readAllBytes(file.toPath()));
			// Each index is -1 when its script is absent, so the larger one shows whether either
			// script is loaded. A non-HTML file that names one fails, because it has no closing
			// body tag.
			int script = Math.max(text.indexOf("scripts/trans.js\""), text.indexOf("scripts/lang.js\""));
			if (script >= 0) {
				scripts++;
				int filled = Math.max(text.lastIndexOf("data-trans="), text.lastIndexOf("id=\"appver\""));
				assertTrue(page + " runs its script before what it fills", script > filled && script < text.indexOf("</body>"));
			}
			Matcher m = call.matcher(text);
			while (m.find()) {
				boolean found = false;
				// getDeclaredMethods sees only methods declared in that class, not inherited ones.
				// Only the name is compared, not the arguments.
				for (Method method : objects.get(m.group(1)).getDeclaredMethods()) {
					found |= method.getName().equals(m.group(2));
				}
				assertTrue(page + " calls " + m.group(), found);
				calls++;
			}
		}
		// These counts keep the check from passing with nothing matched.
		assertTrue(calls > 30);
		assertEquals(5, scripts);
	}
}
