package com.pelretia.andnewringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Whether the cache storage and the network can be used now; init once with the application Context. */
public final class NetworkState {
	private static Context appContext;

	private NetworkState() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	// The external storage that holds the cached files is mounted
	public static boolean isCacheAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	// The active network is connected
	public static boolean isOnline() {
		Context context = appContext;
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
