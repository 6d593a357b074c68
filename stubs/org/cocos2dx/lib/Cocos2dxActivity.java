/* Stand-in for the cocos2d-x engine's activity: becomes the helper's activity, hands results on. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager.OnActivityResultListener;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only registers itself; the engine's activity also builds its GL view here.
		Cocos2dxHelper.init(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (OnActivityResultListener listener : Cocos2dxHelper.onActivityResultListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
