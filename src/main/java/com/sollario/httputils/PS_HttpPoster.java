/*
 * Sends one HTTP POST through OkHttp on an AsyncTask background thread and hands the response body
 * to an HttpPosterListener. The constructor picks the body: a form built from name/value pairs, or
 * a JSON object. doInBackground builds and runs the request and reads the body. It then calls the
 * optional status-code and completion listeners while still on the background thread.
 * onPostExecute maps a non-empty body to finished and anything else to cancelled.
 */
package com.sollario.httputils;

import android.os.AsyncTask;
import android.util.Pair;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PS_HttpPoster extends AsyncTask<Object, Integer, String> {

	private String url;
	private HttpPosterListener listener;
	private List<Pair<String,String>> nameValuePairs;
	private JSONObject mJObject;
	/**
	 * Set only by the constructors: true sends mJObject as JSON, false sends nameValuePairs as a
	 * form.
	 */
	private boolean jsonMode = false;
	public final MediaType JSON
	  = MediaType.parse("application/json");
	
	private HttpResponseCodeListener _codeListener;
	private HttpCompletionListener _completionListener;
	
	public PS_HttpPoster(String url, List<Pair<String,String>> nameValuePairs, HttpPosterListener listener)
	{
		this.url = url;
		this.listener = listener;
		this.nameValuePairs = nameValuePairs;
		jsonMode = false;
	}
	
	public PS_HttpPoster(String url, JSONObject jObject, HttpPosterListener listener)
	{
		this.url = url;
		this.listener = listener;
		this.mJObject = jObject;
		jsonMode = true;
	}
	
	@Override
	protected String doInBackground(Object... arguments) {
		String result = "";

		try {
			Request.Builder builder = new Request.Builder()
			.url(url)
			;
			
			if(jsonMode)
			{
				builder.addHeader("Accept", "application/json");
				builder.addHeader("Content-type", "application/json");
				RequestBody body = RequestBody.create(mJObject.toString().getBytes(), JSON);				
				builder.post(body);
			}else
			{				
				FormBody.Builder fb = new FormBody.Builder();
				// With null or empty pairs, the request still posts an empty form body.
				if(nameValuePairs != null && nameValuePairs.size() > 0)
				{
					for (Pair<String,String> nameValuePair : nameValuePairs) {
						fb.add(nameValuePair.first, nameValuePair.second);
					}
				}
				builder.post(fb.build());
			}
			
			builder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.71 Safari/537.36");

			// A new client is built for every call, so no client state is shared between posters.
			OkHttpClient client = new OkHttpClient();
			Request request = builder.build();
			Response response = client.newCall(request).execute();
			
			
			result = response.body().string();
			
			// Called with whatever status the server returned, error codes included, but never
			// when the call itself throws.
			if(_codeListener != null)
			{
				_codeListener.responseCode(response.code());
			}
			if(_completionListener != null)
			{
				// The cookies the response set, parsed against the request's URL, go to the jar and
				// to the completion listener.
				List<Cookie> list = Cookie.parseAll(request.url(), response.headers());
				client.cookieJar().saveFromResponse(request.url(), list);
				_completionListener.finished(result,list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// An empty body counts the same as a failure, so a successful post with no content also
		// reaches cancelled.
		if (result != null) {
			if (result.length() > 0) {
				if(this.listener != null)
				{
					this.listener.finished(result);
				}
			} else {
				if(this.listener != null)
				{
					this.listener.cancelled();
				}
			}
		} else {
			if(this.listener != null)
			{
				this.listener.cancelled();
			}
		}
		// The listener reference is dropped once it has been notified.
		this.listener = null;
	}

	public static interface HttpPosterListener {
		public void finished(String response);
		public void cancelled();
	}
	
	public void setResponseCodeListener(HttpResponseCodeListener listener)
	{
		_codeListener = listener;
	}
	public void setCompletionListener(HttpCompletionListener listener)
	{
		_completionListener = listener;
	}
	
	public static interface HttpResponseCodeListener {
		public void responseCode(int code);
	}
	public static interface HttpCompletionListener {
		public void finished(String response, List<Cookie> incomingCookies);
	}
}
