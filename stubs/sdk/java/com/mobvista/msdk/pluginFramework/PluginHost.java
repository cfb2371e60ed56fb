// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): loads the SDK's plugins. The stand-in's one plugin
// is a service with nothing to run or bind.
package com.mobvista.msdk.pluginFramework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mobvista.msdk.base.download.DownloadProvider;

public class PluginHost {

    public PluginHost(ProviderAdapter adapter) {
    }

    PluginProxy loadService() {
        return new PluginProxy();
    }

    public static class ProviderAdapter {
        public ProviderAdapter(DownloadProvider provider) {
        }
    }

    public static class PluginProxy {
        public final PluginServiceImpl service = new PluginServiceImpl();
    }

    public static class PluginServiceImpl {
        public void onCreate() {
        }

        public IBinder onBind() {
            return null;
        }

        /** Nothing is pending, so the system need not restart the service if it is killed. */
        public int onStartCommand(Intent intent) {
            return Service.START_NOT_STICKY;
        }

        public void onDestroy() {
        }
    }
}
