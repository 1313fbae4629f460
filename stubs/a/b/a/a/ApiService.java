// Stand-in for the consent SDK's internal Retrofit service (a.b.a.a, the vendor SDK is not served
// here): the interface RetrofitClient's Retrofit implements for the downloads.
package a.b.a.a;

public interface ApiService {
}
