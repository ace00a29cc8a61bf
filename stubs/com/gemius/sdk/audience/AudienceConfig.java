// Stand-in for the Gemius SDK's AudienceConfig (com.gemius.sdk.audience), which the registry does not
// serve: keeps the hit collector host it is given; nothing is sent there.
package com.gemius.sdk.audience;

public final class AudienceConfig {
    private static final AudienceConfig SINGLETON = new AudienceConfig();

    public volatile String hitCollectorHost;

    private AudienceConfig() {
    }

    public static AudienceConfig getSingleton() {
        return SINGLETON;
    }

    public void setHitCollectorHost(String host) {
        hitCollectorHost = host;
    }
}
