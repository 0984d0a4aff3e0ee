/*
 * Stand-in for Parse's PushService (hosted Parse is gone, and the served parse-android has no
 * subscribe). It only records the channels subscribed to.
 */
package com.parse;

import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;

public class PushService {

	private static final Map<String, Class<? extends Activity>> channels = new LinkedHashMap<String, Class<? extends Activity>>();

	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> defaultActivity) {
		channels.put(channel, defaultActivity);
	}
}
