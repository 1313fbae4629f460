/*
 * Fetches a URL's body as a string on an AsyncTask background thread and keeps a copy in a file
 * under the app's files directory, named from the normalized URL. doInBackground chooses between
 * that file and the network from the connectivity state and three cache flags. connect runs the
 * GET, following 301 redirects by calling itself, while saveToDisk and getFromDisk write and read
 * the file. Failures reach the listener through failed on the background thread; finished and
 * cancelled come on the UI thread. ucon is shared so cancelDownload can drop a request in
 * progress, and the setters are read by the background thread, so they belong before execute.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sollario.utilities.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PS_HttpRetrieverV2 extends AsyncTask<Object, Integer, String> {
	private static final String FEED_FILE_LOCATION = "feeds";
	private Context context;
	private String urlStr;
	private HttpRetrieverListenerV2 listener;

	/**
	 * Read both when offline and when deciding whether to save a downloaded body.
	 */
	private Boolean useCacheOffline = true;
	/**
	 * After a failed connect, lets the cached copy stand in for the download; it also turns on
	 * saving.
	 */
	private Boolean useCacheOnFailedUpdate = false;
	/**
	 * When online, a cached copy is returned without contacting the server; a miss falls through
	 * to the network.
	 */
	private Boolean forceUseCache = false;
	private Boolean showLogs = false;
	
	private String uaString;
	
	/**
	 * Written by connect on the background thread and disconnected by cancelDownload from the
	 * caller's thread.
	 */
	private HttpURLConnection ucon = null;
	/**
	 * When set, it is prefixed to a 301 Location value, so base B and Location "/x y" give B +
	 * "/x%20y".
	 */
	private String redirectBaseUrl = null;
	
	private String authHeader;
	
	/**
	 * Only spaces are escaped, so "a b" becomes "a%20b" and every other character is left as it
	 * is.
	 */
	public PS_HttpRetrieverV2(Context c, String urlStr, Boolean useCache, Boolean forceUseCache, Boolean useCacheOnFailedUpdate, HttpRetrieverListenerV2 l) {
		context = c;
		this.urlStr = urlStr.replace(" ", "%20");
		useCacheOffline = useCache;
		this.forceUseCache = forceUseCache;
		this.useCacheOnFailedUpdate = useCacheOnFailedUpdate;
		listener = l;
	}
	
	/**
	 * The flags not passed keep their defaults: forceUseCache and useCacheOnFailedUpdate both
	 * false.
	 */
	public PS_HttpRetrieverV2(Context c, String urlStr, Boolean useCache, HttpRetrieverListenerV2 l) {
		context = c;
		useCacheOffline = useCache;
		listener = l;
		this.urlStr = urlStr.replace(" ", "%20");
	}

	public PS_HttpRetrieverV2(Context c, String urlStr, HttpRetrieverListenerV2 l) {
		context = c;
		listener = l;
		this.urlStr = urlStr.replace(" ", "%20");
	}
	
	public void setRedirectBaseUrl(String url) {
		redirectBaseUrl = url;
	}
	
	public void setShowLogs(Boolean bool) {
		showLogs = bool;
	}
	
	public void setUAString(String ua) {
		uaString = ua;
	}
	
	public void setAuthHeader(String ah) {
		authHeader = ah;
	}
	
	@Override
	protected String doInBackground(Object... arg0) {
		try {
			if(showLogs)
				Log.d(this.getClass().getSimpleName(), "starting up");

			Thread.currentThread().setName(this.getClass().getSimpleName() + ": " + urlStr);
			if(NetworkUtils.isConnected(context)) {
				String content = null;
				if (forceUseCache && !isCancelled()) {
					content = getFromDisk(context, urlStr);
					if (content != null) {
						return content;
					}
				}

				if (!isCancelled()) {
					content = connect(urlStr);
				}

				if (content == null) {
					// use the saved version if the connection failed
					if(showLogs)
						Log.d(this.getClass().getSimpleName(), "content null");

					// connect may already have called failed, for example on a 404, so the
					// listener can get a second failed here.
					if ((useCacheOnFailedUpdate) && !isCancelled()) {
						content = getFromDisk(context, urlStr);
						if (content != null) {
							return content;
						} else {
							listener.failed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND, null, 0));
						}
					} else {
						listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, null, 0));
					}
				} else {
					// Saving whenever either flag is set leaves a copy for a later offline or
					// failed-update read.
					if ((useCacheOffline || useCacheOnFailedUpdate) && !isCancelled()) {
						saveToDisk(context, content, urlStr);
					}
					if(showLogs)
						Log.d(this.getClass().getSimpleName(), "content not null, returning content");
					
					return content;
				}
			} else {
				if (useCacheOffline && !isCancelled()) {
					String content = getFromDisk(context, urlStr);
					if (content != null) {
						// Offline with a cached copy reports failed and still returns the content,
						// so the listener then gets finished as well.
						listener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_WITHCACHE, null, 0));
						return content;
					} else {
						listener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE, null, 0));
					}
				} else {
					listener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE, null, 0));
				}
			}
		} catch (Exception e) {
			listener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0));
			e.printStackTrace();
		}
		if(showLogs)
			Log.d(this.getClass().getSimpleName(), "complete failure");

		return null;
	}

	private String connect(String url) {
		try {

			if(showLogs)
				Log.d(this.getClass().getSimpleName(), "Url: " + url);
			
			URL updateURL = new URL(url);

			if (isCancelled()) {
				return null;
			}

			ucon = (HttpURLConnection) updateURL.openConnection();
			ucon.setRequestMethod("GET");
			// Only 301 is followed below; other codes under 400, such as 302, reach the read
			// branch and return whatever body they carry.
			ucon.setInstanceFollowRedirects(false);
			if (uaString != null)
				ucon.setRequestProperty("User-Agent", uaString);

            if(authHeader != null)
                ucon.setRequestProperty("Authorization", authHeader);

			ucon.connect();

			//check for redirect
			int httpCode = ucon.getResponseCode();
			
			if(showLogs)
				Log.d(this.getClass().getSimpleName(), "Response code: "+httpCode);

			if (httpCode == HttpURLConnection.HTTP_MOVED_PERM) {
				String newUrl = ucon.getHeaderField("Location");
				ucon.disconnect();
				
				if(redirectBaseUrl != null)
					return connect(redirectBaseUrl+newUrl.replace(" ", "%20"));
				else
					return connect(newUrl.replace(" ", "%20"));
			} else {
				//check for error codes
				if(httpCode >= 400) {
					// The code is stored at construction, so the default case setting it again
					// changes nothing.
					DownloaderException de = new DownloaderException(null,null,httpCode);
					switch(httpCode) {
					case HttpURLConnection.HTTP_BAD_REQUEST:
						//Bad request
						de.setError(DownloaderException.ERROR.REQUEST_BAD_REQUEST);
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						//unauthorized
						de.setError(DownloaderException.ERROR.REQUEST_UNAUTHORIZED);
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						//forbidden
						de.setError(DownloaderException.ERROR.REQUEST_FORBIDDEN);
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						//Not found
						de.setError(DownloaderException.ERROR.REQUEST_404);
						break;
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						//request timed out
						de.setError(DownloaderException.ERROR.REQUEST_TIMEOUT);
						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
						//service unavailable
						de.setError(DownloaderException.ERROR.REQUEST_SERVICE_UNAVAILABLE);
						break;
					default:
						//unknown http code
						de.setError(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE);
						de.setHttpCode(httpCode);
						break;
					}
					
					// Reported from the background thread; the null return then leads
					// doInBackground to its own failed call.
					listener.failed(de);
					
					return null;
				} else {
					if (isCancelled()) {
						return null;
					}
					
					// The whole body is buffered in memory in chunks of 8192 bytes until read
					// returns -1.
					InputStream is = new BufferedInputStream(ucon.getInputStream());
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					int nRead;
					byte[] data = new byte[8192];
					nRead = is.read(data);
					while(nRead != -1) {
						buffer.write(data, 0, nRead);
						nRead = is.read(data);
					}
					
					is.close();
					ucon.disconnect();
					// Decodes with the platform default charset, which is UTF-8 on Android.
					return new String(buffer.toByteArray());
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			listener.failed(new DownloaderException(DownloaderException.ERROR.MALFORMED_URL, e, 0));
		} catch (IOException e) {
			// Once the task is cancelled, the IOException that cancelDownload's disconnect can
			// cause is not reported.
			if (!isCancelled()) {
				listener.failed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));
			}
			e.printStackTrace();
		} catch (Exception e) {
			// Other exceptions are only printed, and the method returns null.
			e.printStackTrace();
		} finally {
			// An error code or a failed read leaves the connection open otherwise.
			if (ucon != null) {
				ucon.disconnect();
			}
		}

		return null;
	}

	/**
	 * Builds the same path that saveToDisk and getFromDisk use, with "//" after the folder name,
	 * as files dir + "/feeds//" + normalized URL + ".xml".
	 */
	public static String generateFileName(Context context, String url) {
		String cachePath = context.getFilesDir() + "/" + FEED_FILE_LOCATION + "//";
		cachePath = cachePath + PS_HttpUtils.normalizeUrl(url) + ".xml";
		return cachePath;
	}

	/**
	 * Replaces the whole file each time. An IOException is reported through failed, but
	 * doInBackground still returns the content, so finished follows.
	 */
	private void saveToDisk(Context c, String content, String url) {
		File filesDir = new File(c.getFilesDir() + "/" + FEED_FILE_LOCATION);
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		}

		File file = new File(filesDir, PS_HttpUtils.normalizeUrl(url) + ".xml");
		try {
			file.createNewFile();
			if(showLogs)
				Log.d(this.getClass().getSimpleName(), "Saving to: " + file.getAbsolutePath());
			
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(content.getBytes());
			}
		} catch (IOException e) {
			listener.failed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));
			e.printStackTrace();
		}
	}

	/**
	 * A missing file returns null without calling failed, and the folder is created even on a
	 * read.
	 */
	private String getFromDisk(Context c, String url) {
		File filesDir = new File(c.getFilesDir() + "/" + FEED_FILE_LOCATION);
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		}
		File file = new File(filesDir, PS_HttpUtils.normalizeUrl(url) + ".xml");
		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] data = new byte[fis.available()];
				while ((fis.read(data)) > 0) {}
				// An existing but empty file yields "" rather than null. doInBackground returns
				// it, and onPostExecute hands it to finished().
				return "" + new String(data);
			} catch (FileNotFoundException e) {
				listener.failed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND, e, 0));
				e.printStackTrace();
			} catch (IOException e) {
				listener.failed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));
				e.printStackTrace();
			} catch (Exception e) {
				listener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0));
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Lets go of the given context once the task has ended, through a message to the thread that
	 * created the task. Only its application context is kept, for later cache reads.
	 */
	Handler endHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Only the value 0 is handled; onPostExecute and onCancelled both send it.
				switch(msg.what) {
				case 0:
					context = context.getApplicationContext();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null result calls no listener method here. The failure path has already reported
		// through failed() from the background thread. An empty body is still a finished one.
		if (result != null) {
			listener.finished(result);
		}
		endHandle.sendEmptyMessage(0);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// AsyncTask runs onCancelled instead of onPostExecute once cancelled, so finished is not
		// called for this task.
		listener.cancelled();
		endHandle.sendEmptyMessage(0);
	}
	
	/**
	 * Disconnecting first makes a blocked connect or read fail at once; cancel(true) then
	 * interrupts the thread.
	 */
	public void cancelDownload() {
		if (ucon != null) {
			ucon.disconnect();
		}
		cancel(true);
	}

	/**
	 * failed can arrive on the background thread and more than once per task, whereas finished and
	 * cancelled arrive on the UI thread.
	 */
	public interface HttpRetrieverListenerV2 {
		public void finished(String content);
		public void cancelled();
		public void failed(DownloaderException error);
	}

	/**
	 * Reads the file on the calling thread and returns null when no copy has been saved.
	 */
	public String getCachedCopy() {
		return getFromDisk(context, urlStr);
	}
	
	/**
	 * Switches both offline reads and saving, the latter unless useCacheOnFailedUpdate is also
	 * set.
	 */
	public void setUseCache(Boolean bool) {
		useCacheOffline = bool;
	}
}
