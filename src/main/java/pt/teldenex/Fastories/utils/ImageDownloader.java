package pt.teldenex.Fastories.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a picture from a URL into an ImageView off the main thread. List rows are recycled, so a
 * picture is only shown if its view still asks for that URL when it arrives.
 */
public class ImageDownloader {

	public void download(String url, ImageView imageView) {
		download(url, imageView, 0);
	}

	/**
	 * size is the edge in pixels the picture is scaled down to, or 0 to keep it whole.
	 */
	public void download(String url, ImageView imageView, int size) {
		imageView.setTag(url);
		new BitmapDownloaderTask(imageView, size).execute(url);
	}

	private static class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private final int size;
		private String url;

		BitmapDownloaderTask(ImageView imageView, int size) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.size = size;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(true);
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				in.close();
				byte[] data = out.toByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = 1;
				while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size
						&& options.outHeight / (options.inSampleSize * 2) >= size)
					options.inSampleSize *= 2;
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (Exception e) {
				Log.e("Fastories", "ImageDownloader " + url + ": " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (bitmap != null && imageView != null && url.equals(imageView.getTag()))
				imageView.setImageBitmap(bitmap);
		}
	}
}
