/*
 * A posted check on an AdView: it sends the start event if the VideoView is playing, or else posts
 * a RefreshRunnable to the view's queue.
 */
package com.nordelin.ad;

/**
 * Sends the banner clip's start event when it is playing, or reloads the ad once when it is not.
 */
final class PlaybackRetryRunnable implements Runnable
{
	private AdView adView;
	
	PlaybackRetryRunnable(final AdView adView) {
		this.adView = adView;
	}
	
	@Override
	public final void run()
	{
		// A stopped view has no video view left and nothing to start or reload.
		if (adView.videoView == null)
			return;
		// The check is made when this runs, not when it was posted.
		if (adView.videoView.isPlaying())
			adView.sendStartEvent();
		else
			adView.post(new RefreshRunnable(adView));
	}

}
