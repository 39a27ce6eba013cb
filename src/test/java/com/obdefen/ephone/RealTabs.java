/*
 * Only HostedActivities replaces methods. It keeps a controller per tab id, records the state each
 * child has reached, and moves children through their lifecycle when tabs switch or the container
 * dispatches resume, pause, stop or destroy. The container's resumed flag decides whether a newly
 * shown tab ends resumed or only started.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host runs tabs as a device does: TabHost, its TabSpec, TabActivity and ActivityGroup keep
 * their own code (Robolectric's default shadows would replace it), and the activities embedded in
 * the tabs are created and driven through their lifecycle here, in the place of the device's
 * ActivityThread.
 */
public class RealTabs {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** The embedded activities of a tab container: one resumed at a time, the current tab's. */
	@Implements(LocalActivityManager.class)
	public static class HostedActivities {
		private static final int CREATED = 1, STARTED = 2, RESUMED = 3, STOPPED = 4;

		@RealObject
		private LocalActivityManager real;
		/**
		 * Insertion order makes stop and destroy visit tabs in the order they were first shown.
		 */
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private final Map<String, Integer> states = new HashMap<>();
		private String current;
		private boolean resumed;

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// The tab being left drops back to started, not stopped, so at most one child is
			// resumed at a time.
			if (current != null && !current.equals(id))
				moveTo(current, STARTED);
			ActivityController<? extends Activity> c = children.get(id);
			if (c == null) {
				// A child is created once per id, from the intent's component class; a later call
				// with the same id reuses that child and ignores the new intent.
				c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				children.put(id, c);
				c.create();
				// Gives the child the manager's parent, so getParent() in the tab activity returns
				// the container.
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				states.put(id, CREATED);
			}
			current = id;
			moveTo(id, resumed ? RESUMED : STARTED);
			return c.get().getWindow();
		}

		/**
		 * Steps a child from its recorded state toward target. A CREATED child is started and gets
		 * postCreate, or a STOPPED one is restarted; then the child is resumed or paused as
		 * needed. For example, STOPPED to RESUMED runs restart, resume and postResume.
		 */
		private void moveTo(String id, int target) {
			ActivityController<? extends Activity> c = children.get(id);
			int state = states.get(id);
			if (target == RESUMED || target == STARTED) {
				if (state == STOPPED)
					c.restart();
				else if (state == CREATED)
					c.start().postCreate(null);
				if (target == RESUMED && state != RESUMED)
					c.resume().postResume();
				if (target == STARTED && state == RESUMED)
					c.pause();
			} else if (target == STOPPED && state != STOPPED && state != CREATED) {
				if (state == RESUMED)
					c.pause();
				c.stop();
			}
			// A child that was never started stays CREATED when stopped, so showing it later still
			// runs start and postCreate instead of restart.
			states.put(id, target == STOPPED && state == CREATED ? CREATED : target);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : children.get(current).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		/**
		 * Nothing to do here: children are created lazily in startActivity, and none of their
		 * state is saved or retained.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null)
				moveTo(current, RESUMED);
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null)
				moveTo(current, STARTED);
		}

		@Implementation
		protected void dispatchStop() {
			for (String id : children.keySet())
				moveTo(id, STOPPED);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Each child is paused if resumed, then stopped and destroyed. Clearing the map
			// afterwards makes a later startActivity build fresh children.
			for (String id : children.keySet()) {
				moveTo(id, STOPPED);
				children.get(id).destroy();
			}
			children.clear();
			current = null;
		}

		@Implementation
		protected void removeAllActivities() {
			dispatchDestroy(true);
		}
	}
}
