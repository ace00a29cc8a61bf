/*
 * Describes one gallery picture and loads it as a Bitmap. loadPictureAsync starts a background
 * task that downloads the image into the app cache's pictures directory unless it is already
 * there. The task then decodes the file and reports to the OnPicturePreparedListener. cancel stops
 * the running task and marks the picture cancelled, after which loadPictureAsync does nothing. A
 * file that fails to decode is deleted and fetched again; tryCount limits these retries to
 * MAX_TRY_COUNT across every load of this object.
 */
package hu.ixvetec.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import hu.ixvetec.android.HVGApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

public class Picture implements Serializable {
	public String url = "";
	public String title = "";
	public String content = "";
	public long content_id = -1;
	public int width = 640;
	public int height = 400;
	public int rotation = 0;
	public String description = "";
	public String source = "";
	public boolean agelimit = false;

	/**
	 * Set by cancel; once true, loadPictureAsync returns at once.
	 */
	public boolean isCancelled;

	/**
	 * Current load task, or null; cancel cancels and clears it under this object's lock.
	 */
	AsyncTask<String, Integer, Bitmap> task = null;

	public void cancel() {
		synchronized (this) {
			isCancelled = true;

			if (task != null && !task.isCancelled()) {
				task.cancel(true);
				task = null;
			}
		}
	}

	public static interface OnPicturePreparedListener {
		public void onPicturePrepared(final Picture picture, final Bitmap bmp);

		public void onError();
	}

	private static final int MAX_TRY_COUNT = 3;
	private OnPicturePreparedListener listener;
	private int tryCount;

	public void setOnPreparedListener(OnPicturePreparedListener mListener) {
		this.listener = mListener;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
	 * The trailing separator keeps a sibling such as pictures2 from matching. Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void loadPictureAsync() {
		synchronized (this) {
			if (isCancelled) {
				return;
			}
			// cancel stops any earlier task but also sets isCancelled, which the next line resets.
			cancel();
		}
		isCancelled = false;

		task = new AsyncTask<String, Integer, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... url) {
				synchronized (Picture.this) {
					// isCancelled() here is the AsyncTask's own flag, not the Picture field.
					if (isCancelled()) {
						Log.e("HVG", "Cancelled #1");
						return null;
					}
				}

				// The URL is turned into a relative path inside the picture cache
				String cachedName = Picture.this.url.replace("http://", "")
						.replace("https://", "").replace("?", "/")
						.replace("&", "/").replace("=", "/");
				final File picturesDir = new File(HVGApplication
						.getStaticApplicationContext().getCacheDir()
						+ "/pictures/");
				final File cachedFile = new File(HVGApplication
						.getStaticApplicationContext().getCacheDir()
						+ "/pictures/" + cachedName);

				// The cache name is the URL with its scheme stripped and ?, & and = turned into
				// slashes, so a.jpg?w=100 becomes a.jpg/w/100. A path that resolves outside the
				// pictures directory gets null.
				if (!isInsideDir(picturesDir, cachedFile)) {
					return null;
				}

				if (!cachedFile.exists()) {
					cachedFile.getParentFile().mkdirs();

					try {
						URLConnection urlConnection = new URL(Picture.this.url)
								.openConnection();
						ApiManager.setUpUserAgent(urlConnection);
						urlConnection.setRequestProperty("Content-Type",
								"text/html");

						final InputStream inputStream = urlConnection
								.getInputStream();
						try {
							// Download failures are only printed. A partial or missing file then
							// fails to decode and goes through the retry below.
							cachedFile.createNewFile();
							final FileOutputStream outputStream = new FileOutputStream(
									cachedFile);
							try {
								final byte[] bytes = new byte[1024];
								int numRead;
								while ((numRead = inputStream.read(bytes)) > 0) {
									outputStream.write(bytes, 0, numRead);
								}
							} finally {
								outputStream.close();
							}
						} finally {
							inputStream.close();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Bitmap bmp = null;
				synchronized (Picture.this) {
					if (isCancelled()) {
						return null;
					}
					try {
						bmp = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
					} catch (Throwable t) {
					}
				}

				// An undecodable cache file is deleted and the download retried
				if (bmp == null && tryCount < MAX_TRY_COUNT) {
					if (cachedFile.exists()) {
						boolean delRes = cachedFile.delete();
						if (!delRes)
							cachedFile.deleteOnExit();
					}
					// The retry reruns doInBackground on the same worker thread. Once tryCount
					// reaches 3 the null bitmap is returned and onError fires.
					tryCount++;
					return this.doInBackground(url);
				}
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Runs on the main thread; with no listener set, the result is dropped.
				if (listener != null) {
					if (bitmap != null)
						listener.onPicturePrepared(Picture.this, bitmap);
					else
						listener.onError();
				}
			}
		};
		try {
			// The thread pool lets several pictures load in parallel. The empty argument array
			// goes unused, because the task reads Picture.this.url.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] {});
		} catch (Exception e) {
			Log.e("Picture", "Cannot execute AsyncTask");
		}
	}
}
