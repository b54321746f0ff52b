package in.bratelor.apptrials.module.g;

import in.bratelor.apptrials.module.c.Constants;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit;
    private static String retrofitUrl;

    /**
     * One Retrofit for Constants.apiUrl, made again only when that url changes.
     */
    public static Retrofit getInstance() {
        if (retrofit == null || !Constants.apiUrl.equals(retrofitUrl)) {
            retrofitUrl = Constants.apiUrl;
            retrofit = new Retrofit.Builder()
                    .baseUrl(retrofitUrl + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
