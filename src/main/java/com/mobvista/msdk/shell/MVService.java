/*
 * Android service whose lifecycle calls are forwarded to the service held by the inherited
 * pluginProxy. createPluginHost supplies the host, built around a new DownloadProvider.
 */
package com.mobvista.msdk.shell;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.mobvista.msdk.base.download.DownloadProvider;
import com.mobvista.msdk.pluginFramework.PluginHost;
import com.mobvista.msdk.pluginFramework.PluginService;

/**
 * Plugin service; its lifecycle calls are forwarded to the loaded plugin.
 */
public class MVService extends PluginService {

	@Override
	public void onCreate() {
		super.onCreate();
		// The superclass onCreate runs first, since pluginProxy is read right after it.
		pluginProxy.service.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return pluginProxy.service.onBind();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the intent is passed on; flags and startId are dropped, and the plugin's value
		// becomes the start mode.
		return pluginProxy.service.onStartCommand(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		pluginProxy.service.onDestroy();
	}

	@Override
	public final PluginHost createPluginHost() {
		// Returns null when the provider or host constructor throws, after logging the error.
		PluginHost host;
		try {
			DownloadProvider provider = new DownloadProvider();
			host = new PluginHost(new PluginHost.ProviderAdapter(provider));
		} catch (Exception e) {
			Log.e("Download", "Find Provider Error", e);
			host = null;
		}
		return host;
	}
}
