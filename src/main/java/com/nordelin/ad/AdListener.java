/*
 * Callbacks for ad load success or failure, taps and detachment, each given an AdResult.
 */
package com.nordelin.ad;

public interface AdListener 
{
    public void adLoadSucceeded(AdResult adResult);
    public void failedToReceiveAd(AdResult adResult);
    public void adDidTap(AdResult adResult);
    public void detachedFromWindow(AdResult adResult);    
}
