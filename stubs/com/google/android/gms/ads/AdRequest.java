// Stand-in for com.google.android.gms.ads.AdRequest (play-services-ads cannot be linked here);
// part of a plain stand-in ad service in which no ad ever loads.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
