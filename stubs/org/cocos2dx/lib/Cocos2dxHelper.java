/* Stand-in for the cocos2d-x engine, which is not served: keeps its activity and the result listeners. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.preference.PreferenceManager.OnActivityResultListener;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {
	private static Activity sActivity;
	static final Set<OnActivityResultListener> onActivityResultListeners = new LinkedHashSet<>();

	/**
	 * Only keeps the activity; the engine's init also sets up its native side.
	 */
	static void init(Activity activity) {
		sActivity = activity;
	}

	public static Activity getActivity() {
		return sActivity;
	}

	public static void addOnActivityResultListener(OnActivityResultListener listener) {
		onActivityResultListeners.add(listener);
	}
}
