/*
 * Stand-in for Google Play services' MediaLoadOptions (com.google.android.gms.cast): options of a
 * load; the app uses the defaults (play at once from the start).
 */
package com.google.android.gms.cast;

public class MediaLoadOptions {

    public static class Builder {

        public MediaLoadOptions build() {
            return new MediaLoadOptions();
        }
    }
}
