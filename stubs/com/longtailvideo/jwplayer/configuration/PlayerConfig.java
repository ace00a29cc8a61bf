// Stand-in for the JW Player SDK's PlayerConfig (com.longtailvideo.jwplayer.configuration), which the
// registry does not serve: what to play, its poster, autostart and mute.
package com.longtailvideo.jwplayer.configuration;

public final class PlayerConfig {
    public static final class Builder {
        private String file;
        private String image;
        private boolean autostart;
        private boolean mute;

        public Builder file(String file) {
            this.file = file;
            return this;
        }

        public Builder image(String image) {
            this.image = image;
            return this;
        }

        public Builder autostart(boolean autostart) {
            this.autostart = autostart;
            return this;
        }

        public Builder mute(boolean mute) {
            this.mute = mute;
            return this;
        }

        public PlayerConfig build() {
            return new PlayerConfig(this);
        }
    }

    private final String file;
    private final String image;
    private final boolean autostart;
    private final boolean mute;

    private PlayerConfig(Builder builder) {
        file = builder.file;
        image = builder.image;
        autostart = builder.autostart;
        mute = builder.mute;
    }

    public String getFile() {
        return file;
    }

    public String getImage() {
        return image;
    }

    public boolean getAutostart() {
        return autostart;
    }

    public boolean getMute() {
        return mute;
    }
}
