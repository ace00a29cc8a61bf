/*
 * Broadcast receiver whose onReceive leaves every received intent without action.
 */
package hu.ixvetec.android.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class URLReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
    }
}
