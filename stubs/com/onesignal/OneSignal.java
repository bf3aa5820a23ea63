package com.onesignal;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the OneSignal push SDK, which can't be had here. There is no push service to
 * register with, so init only logs the settings it was given.
 */
public class OneSignal {

    /**
     * How a push that arrives while the app is open is shown (the app uses only this one).
     */
    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * a, b and e are on/off settings of the SDK's builder, under the shrunk names the app calls, as
     * what each one sets can't be read from its use; the stand-in only records the settings.
     */
    public static class Builder {
        private final StringBuilder settings = new StringBuilder();

        public Builder a(boolean enable) {
            settings.append(" a=").append(enable);
            return this;
        }

        public Builder b(boolean enable) {
            settings.append(" b=").append(enable);
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            settings.append(" inFocus=").append(option);
            return this;
        }

        public Builder e(boolean enable) {
            settings.append(" e=").append(enable);
            return this;
        }

        public void init() {
            Log.i("OneSignal", "init:" + settings);
        }
    }
}
