// Stand-in for the consent SDK's internal Retrofit service (a.b.a.a, the vendor SDK is not served
// here): the interface RetrofitClient's Retrofit implements for the downloads.
package a.b.a.a;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiService {
    /** The file at url (absolute, or relative to the base url). */
    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);
}
