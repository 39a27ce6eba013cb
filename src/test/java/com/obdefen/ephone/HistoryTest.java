/*
 * Inserts three history rows, one of them missed, then checks the Recent tab. It covers the all
 * and missed filters, the detail view with calling back, and deleting from the detail view, by
 * long press and all at once. It also checks the toast shown when there is nothing missed to
 * delete.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.obdefen.bean.HistoryCallBean;
import com.obdefen.db.CallHistoryDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class HistoryTest {

	private static void rows(int expected) {
		assertTrue(Host.screen(), Host.waitUntil(5000, () -> ((ListView) Host.find("list_history")).getCount() == expected));
	}

	@Test
	public void theCallHistoryListsShowsCallsBackAndDeletes() throws Exception {
		Host.signIn("alice", "alice123");
		long now = System.currentTimeMillis();
		CallHistoryDBManager db = new CallHistoryDBManager(Host.app());
		db.open();
		// Only this row has 1 as the last argument, and it is the one row the missed filter shows.
		db.insert("Bob", "6475550101", "1", "no", "00:00", "" + (now - 180000), 1);
		db.insert("Ann", "5550001", "2", "yes", "00:10", "" + (now - 120000), 0);
		db.insert("Eve", "5550002", "1", "yes", "00:05", "" + (now - 60000), 0);
		db.close();

		Host.tab("Recent");
		rows(3);
		Host.click("history_missed_btn");
		rows(1);
		Host.click("iv_loginfo");
		assertEquals("6475550101", Host.text("tv_calllog_number"));
		assertTrue(Host.text("tv_calllog_detail").startsWith("Missed Call: "));
		int mark = Host.engineMark();
		Host.click("tv_calllog_call");
		assertTrue(Host.top() instanceof outcall);
		assertTrue(Host.engineAsked(mark, "call \\d+ sip:6475550101@sip.example"));
		Host.click("endcall");

		Host.tab("Recent");
		// Calling back adds a fourth row, so the list must grow to four.
		assertTrue(Host.waitUntil(5000, () -> ((ListView) Host.front().findViewById(R.id.list_history)).getAdapter().getCount() == 4));
		// Deleting from the detail view removes only the missed row shown there.
		Host.click("tv_calllog_delete");
		rows(3);
		assertEquals("the call back stays, the missed call goes", "6475550101",
				((HistoryCallBean) ((ListView) Host.find("list_history")).getItemAtPosition(0)).getPhoneNumber());
		Host.longItem("list_history", 0);
		Host.dialogButton("Yes");
		rows(2);

		Host.click("history_missed_btn");
		rows(0);
		Host.click("history_delete_btn");
		// With nothing missed, the delete button shows a toast instead of asking.
		assertEquals("No missed call history", Host.lastToast());
		Host.click("history_all_btn");
		rows(2);
		Host.click("history_delete_btn");
		Host.dialogButton("Yes");
		rows(0);
	}
}
