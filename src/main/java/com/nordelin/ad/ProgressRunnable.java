/*
 * Keeps the AdActivity it was built for and calls its trackStart when the posted task runs.
 */
package com.nordelin.ad;

/**
 * Sends the full-screen video's start beacon, one second after playback starts.
 */
final class ProgressRunnable implements Runnable
{
	private AdActivity activity;
	
	ProgressRunnable(final AdActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.trackStart();
	}

}
