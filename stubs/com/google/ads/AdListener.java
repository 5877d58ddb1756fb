// Stand-in for the ad service's listener, not the real SDK: onReceiveAd() an ad was received,
// onFailedToReceiveAd() none could be had; the others are the service's screen callbacks.
package com.google.ads;

public interface AdListener {
    void onReceiveAd();

    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();

    void onLeaveApplication();
}
