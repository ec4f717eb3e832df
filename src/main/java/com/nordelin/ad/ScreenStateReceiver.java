/*
 * A receiver bound to one AdView that turns the two screen power actions into that view's
 * pausePlayback and resumePlayback.
 */
package com.nordelin.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses the view's clip when the screen turns off and resumes it when the screen turns on.
 */
final class ScreenStateReceiver extends BroadcastReceiver
{
	private AdView adView;
	
	ScreenStateReceiver(final AdView adView) {
		this.adView = adView;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Any other action is ignored, and because the constant comes first, a null action also
		// falls through.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			adView.pausePlayback();
		else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
			adView.resumePlayback();
	}

}
