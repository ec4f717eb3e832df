/*
 * Runnable that calls the ad view's refreshAd each time it runs.
 */
package com.nordelin.ad;

/**
 * Refresh runner for the ad
 * 
 */
final class RefreshRunnable implements Runnable
{
	private AdView adView;
	
	RefreshRunnable(final AdView adView) {
		this.adView = adView;
	}
	
	@Override
	public final void run()
	{
		adView.refreshAd();
	}

}
