package com.onesignal;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the OneSignal push SDK, which can't be had here, under the shrunk names the app
 * calls. There is no push service to register with, so init only logs the settings it was given.
 */
public class OneSignal {

    /**
     * How a push that arrives while the app is open is shown (the app uses only this one).
     */
    public enum OSInFocusDisplayOption {
        Notification
    }

    /**
     * The builder (startInit).
     */
    public static Builder o1(Context context) {
        return new Builder();
    }

    /**
     * a, b and e are on/off settings of the SDK's builder, c how pushes show while the app is open,
     * d starts the SDK; the stand-in only records the settings.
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

        public Builder c(OSInFocusDisplayOption option) {
            settings.append(" inFocus=").append(option);
            return this;
        }

        public Builder e(boolean enable) {
            settings.append(" e=").append(enable);
            return this;
        }

        public void d() {
            Log.i("OneSignal", "init:" + settings);
        }
    }
}
