// Stand-in for the Gemius SDK's BaseEvent (com.gemius.sdk.audience), which the registry does not
// serve: the event types the app sends.
package com.gemius.sdk.audience;

public abstract class BaseEvent {
    public enum EventType {
        FULL_PAGEVIEW
    }
}
