// Stand-in for the Gemius SDK's Config (com.gemius.sdk), which the registry does not serve: keeps the
// settings it is given.
package com.gemius.sdk;

public final class Config {
    public static volatile String appName;
    public static volatile String appVersion;
    public static volatile boolean loggingEnabled;
    public static volatile boolean userTrackingEnabled;

    private Config() {
    }

    public static void setAppInfo(String name, String version) {
        appName = name;
        appVersion = version;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void setUserTrackingEnabled(boolean enabled) {
        userTrackingEnabled = enabled;
    }
}
