// Stand-in for the consent SDK's internal download client (a.b.a.a, the vendor SDK is not served
// here): FileDownloadWorker fetches the consent files through it.
package a.b.a.a;

import android.content.Context;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RetrofitClient {
    private final Context context;

    public RetrofitClient(Context context) {
        this.context = context;
    }

    /** A Retrofit for baseUrl, which must end in "/". */
    public Retrofit getRetrofit(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl).build();
    }

    /** Downloads url into a file and puts url -> file path into files; true when it failed. */
    public boolean downloadImage(Map<String, String> files, ApiService service, String url) {
        return download(files, service, url);
    }

    /** Downloads url into a file and puts url -> file path into files; true when it failed. */
    public boolean downloadFile(Map<String, String> files, ApiService service, String url) {
        return download(files, service, url);
    }

    /** Saves the body in the cache folder; FileDownloadWorker copies it to its place. */
    private boolean download(Map<String, String> files, ApiService service, String url) {
        try {
            Response<ResponseBody> response = service.download(url).execute();
            if (!response.isSuccessful() || response.body() == null) {
                OTLogger.c("NetworkCall", "Download failed, HTTP " + response.code() + ", Url = " + url);
                return true;
            }
            File file = File.createTempFile("ot_download", null, context.getCacheDir());
            try (InputStream in = response.body().byteStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            files.put(url, file.getPath());
            return false;
        } catch (IOException e) {
            OTLogger.c("NetworkCall", "Download failed, " + e + ", Url = " + url);
            return true;
        }
    }
}
