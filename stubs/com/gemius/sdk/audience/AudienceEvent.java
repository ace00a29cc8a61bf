// Stand-in for the Gemius SDK's AudienceEvent (com.gemius.sdk.audience), which the registry does not
// serve: a sent event is kept in SENT, in order, instead of going to the hit collector.
package com.gemius.sdk.audience;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudienceEvent extends BaseEvent {
    public static final List<AudienceEvent> SENT = new CopyOnWriteArrayList<>();

    public EventType eventType;
    public String scriptIdentifier;
    public final Map<String, String> extraParameters = new LinkedHashMap<>();

    public AudienceEvent(Context context) {
    }

    public void setEventType(EventType type) {
        eventType = type;
    }

    public void setScriptIdentifier(String identifier) {
        scriptIdentifier = identifier;
    }

    public void addExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void sendEvent() {
        SENT.add(this);
    }
}
