/*
 * Downloads an image in the background and shows it in an ImageView. doInBackground opens a stream
 * to the first URL and decodes it into a Bitmap, and onPostExecute passes the result to the view
 * on the UI thread.
 */
package com.nordelin.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

final class ImageLoadTask extends AsyncTask {
	
	private Context context;
	
	private ImageView imageView;
	
	public ImageLoadTask(final AdActivity activity, ImageView imageView, Context context) {
		this.imageView = imageView;
		this.context = context;
	}
	
	@Override
	protected final Object doInBackground(Object... urls) {
		return loadBitmap((String[]) urls);
	}

	@Override
	protected final void onPostExecute(Object bitmap) {
		showBitmap((Bitmap) bitmap);
	}
	
	/*Utility Methods*/
	
	private Bitmap loadBitmap(String... urls) {
		// Locking on the context lets only one load sharing that context run at a time. Any
		// exception yields null, which clears the view's image.
		synchronized (context) {
			
			try {
				URL aURL = new URL(urls[0]);
				InputStream stream = aURL.openStream();
				
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				return bitmap;
			}
			catch (Exception e) {
				// exit quietly
			}
		}
		
		return null;
	}

	private void showBitmap(Bitmap bm) {
		imageView.setImageBitmap(bm);
	}

}
