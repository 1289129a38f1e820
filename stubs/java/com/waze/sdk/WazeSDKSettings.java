// Stand-in for the Waze SDK's WazeSDKSettings (com.waze.sdk).
package com.waze.sdk;

import android.app.PendingIntent;

public class WazeSDKSettings {

    boolean hideAppIcon;
    PendingIntent openMeIntent;

    public static class Builder {
        private final WazeSDKSettings settings = new WazeSDKSettings();

        public Builder setHideAppIcon(boolean hide) {
            settings.hideAppIcon = hide;
            return this;
        }

        public Builder setOpenMeIntent(PendingIntent intent) {
            settings.openMeIntent = intent;
            return this;
        }

        public WazeSDKSettings build() {
            return settings;
        }
    }
}
