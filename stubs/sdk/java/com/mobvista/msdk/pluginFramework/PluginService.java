// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): a Service whose work is done by a plugin that its
// host loads.
package com.mobvista.msdk.pluginFramework;

import android.app.Service;

public abstract class PluginService extends Service {
    protected PluginHost.PluginProxy pluginProxy;

    public abstract PluginHost createPluginHost();

    @Override
    public void onCreate() {
        super.onCreate();
        pluginProxy = createPluginHost().loadService();
    }
}
