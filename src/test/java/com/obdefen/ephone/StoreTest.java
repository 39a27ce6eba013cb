/*
 * Storage checks with no screen. A configuration reply is built with encryptMode under the key
 * from build3DesKey and Base64-encoded. It must decrypt back to the same XML and store its fields
 * in AccountConfigure. Call history must filter, clear and delete missed calls.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.obdefen.bean.HistoryCallBean;
import com.obdefen.db.CallHistoryDBManager;
import com.obdefen.ephone.util.ObdefenUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class StoreTest {

	@Test
	public void configurationReplyIsDecryptedAndStored() {
		Context ctx = RuntimeEnvironment.getApplication();
		ObdefenUtils utils = ObdefenUtils.getInstance();
		byte[] key = utils.build3DesKey("YOUR_KEY");
		String xml = "<result><domain>sip.example</domain><username>alice</username><password>pw</password>"
				+ "<phonenumber>5551234567</phonenumber><configfile>alice.cfg</configfile></result>";
		String reply = Base64.encodeToString(utils.encryptMode(key, xml.getBytes()), Base64.DEFAULT);

		String plain = utils.getConfigureFileContent(reply, key);
		assertEquals(xml, plain);
		utils.analyConfigure(ctx, plain);
		SharedPreferences cfg = ctx.getSharedPreferences("AccountConfigure", 0);
		assertEquals("sip.example", cfg.getString("domain", ""));
		assertEquals("alice", cfg.getString("username", ""));
		assertEquals("alice.cfg", cfg.getString("configname", ""));
		// Decrypting with a key built from another passphrase gives an empty string rather than an
		// exception.
		assertEquals("", utils.getConfigureFileContent(reply, utils.build3DesKey("other")));
	}

	@Test
	public void callHistoryKeepsMissedCallsApart() {
		CallHistoryDBManager db = new CallHistoryDBManager(RuntimeEnvironment.getApplication());
		db.open();
		// The last argument flags a missed call: queryAllHistory(0) returns both rows, while
		// queryAllHistory(1) returns only this one.
		long missed = db.insert("Bob", "5551", "1", "no", "00:00", "1000", 1);
		db.insert("Ann", "5552", "2", "no", "00:00", "2000", 0);
		assertEquals(2, db.queryAllHistory(0).size());
		List<HistoryCallBean> onlyMissed = db.queryAllHistory(1);
		assertEquals(1, onlyMissed.size());
		assertEquals("5551", onlyMissed.get(0).getPhoneNumber());

		db.updateMissedStatus(missed);
		assertEquals(0, db.queryAllHistory(1).size());
		// With the string 2000, deleteCallHistory removes the row inserted with that value and
		// keeps the 1000 row; with the int 0 it removes every row.
		db.deleteCallHistory("2000");
		assertEquals("5551", db.queryAllHistory(0).get(0).getPhoneNumber());
		db.deleteCallHistory(0);
		assertEquals(0, db.queryAllHistory(0).size());
		db.close();
	}
}
