/*
 * Fetches a URL with a GET on an AsyncTask background thread and keeps a copy of each response in
 * a feeds folder under the app's files directory, for offline use. doInBackground checks
 * connectivity first. Online, it returns the saved copy when forceUseCache is set and a copy
 * exists; otherwise it downloads through connect and saves the text when useCache is on. Offline,
 * it returns the saved copy if useCache is on. onPostExecute passes a non-empty result to finished
 * and a null or empty one to cancelled.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.utilities.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PS_HttpRetriever extends AsyncTask<Object, Integer, String> {

	private static String TAG = "PS_HttpRetriever";
	private static final String FEED_FILE_LOCATION = "feeds";
	/**
	 * Read in doInBackground, so setUseCache must be called before execute to take effect.
	 */
	private Boolean useCache = true;
	private Boolean forceUseCache = false;
	
	private String urlStr;
	private Context context;
	private HttpRetrieverListener listener;
	
	public PS_HttpRetriever(Context l_context, String url, HttpRetrieverListener listener)
	{
		context = l_context;
		this.listener = listener;
		// Only spaces are encoded: for example, a b becomes a%20b, and other characters pass
		// through unchanged.
		urlStr = url.replace(" ", "%20");
	}
	
	public PS_HttpRetriever(Context l_context, String url, Boolean forceCache, HttpRetrieverListener listener)
	{
		context = l_context;
		urlStr = url.replace(" ", "%20");
		forceUseCache = forceCache;
		this.listener = listener;
	}
	
	private String connect(String url) {
		String response = null;
		try {
			URL urlCon;
			HttpURLConnection connection;
            urlCon = new URL(url);
            connection = (HttpURLConnection) urlCon.openConnection();
            
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);  //you still need to handle redirect manully. 
			connection.connect();
	        
			// A 301 is followed by calling connect again with the Location header; any other
			// status goes on to read the body.
			if(connection.getResponseCode()==HttpURLConnection.HTTP_MOVED_PERM){
			    String newLocation = connection.getHeaderField("Location");
				connection.disconnect();
				return connect(newLocation);
			}else{
				InputStream inputStream = connection.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder total = new StringBuilder();
				String line;
                // readLine drops line endings and one newline is appended per line, so CRLF text
                // comes back with LF endings and always ends with a newline.
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }
                response = total.toString();
                inputStream.close();
				if(connection != null){connection.disconnect();}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return response;
	}

	@Override
	protected String doInBackground(Object... arguments) {
		try{
	        if(NetworkUtils.isConnected(context)){
				// An existing cached file, even an empty one, wins here; the file is read twice,
				// once to test and once to return.
				if(forceUseCache && getFromDisk(context, urlStr) != null){
					return getFromDisk(context, urlStr);
				}
				String content =  connect(urlStr);
				// When connect returned null, content.getBytes() throws in saveToDisk, and the
				// catch below turns that into a null result.
				if(useCache){
					saveToDisk(context,content,urlStr);
				}
				return content;
			}else if(useCache){
				return getFromDisk(context, urlStr);
			}
		}catch(Exception ex){ ex.printStackTrace(); }

		return null;
	}

	/**
	 * Generates a file path for saved content
	 */
	public static String generateFileName(Context context, String url){
		// Creates the feeds directory as a side effect, so the returned path can be written at
		// once.
		String dirPath = context.getFilesDir() + "/"+FEED_FILE_LOCATION + "//";
		File dir = new File(dirPath);
		dir.mkdirs();
		
		String normalizedUrl = normalizeUrl(url) + ".xml";
		return dirPath+normalizedUrl;
	}
	

	/**
	 * Saves a file to disk
	 */
	private static void saveToDisk(Context context, String content, String url){
		String fileName = generateFileName(context,url);
		File f=new File(fileName);
		
		try {
			// createNewFile leaves an existing file alone and FileOutputStream then truncates it,
			// so each save replaces the earlier copy.
			f.createNewFile();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// Encoded with the platform default charset, matching the decode in getFromDisk.
				out.write(content.getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets a string from the file located on disk
	 */
	private static String getFromDisk(Context context, String url){
		// Builds the same path as generateFileName without creating the directory, since a missing
		// file only means there is no cache.
		String dirPath = context.getFilesDir() + "/"+FEED_FILE_LOCATION + "//";

		String normalizedUrl = normalizeUrl(url) + ".xml";
		
		File f = new File(dirPath+normalizedUrl);
		String result = "";
		if(f.exists())
		{
			try (FileInputStream fis = new FileInputStream(f)) {

		        // The buffer is sized from available(), which this code takes to be the whole file
		        // length.
		        byte[] data = new byte[fis.available()];
		        // an empty buffer never reaches end of stream, so skip reading it
		        while (data.length > 0 && fis.read(data) != -1) {}
		        result = result + new String(data);
			}catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}	
		}else{
			// A missing file gives null, while an empty or unreadable file gives the empty string;
			// doInBackground treats only null as no cache.
			return null;
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	    // Null and empty results both go to cancelled, so a blank cached file looks the same as a
	    // failure.
	    if(result != null)
	    {
		    if(result.length() > 0)
		    {
		    	listener.finished(result);
		    }else{
		    	listener.cancelled();
		    }
	    }else{
	    	listener.cancelled();
	    }
    	listener = null;
	}
	
	public void setUseCache(Boolean b){
		useCache = b;
	}
	
	private static String normalizeUrl(String url){
		return url.replace(".", "").replace("/", "");
	}
	
	public static interface HttpRetrieverListener {
        public void finished(String response);
        public void cancelled();
    }


}
