// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (play-services-ads cannot be
// linked here). No ad loads in this stand-in, so these are never called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
