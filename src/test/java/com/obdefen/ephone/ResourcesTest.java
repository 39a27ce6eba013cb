/*
 * Two checks on the app's resources. The first opens screens that run without the server or the
 * engine and looks up views they must hold. The second scans the Java sources for R.type.name
 * references and confirms that each id resolves to a resource of exactly that type and name.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class ResourcesTest {

	@Test
	public void screensThatNeedNoServerOrEngineOpenWithTheirViews() throws Exception {
		Host.standIns();
		Host.open("Login");
		Host.find("register_wizard_btn");
		Host.click("login_wizard_btn");
		Host.find("login_username_et");
		Host.find("findPassword_action_btn");

		Host.open("RegisterPageOne");
		Host.find("register_email_et");
		assertEquals("Country", ((TextView) Host.find("spinner_tv")).getHint().toString());

		Host.open("RegisterPageTwo");
		assertEquals("Next", ((TextView) Host.find("select_next_btn")).getText().toString());
		Host.find("select_city_sp");

		Host.startActivity(new Intent(Intent.ACTION_INSERT).setType("com.rallanex.asip/insert"));
		Host.drive();
		assertEquals(AccountEditor.class, Host.top().getClass());
		assertEquals(2, ((ListView) Host.find("listview")).getCount());
	}

	@Test
	public void everyResourceTheCodeNamesHasItsNameAndType() throws Exception {
		Resources res = Host.app().getResources();
		// The lookbehind skips android.R references, and only the listed types are checked, so
		// references such as R.color are never examined.
		Pattern ref = Pattern.compile("(?<!android\\.)\\bR\\.(anim|array|drawable|id|layout|raw|string|style|xml)\\.(\\w+)");
		List<String> wrong = new ArrayList<>();
		int checked = 0;
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java") && !p.endsWith("R.java"))::iterator) {
				Matcher m = ref.matcher(new String(Files.readAllBytes(f)));
				while (m.find()) {
					// Reads the constant from the generated nested class: R.string.callfail loads
					// R$string and reads its field callfail.
					int id = R.class.getClassLoader().loadClass(R.class.getName() + "$" + m.group(1)).getField(m.group(2)).getInt(null);
					// Dots in resource names appear as underscores in R, so the entry name is
					// converted before comparing. A mismatch records the source text together with
					// what the id really names.
					String found = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_');
					if (!found.equals(m.group(1) + "/" + m.group(2)))
						wrong.add(m.group() + " -> " + found);
					checked++;
				}
			}
		}
		// Guards against a scan that matches few references, which would pass the empty-list check
		// trivially.
		assertTrue(checked > 300);
		assertEquals(new ArrayList<String>(), wrong);
	}
}
