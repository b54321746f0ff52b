/*
 * Retrofit calls against the base url that ApiClient builds. Each names a country or a deal in the
 * path and carries a timestamp and a signature as query parameters.
 */
package in.bratelor.apptrials.module.g;

import in.bratelor.apptrials.module.f.TermsResponse;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    @GET("country/{country}")
    Call<ResponseBody> getCountryData(@Path("country") String country, @Query("timestamp") int timestamp, @Query("signature") String signature);

    /**
     * The filters are comma lists such as "1,2,3" for storeIds; Retrofit leaves out any query
     * parameter whose value is null.
     */
    @GET("deals/{country}")
    Call<ResponseBody> getDeals(@Path("country") String country, @Query("page") int page, @Query("timestamp") int timestamp, @Query("signature") String signature,
                                @Query("storeIds") String storeIds, @Query("categoryIds") String categoryIds, @Query("types") String types);

    @GET("terms/{country}")
    Call<TermsResponse> getTerms(@Path("country") String country, @Query("timestamp") int timestamp, @Query("signature") String signature);

    /**
     * Counts a click on the deal; the tests see its views go from 10 to 11.
     */
    @POST("deal/{dealId}/click")
    Call<ResponseBody> trackDealClick(@Path("dealId") String dealId, @Query("timestamp") int timestamp, @Query("signature") String signature);
}
