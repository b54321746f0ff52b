package in.bratelor.apptrials.module.g;

import android.os.Handler;
import android.os.Looper;

import in.bratelor.apptrials.module.c.Constants;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit;
    private static String retrofitUrl;

    /**
     * One Retrofit for Constants.apiUrl, made again only when that url changes. Callbacks run on the
     * main thread, as the views they touch require.
     */
    public static Retrofit getInstance() {
        if (retrofit == null || !Constants.apiUrl.equals(retrofitUrl)) {
            retrofitUrl = Constants.apiUrl;
            retrofit = new Retrofit.Builder()
                    .baseUrl(retrofitUrl + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
