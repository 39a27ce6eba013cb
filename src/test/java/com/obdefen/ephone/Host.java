/*
 * Drives the app under Robolectric the way the Android system would. Intents the app starts become
 * activity and service controllers, kept in static lists. The class delivers lifecycle steps,
 * taps, keys and network changes, and renders the screen as text for assertions. Almost every
 * public action ends in drive(), which idles the main looper and then serves queued service starts
 * and stops, activity starts and finishes, and window visibility, repeating until a pass changes
 * nothing. The activity stack is the activities list with the front at its end, services is keyed
 * by class name, and outside collects intents that name no class of the app. Tests call standIns
 * before launch, or use signIn, which does both.
 */
package com.obdefen.ephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import contacts.ContactsStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.ServerStandIn;

/**
 * The Android host's part, and no more: it creates the activities and services the app starts,
 * delivers their lifecycles, key and touch events, and runs the main looper. Used by the start and
 * by the tests.
 */
public class Host {

	/**
	 * Activity stack in start order; the last entry is the front activity, and finish removes
	 * entries by index.
	 */
	public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * Started services keyed by class name, so a second start of the same class reuses its
	 * controller and only delivers another start command.
	 */
	public static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Intents that resolve to no class of the app, in the order they were asked for; screen
	 * reports the ones it has not printed yet.
	 */
	public static final List<Intent> outside = new ArrayList<>();
	/**
	 * How many of the shown toasts screen has already printed, so each call reports only new ones.
	 */
	private static int toastsShown = 0;
	/**
	 * How many entries of outside screen has already printed.
	 */
	private static int outsideShown = 0;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the phone's contacts stand-in and starts the server stand-in. */
	public static void standIns() throws Exception {
		// From here on, content queries for ContactsContract.AUTHORITY reach ContactsStandIn.
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		ServerStandIn.start("stubs/server", "target/server.p12", "changeit");
		// Every media source the app plays reports a duration of 1000 ms and no preparation delay,
		// so playback can run to its end under the looper.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Starts the app from its launcher intent. */
	public static Activity launch() {
		// It names no component, so startActivity resolves it through the package manager.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		startActivity(launcher);
		// drive serves whatever the first activity starts while it is set up, so top may be a
		// later activity than the launcher one.
		drive();
		return top();
	}

	public static Activity top() {
		// Null before launch; otherwise the activity of the controller at the end of the stack.
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** The activity that takes key events: the current tab's activity inside a tab container. */
	public static Activity front() {
		Activity a = top();
		// A tab container with no current child yet falls back to itself.
		if (a instanceof ActivityGroup && ((ActivityGroup) a).getCurrentActivity() != null)
			return ((ActivityGroup) a).getCurrentActivity();
		return a;
	}

	/** Runs the main looper and serves what the app asked of the host until nothing is left. */
	public static void drive() {
		// A pass can start new work: a service start posts messages, and a finished activity
		// resumes the one below. Passes therefore repeat until one changes nothing.
		boolean changed = true;
		while (changed) {
			changed = false;
			// Runs everything queued on the main looper before reading what the app asked for,
			// because those requests are often made in posted work.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowApplication shadowApp = shadowOf(app());
			Intent i;
			// Each start goes to startService, which creates the service or just delivers another
			// start command.
			while ((i = shadowApp.getNextStartedService()) != null) {
				startService(i);
				changed = true;
			}
			// A stop for a class with no controller in services is ignored.
			while ((i = shadowApp.getNextStoppedService()) != null) {
				ServiceController<? extends Service> s = services.remove(serviceClass(i));
				if (s != null)
					s.destroy();
			}
			// Each intent taken is put in front of the earlier ones, reversing the
			// most-recent-first order the shadow hands them out. They are all collected before any
			// is started, so an activity started during setup waits for the next pass.
			List<Intent> started = new ArrayList<>();
			while ((i = shadowApp.getNextStartedActivity()) != null)
				started.add(0, i);
			for (Intent next : started) {
				startActivity(next);
				changed = true;
			}
			// Scanned from the front down, so removing index k leaves the indexes still to visit
			// unchanged.
			for (int k = activities.size() - 1; k >= 0; k--) {
				if (activities.get(k).get().isFinishing()) {
					finish(k);
					changed = true;
				}
			}
			// A visibility change can make the app post new work, so it counts as a change too.
			changed |= showFront();
		}
	}

	/** As the window manager does, only the front activity's window is visible. */
	private static boolean showFront() {
		// Only windows whose state differs are touched, so a settled stack returns false and lets
		// drive stop. Windows not yet attached have no root and are skipped.
		boolean changed = false;
		for (int k = 0; k < activities.size(); k++) {
			Object root = activities.get(k).get().getWindow().getDecorView().getViewRootImpl();
			boolean front = k == activities.size() - 1;
			// mAppVisible and handleAppVisibility are reached by reflection on ViewRootImpl.
			if (root != null && (boolean) ReflectionHelpers.getField(root, "mAppVisible") != front) {
				ReflectionHelpers.callInstanceMethod(root, "handleAppVisibility",
						ReflectionHelpers.ClassParameter.from(boolean.class, front));
				changed = true;
			}
		}
		return changed;
	}

	/** Lets real time pass, running the main looper and advancing its clock alongside. */
	public static void waitFor(long millis) {
		// Real time and looper time advance together in roughly 50 ms steps. The do loop runs at
		// least once, so a zero wait still drives, sleeps and idles once.
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		do {
			drive();
			sleep(50);
			long now = System.currentTimeMillis();
			// Moves the looper clock forward by the real time that passed, so delayed messages
			// come due as on a device; a step that took 53 ms advances it 53 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		} while (System.currentTimeMillis() < end);
		// A last drive serves anything the final clock advance released.
		drive();
	}

	/** Waits, at most the given time, for a condition the app's other threads bring about. */
	public static boolean waitUntil(long millis, java.util.function.BooleanSupplier condition) {
		// The condition is checked before each 50 ms wait, so one already true returns at once
		// without driving; the deadline can be passed by about one step.
		long end = System.currentTimeMillis() + millis;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end)
				return false;
			waitFor(50);
		}
		return true;
	}

	/**
	 * A condition that throws, such as find on a view not yet shown, counts as not yet true
	 * instead of failing the wait.
	 */
	private static boolean holds(java.util.function.BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	private static String serviceClass(Intent i) {
		ComponentName c = i.getComponent();
		// Implicit intents give null, which startService ignores.
		return c == null ? null : c.getClassName();
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		String name = serviceClass(intent);
		// A service the app also bound already runs through Robolectric's binding, so starting it
		// here would build a second instance.
		if (name == null || boundServices().contains(intent.getComponent()))
			return;
		ServiceController<? extends Service> s = services.get(name);
		try {
			if (s == null) {
				// Built and created once per class; later starts only deliver onStartCommand with
				// the new intent, flags 0 and start id 1.
				s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, s);
			}
			s.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			// A class missing from the classpath is treated as a service outside the app and
			// recorded.
			outside.add(intent);
		}
	}

	/** The services that bindService brought up: Robolectric binds them for real, and they run already. */
	private static java.util.Set<?> boundServices() {
		// Reads Robolectric's private realBoundServices and its records map by reflection; the
		// keys are ComponentNames, which screen casts them to. If the fields cannot be read, no
		// service counts as bound.
		try {
			Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Field f = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
			f.setAccessible(true);
			Object real = f.get(shadow);
			Field records = real.getClass().getDeclaredField("records");
			records.setAccessible(true);
			return ((Map<?, ?>) records.get(real)).keySet();
		} catch (ReflectiveOperationException e) {
			return java.util.Collections.emptySet();
		}
	}

	@SuppressWarnings("unchecked")
	public static void startActivity(Intent intent) {
		Class<? extends Activity> cls = null;
		// Explicit intents use their component's class. Implicit ones count only when they resolve
		// to an activity of this package, so an intent for another app lands in outside.
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		try {
			if (intent.getComponent() != null)
				cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			else if (info != null && info.activityInfo != null
					&& app().getPackageName().equals(info.activityInfo.packageName))
				cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		} catch (ClassNotFoundException e) {
			cls = null;
		}
		if (cls == null) {
			outside.add(intent);
			return;
		}
		// The previous front activity is paused before the new one is set up and stopped after it,
		// in the order a device uses. One already finishing is left to drive's finish pass.
		ActivityController<? extends Activity> prev = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		boolean prevActive = prev != null && !prev.get().isFinishing();
		if (prevActive)
			quietly(prev::pause);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		activities.add(c);
		// setup takes the new activity through create, start, resume and visible in one call.
		c.setup();
		// The first activity also becomes the only recent task, whose base intent names its class
		// explicitly.
		if (prev == null) {
			ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
			task.id = task.persistentId = c.get().getTaskId();
			task.baseIntent = new Intent(intent).setClass(app(), cls);
			shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(List.of(task));
		}
		if (prevActive)
			quietly(prev::stop);
	}

	private static void finish(int k) {
		ActivityController<? extends Activity> c = activities.remove(k);
		// Compared with the size after removal: removing index 2 from a three-entry stack leaves
		// size 2, so that entry was the front.
		boolean wasTop = k == activities.size();
		// Only the front activity is still resumed; lower ones were paused and stopped when they
		// were covered.
		if (wasTop) {
			quietly(c::pause);
			quietly(c::stop);
		}
		quietly(c::destroy);
		if (wasTop && !activities.isEmpty()) {
			ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
			// The activity now on top resumes unless it is finishing too; drive's scan then
			// reaches it next and removes it.
			if (!below.get().isFinishing()) {
				quietly(below::restart);
				quietly(below::resume);
			}
		}
	}

	/**
	 * Lets a lifecycle step run on a controller already past it, such as stop on a stopped
	 * activity, without failing the test; other exceptions still propagate.
	 */
	private static void quietly(Runnable step) {
		try {
			step.run();
		} catch (IllegalStateException e) {
			// the activity is already past this state
		}
	}

	/** Leaves the app for the home screen: its front activity goes to the background. */
	public static void home() {
		// Needs a launched app: get throws on an empty stack.
		ActivityController<? extends Activity> c = activities.get(activities.size() - 1);
		quietly(c::pause);
		quietly(c::stop);
		drive();
	}

	/** Brings the app back to the front, as when the user returns to it. */
	public static void returnToApp() {
		ActivityController<? extends Activity> c = activities.get(activities.size() - 1);
		quietly(c::restart);
		quietly(c::resume);
		drive();
	}

	/** Signs in through Login with a user of the server stand-in, as a new user does, and waits for the tabs. */
	public static void signIn(String user, String password) throws Exception {
		// Includes standIns and launch, so a test calls this instead of those two.
		standIns();
		launch();
		// Waits up to 5 s for WizardActivity.stackinit and goes on even if it stays false.
		waitUntil(5000, () -> WizardActivity.stackinit);
		click("login_wizard_btn");
		type("login_username_et", user);
		type("login_password_et", password);
		click("login_action_btn");
		// Only this wait is checked, and its failure message carries the screen dump.
		if (!waitUntil(30000, () -> top() instanceof asip))
			throw new AssertionError("not signed in:\n" + screen());
		// Gives the first registered account up to 3 s to appear and does not fail if it does not.
		waitUntil(3000, () -> StartService.getFirstRegisteredAccount() != null);
	}

	/** The text of the toast shown last. */
	public static String lastToast() {
		List<Toast> toasts = shadowOf(app()).getShownToasts();
		// The empty string when no toast was shown; otherwise the visible texts of the last
		// toast's view, joined with spaces.
		return toasts.isEmpty() ? "" : String.join(" ", texts(toasts.get(toasts.size() - 1).getView()));
	}

	public static String text(String idName) {
		// Throws ClassCastException if the view is not a TextView, and IllegalArgumentException
		// from find if no visible view has the id.
		return ((TextView) find(idName)).getText().toString();
	}

	/** Whether the engine stand-in was asked for a request matching the pattern since the mark. */
	public static boolean engineAsked(int mark, String pattern) throws java.io.IOException {
		// Each trace line from mark on is matched whole with String.matches, so the pattern must
		// cover the entire line: "answer \\d+" matches "answer 12" but not "answer 12 x".
		for (String line : engine(mark))
			if (line.matches(pattern))
				return true;
		return false;
	}

	/** The texts of the dialogs on screen. */
	public static String dialogs() {
		StringBuilder sb = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				sb.append(String.join(" | ", texts(d.getWindow().getDecorView()))).append('\n');
		return sb.toString();
	}

	/** What the engine stand-in was asked, one line a request, from the given line of its trace on. */
	public static List<String> engine(int from) throws java.io.IOException {
		// The path comes from the asip.trace system property, and a missing file reads as no
		// requests.
		java.nio.file.Path trace = java.nio.file.Paths.get(System.getProperty("asip.trace"));
		List<String> all = java.nio.file.Files.exists(trace) ? java.nio.file.Files.readAllLines(trace) : new ArrayList<>();
		// A start past the end gives an empty list instead of throwing: from 10 on a 4-line trace
		// yields subList(4, 4).
		return all.subList(Math.min(from, all.size()), all.size());
	}

	public static int engineMark() throws java.io.IOException {
		// Take this mark before an action and pass it to engineAsked, so that only requests the
		// action caused are checked.
		return engine(0).size();
	}

	// ---------- finding views ----------

	public static List<View> roots() {
		// The order sets precedence for find and dialogButton: showing dialogs newest first, then
		// the latest popup, then the top activity's window.
		List<View> roots = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				roots.add(0, d.getWindow().getDecorView());
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		if (popup != null && popup.isShowing())
			roots.add(popup.getContentView());
		if (top() != null)
			roots.add(top().getWindow().getDecorView());
		return roots;
	}

	public static View find(String idName) {
		// getIdentifier returns 0 for a name the app does not define.
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		for (View root : roots()) {
			View v = first(root, view -> view.getId() == id);
			if (v != null)
				return v;
		}
		throw new IllegalArgumentException("no visible view " + idName);
	}

	/** The first visible view under v, in drawing order, that matches. */
	private static View first(View v, java.util.function.Predicate<View> matches) {
		// A view that is not shown hides its whole subtree, so gone layouts and hidden tabs are
		// never searched.
		if (!v.isShown())
			return null;
		// A parent is tested before its children and children in index order, so the first match
		// in this depth-first walk wins.
		if (matches.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = first(((ViewGroup) v).getChildAt(i), matches);
				if (found != null)
					return found;
			}
		return null;
	}

	// ---------- what a user does ----------

	/** A tap: a touch down and up in the middle of the view. */
	public static void click(String idName) {
		View v = find(idName);
		// Scrolls the view fully into its window so the touch lands on it; the drive lets the
		// scroll settle first.
		v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
		drive();
		// Down then up are dispatched through the root view, so touch listeners, pressed state and
		// the click run as they do for a finger.
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
		drive();
	}

	/** A touch held for about two seconds, then let go. */
	public static void longPress(String idName) {
		View v = find(idName);
		// A long-click listener is called directly. Otherwise the view is held down for 2.1 s of
		// real and looper time, past the framework's long-press timeout.
		if (v.hasOnLongClickListeners()) {
			v.performLongClick();
		} else {
			touch(v, MotionEvent.ACTION_DOWN);
			waitFor(2100);
			touch(v, MotionEvent.ACTION_UP);
		}
		drive();
	}

	/** A touch at the middle of the view, given to its window, which routes it as a device does. */
	private static void touch(View v, int action) {
		int[] at = new int[2];
		// Uses window coordinates because the root view routes the event by position: a 100x40
		// view at (20, 300) is touched at (70, 320).
		v.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
		v.getRootView().dispatchTouchEvent(e);
		// Returns the event to its pool, then idles so the posted click and pressed-state work
		// runs.
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into a view; on a seek bar, moves it to the number given, as a drag does. */
	public static void type(String idName, String text) {
		View v = find(idName);
		// setProgressInternal with fromUser true lets the listener see a user change, as a drag
		// does, and the last false turns off animation. Text that is not an integer throws
		// NumberFormatException.
		if (v instanceof SeekBar)
			ReflectionHelpers.callInstanceMethod(ProgressBar.class, v, "setProgressInternal",
					ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(text)),
					ReflectionHelpers.ClassParameter.from(boolean.class, true),
					ReflectionHelpers.ClassParameter.from(boolean.class, false));
		else
			((TextView) v).setText(text);
		drive();
	}

	/** Taps row n of a list; a gallery's tap selects that photo first, as on a device. */
	public static void item(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		if (list instanceof Gallery)
			list.setSelection(position);
		// Calls the item-click listener without a touch, passing the row's view and the adapter's
		// id for it.
		list.performItemClick(childAt(list, position), position, list.getItemIdAtPosition(position));
		drive();
	}

	public static void longItem(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		View child = childAt(list, position);
		// Unlike item, this sends real touches held for 2.1 s, so the list's own long-press
		// handling picks the row.
		touch(child, MotionEvent.ACTION_DOWN);
		waitFor(2100);
		touch(child, MotionEvent.ACTION_UP);
		drive();
	}

	private static View childAt(AdapterView<?> list, int position) {
		// A row on screen is the child at position minus the first visible position: with row 3
		// first visible, position 5 is child 2. An off-screen row gets a fresh adapter view that
		// is not attached.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		return child != null ? child : list.getAdapter().getView(position, null, list);
	}

	/** Chooses the tab whose label is given, as a tap on its indicator. */
	public static void tab(String label) {
		// Needs a TabActivity on top; otherwise the cast throws.
		TabWidget tabs = ((android.app.TabActivity) top()).getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Matches when any visible text of the indicator equals the label exactly.
			if (texts(tabs.getChildTabViewAt(i)).contains(label)) {
				tabs.getChildTabViewAt(i).performClick();
				drive();
				return;
			}
		}
		throw new IllegalArgumentException("no tab " + label);
	}

	/** The back key goes to the front window: an open dialog or popup first, else the front activity. */
	public static void back() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Dialogs are checked newest first, and the first one still showing takes the key; popups
		// and activities are not reached then.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				dialogs.get(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				dialogs.get(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				drive();
				return;
			}
		}
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		// Only a focusable popup takes the back key, and it is dismissed directly rather than sent
		// a key event.
		if (popup != null && popup.isShowing() && popup.isFocusable()) {
			popup.dismiss();
			drive();
			return;
		}
		// Goes to front, so inside a tab container the current tab's activity handles back, not
		// the container.
		Activity a = front();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		drive();
	}

	/** Presses the button of the front dialog whose text is given. */
	public static void dialogButton(String text) {
		for (View root : roots()) {
			// Compared case-insensitively with the whole label, so "ok" finds an OK button; roots
			// order makes dialogs win over the activity.
			View b = first(root, view -> view instanceof android.widget.Button
					&& text.equalsIgnoreCase(((TextView) view).getText().toString()));
			if (b != null) {
				b.performClick();
				drive();
				return;
			}
		}
		throw new IllegalArgumentException("no button " + text);
	}

	private static AdapterView<?> dialogList() {
		// The first showing AlertDialog that has a list, in the order the dialogs were shown.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)
				return ((AlertDialog) d).getListView();
		return null;
	}

	/** Chooses item n of the front dialog's list, once the app has shown it. */
	public static void dialogItem(int position) {
		// The wait does not fail by itself, so the list is fetched and checked again after it.
		waitUntil(5000, () -> dialogList() != null);
		AdapterView<?> list = dialogList();
		if (list == null)
			throw new IllegalArgumentException("no dialog list");
		// The position also serves as the item id.
		list.performItemClick(childAt(list, position), position, position);
		drive();
	}

	/** Starts one of the app's activities by its intent, as the system's launcher or shell does. */
	public static void open(String activity) {
		// Appended to the app's package name with a dot, so a simple class name such as Login is
		// enough.
		startActivity(new Intent().setClassName(app(), app().getPackageName() + "." + activity));
		drive();
	}

	public static void broadcast(Intent intent) {
		// drive then runs the receivers and whatever they start.
		app().sendBroadcast(intent);
		drive();
	}

	/** Sets the device's active network (wifi, mobile or none) and tells the apps, as the device does. */
	public static void network(String kind) {
		if (!List.of("wifi", "mobile", "none").contains(kind))
			throw new IllegalArgumentException("network wifi|mobile|none");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// none clears the active network. wifi and mobile install a connected, available network
		// of that type with subtype 0.
		shadowOf(cm).setActiveNetworkInfo("none".equals(kind) ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, "wifi".equals(kind) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
				0, true, true));
		// The connectivity broadcast is what lets the app react; changing the shadow alone tells
		// it nothing.
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	// ---------- what the screen shows ----------

	public static String screen() {
		// Printing advances outsideShown and toastsShown, so each outside intent and toast appears
		// in only one dump.
		StringBuilder sb = new StringBuilder();
		Activity a = top();
		sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName());
		// Adds the tab's activity when front differs from top.
		if (front() != a)
			sb.append(" / ").append(front().getClass().getSimpleName());
		sb.append('\n');
		if (a != null)
			describe(a.getWindow().getDecorView(), sb, "  ");
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			sb.append("popup:\n");
			describe(popup.getContentView(), sb, "  ");
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing())
				continue;
			sb.append("dialog:\n");
			if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
				AdapterView<?> list = ((AlertDialog) d).getListView();
				for (int i = 0; i < list.getCount(); i++)
					sb.append("  item ").append(i).append(": ").append(list.getItemAtPosition(i)).append('\n');
			}
			sb.append("  ").append(String.join(" | ", texts(d.getWindow().getDecorView()))).append('\n');
		}
		// Started services plus bound ones, by class name, printed without the package prefix.
		List<String> running = new ArrayList<>(services.keySet());
		for (Object c : boundServices())
			running.add(((ComponentName) c).getClassName());
		if (!running.isEmpty())
			sb.append("services: ").append(String.join(", ", running).replace(app().getPackageName() + ".", "")).append('\n');
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
			Notification shown = n.getNotification();
			sb.append("notification ").append(n.getId()).append(": ").append(shown.tickerText).append(" | ")
					.append(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
					.append(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		for (; outsideShown < outside.size(); outsideShown++)
			sb.append("sent outside the app: ").append(outside.get(outsideShown).toUri(0)).append('\n');
		List<Toast> toasts = shadowOf(app()).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			Toast t = toasts.get(toastsShown);
			// A toast with no view is reported by ShadowToast's latest toast text.
			sb.append("toast: ").append(t.getView() != null ? String.join(" ", texts(t.getView())) : ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb, String indent) {
		if (!v.isShown())
			return;
		String name = null;
		// Only ids from the app's own package get a name. Framework ids, and lookups that throw,
		// print as unnamed.
		if (v.getId() > 0) {
			try {
				name = v.getResources().getResourcePackageName(v.getId()).equals(app().getPackageName())
						? v.getResources().getResourceEntryName(v.getId()) : null;
			} catch (RuntimeException e) {
				name = null;
			}
		}
		// A list prints its item count and one line per child on screen, numbered by adapter
		// position, and its children are not walked further.
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			sb.append(indent).append(name).append(" (").append(list.getCount()).append(" items)\n");
			for (int i = 0; i < list.getChildCount(); i++)
				sb.append(indent).append("  ").append(i + list.getFirstVisiblePosition()).append(": ")
						.append(String.join(" | ", texts(list.getChildAt(i)))).append('\n');
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			// A TextView prints when it is named or not empty, with - for no name; check boxes and
			// switches add [x] or [ ]. A named view that is neither text nor a group prints its
			// name alone.
			if (name != null || text.length() > 0) {
				sb.append(indent).append(name == null ? "-" : name).append(": ").append(text);
				if (v instanceof CompoundButton)
					sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
				sb.append('\n');
			}
		} else if (name != null && !(v instanceof ViewGroup)) {
			sb.append(indent).append(name).append('\n');
		}
		// Children keep the same indent, so the dump is flat rather than nested.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), sb, indent);
	}

	/** The texts of the visible views under v; a toast's view, never attached here, counts as visible. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// A view with no parent and no window, such as a toast's, is judged by its own visibility
		// flags, since isShown is false for a detached view.
		collect(v, out, v.getParent() == null && !v.isAttachedToWindow());
		return out;
	}

	private static void collect(View v, List<String> out, boolean detached) {
		// An attached view is skipped unless it and every ancestor are visible; a detached one
		// only needs each view's own flag down the subtree.
		if (detached ? v.getVisibility() != View.VISIBLE : !v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out, detached);
	}
}
