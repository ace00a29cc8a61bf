// Stand-in for customer.io's Region (io.customer.android tracking SDK), which the registry does not
// serve: the data region the app picks.
package io.customer.sdk.data.model;

public abstract class Region {
    /**
     * Only EU here; the SDK also has US.
     */
    public static final class EU extends Region {
        public static final EU INSTANCE = new EU();

        private EU() {
        }
    }
}
