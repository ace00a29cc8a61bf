// Stand-in for customer.io's CustomerIO (io.customer.android tracking SDK), which the registry does
// not serve: keeps its settings, the identified person with attributes, and every tracked event;
// sends nothing.
package io.customer.sdk;

import android.app.Application;

import io.customer.sdk.data.model.Region;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CustomerIO {
    public static final class Builder {
        private final String siteId;
        private final String apiKey;
        private Region region;
        private long requestTimeout;
        private boolean autoTrackScreenViews;
        private boolean autoTrackDeviceAttributes;

        /**
         * The application is neither kept nor used here, while the SDK's builder uses it for the
         * app's context and activity lifecycle.
         */
        public Builder(String siteId, String apiKey, Application application) {
            this.siteId = siteId;
            this.apiKey = apiKey;
        }

        public Builder setRegion(Region region) {
            this.region = region;
            return this;
        }

        public Builder setRequestTimeout(long millis) {
            requestTimeout = millis;
            return this;
        }

        public Builder autoTrackScreenViews(boolean track) {
            autoTrackScreenViews = track;
            return this;
        }

        public Builder autoTrackDeviceAttributes(boolean track) {
            autoTrackDeviceAttributes = track;
            return this;
        }

        /** Builds the instance that instance() gives from then on. */
        public CustomerIO build() {
            CustomerIO built = new CustomerIO(this);
            instance = built;
            return built;
        }
    }

    /** A tracked event: its name and attributes. */
    public static final class Event {
        public final String name;
        public final Map<String, ?> attributes;

        Event(String name, Map<String, ?> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private static volatile CustomerIO instance;

    public final String siteId;
    public final String apiKey;
    public final Region region;
    public final long requestTimeout;
    public final boolean autoTrackScreenViews;
    public final boolean autoTrackDeviceAttributes;
    /** The identified person, null while nobody is. */
    public volatile String identifier;
    public volatile Map<String, String> attributes;
    public final List<Event> events = new CopyOnWriteArrayList<>();

    private CustomerIO(Builder builder) {
        siteId = builder.siteId;
        apiKey = builder.apiKey;
        region = builder.region;
        requestTimeout = builder.requestTimeout;
        autoTrackScreenViews = builder.autoTrackScreenViews;
        autoTrackDeviceAttributes = builder.autoTrackDeviceAttributes;
    }

    public static CustomerIO instance() {
        if (instance == null) {
            throw new IllegalStateException("CustomerIO.Builder.build() was not called");
        }
        return instance;
    }

    public synchronized void identify(String identifier, Map<String, String> attributes) {
        this.identifier = identifier;
        this.attributes = attributes;
    }

    public synchronized void clearIdentify() {
        identifier = null;
        attributes = null;
    }

    public void track(String name, Map<String, ?> attributes) {
        events.add(new Event(name, attributes));
    }
}
