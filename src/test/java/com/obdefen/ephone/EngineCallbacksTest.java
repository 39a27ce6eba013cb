/*
 * Launches the app, then registers two accounts directly through the engine and checks that the
 * callbacks reach them. One becomes registered; the other, with no domain, gets Forbidden,
 * registered 0 and regid -1. The far end then sends an invite and a bye. The test checks the
 * incall screen, the caller number, and that history queried with 1 names the caller.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obdefen.bean.HistoryCallBean;
import com.obdefen.db.CallHistoryDBManager;
import com.rallanex.asip.general.general;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class EngineCallbacksTest {

	@Test
	public void registrationAndAnIncomingCallFromTheFarEndReachTheApp() throws Exception {
		Host.standIns();
		Host.launch();
		// Registration must wait until the stack has finished initialising.
		assertTrue(Host.waitUntil(5000, () -> WizardActivity.stackinit));

		Account good = new Account();
		good.domain = "sip.example";
		good.username = "700";
		Account refused = new Account();
		refused.username = "701";
		StartService.Accounts.add(good);
		StartService.Accounts.add(refused);
		for (Account acc : StartService.Accounts)
			acc.regid = general.getInstance().CallRegisterSync(acc.domain, acc.username, "", "", "pw", "*", "", 3600, 0);
		assertTrue(Host.waitUntil(3000, () -> good.registered == 1 && "Forbidden".equals(refused.resultstr)));
		assertEquals(0, refused.registered);
		assertEquals(-1, refused.regid);

		Start.farEnd("invite 5551234 Bob");
		assertTrue(Host.waitUntil(3000, () -> Host.top() instanceof incall));
		assertEquals("5551234", ((TextView) Host.find("incallphonenumber")).getText().toString());
		CallHistoryDBManager db = new CallHistoryDBManager(Host.app());
		db.open();
		List<HistoryCallBean> missed = db.queryAllHistory(1);
		db.close();
		assertEquals("Bob", missed.get(0).getCallerId());

		Start.farEnd("bye");
		assertTrue(Host.waitUntil(3000, () -> !(Host.top() instanceof incall)));
	}
}
