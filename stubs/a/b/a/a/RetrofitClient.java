// Stand-in for the consent SDK's internal download client (a.b.a.a, the vendor SDK is not served
// here): FileDownloadWorker fetches the consent files through it.
package a.b.a.a;

import android.content.Context;

import java.util.Map;

import retrofit2.Retrofit;

public class RetrofitClient {
    private final Context context;

    public RetrofitClient(Context context) {
        this.context = context;
    }

    /** A Retrofit for baseUrl. */
    public Retrofit getRetrofit(String baseUrl) {
        throw new UnsupportedOperationException("pending: services");
    }

    /** Downloads url into a file and puts url -> file path into files; true when it failed. */
    public boolean downloadImage(Map<String, String> files, ApiService service, String url) {
        throw new UnsupportedOperationException("pending: services");
    }

    /** Downloads url into a file and puts url -> file path into files; true when it failed. */
    public boolean downloadFile(Map<String, String> files, ApiService service, String url) {
        throw new UnsupportedOperationException("pending: services");
    }
}
