// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): the prefix of the SDK's broadcast actions.
package com.mobvista.msdk.base.config;

public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public String getActionPrefix() {
        return "com.mobvista.msdk";
    }
}
