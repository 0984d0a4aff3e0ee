/*
 * Stand-in for the old GCM client library's GCMBroadcastReceiver: hands each GCM intent to the
 * app's own <package>.GCMIntentService, as the library does.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService"));
		context.startService(service);
	}
}
