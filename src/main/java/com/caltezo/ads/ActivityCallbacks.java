/*
 * Keeps AdController's weak reference on the newest created activity whose class name equals the
 * controller's activityClassName; every other lifecycle callback does nothing.
 */
package com.caltezo.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		AdController controller = AdController.getInstance();
		// The match is by fully qualified class name, so a recreated instance of the same activity
		// replaces the old reference, and the WeakReference lets a destroyed activity be
		// collected.
		if(activity.getClass().getName().equals(controller.activityClassName))
			controller.activityRef = new WeakReference<Activity>(activity);
	}

	@Override public void onActivityStarted(Activity activity) {}
	@Override public void onActivityResumed(Activity activity) {}
	@Override public void onActivityPaused(Activity activity) {}
	@Override public void onActivityStopped(Activity activity) {}
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	@Override public void onActivityDestroyed(Activity activity) {}
}
