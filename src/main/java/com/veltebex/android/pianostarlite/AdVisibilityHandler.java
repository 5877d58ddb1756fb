/*
 * Handles ad-result messages whose data bundle carries the flags isGetSuccess and isTopAds; a
 * missing flag reads as false. A successful top-ad result shows the activity's adView, when it
 * exists, and turns on the AdsView adsview1. A message without isTopAds changes nothing.
 */
package com.veltebex.android.pianostarlite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.veltebex.android.ui.ads.AdsView;

final class AdVisibilityHandler extends Handler {
   final MainActivity activity;
   
   AdVisibilityHandler(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }
   
   @Override
   public final void handleMessage(final Message inMessage) {
      final Bundle bundle = inMessage.getData();
      
      if (bundle.getBoolean("isGetSuccess")) {
         if (bundle.getBoolean("isTopAds")) {
            if (this.activity.adView != null) {
               this.activity.adView.setVisibility(View.VISIBLE);
            }
            
            final AdsView adsView = (AdsView) this.activity.findViewById(R.id.adsview1);
            adsView.setAdsVisible(true);
         }
      } else if (bundle.getBoolean("isTopAds") && !this.activity.adReceived) {
         if (this.activity.adView != null) {
            this.activity.adView.setVisibility(View.GONE);
         }
         
         final AdsView adsView = (AdsView) this.activity.findViewById(R.id.adsview1);
         adsView.setAdsVisible(false);
      }
   }
}
