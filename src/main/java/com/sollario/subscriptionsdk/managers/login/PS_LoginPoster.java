/*
 * Posts login credentials, the app's package name and a device id as a form to the subscription
 * endpoint on an AsyncTask worker thread. The raw response body goes back to a
 * HttpRetrieverListener on the main thread. Any exception during the request leaves an empty
 * result, which onPostExecute turns into cancelled, so the listener hears exactly one of its two
 * methods per run.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class PS_LoginPoster extends AsyncTask<Object, Integer, String>
{
    public static String URL = "https://subs.example/get_subs2.aspx";

    protected String userName;
    protected String password;
    protected String deviceID;
    private String applicationPackage;
    private HttpRetrieverListener listener;

    public PS_LoginPoster(String UserName, String Password, String ApplicationPackage, String DeviceID, HttpRetrieverListener listener)
    {
        this.userName = UserName;
        this.password = Password;
        this.applicationPackage = ApplicationPackage;
        this.deviceID = DeviceID;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params)
    {
        Thread.currentThread().setName(getClass().getSimpleName());
        String result = "";
        // The package name is sent both in the query string and in the form body.
        String url = URL + "?bundle_id=" + applicationPackage;
        Request.Builder request = new Request.Builder().url(url);
        Log.d("LoginTrace", " " + url + " udid " + deviceID);

        try
        {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("uid_1", userName);
            builder.add("uid_2", password);
            builder.add("bundle_id", applicationPackage);
            builder.add("udid", deviceID);
            request.post(builder.build());

            OkHttpClient okClient = new OkHttpClient();
            Call call = okClient.newCall(request.build());
            // execute blocks until the response arrives, which is why this runs inside
            // doInBackground; any exception here leaves result as the empty string.
            okhttp3.Response response = call.execute();
            ResponseBody body = response.body();
            result = body.string();

        } catch (Exception ex)
        {

        }

        return result;


    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        // Both null and empty results map to cancelled; only a non-empty body reaches finished.
        if (result != null)
        {
            if (result.length() > 0)
                listener.finished(result);
            else
                listener.cancelled();
        } else
        {
            listener.cancelled();
        }

        // The listener is released after its single callback, so the finished task no longer
        // references the caller.
        this.listener = null;
    }

    public interface HttpRetrieverListener
    {

        public void cancelled();

        public void finished(String results);

    }

}
