package com.pelvilor.lyricslibrary.Module;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the ApiInterface for one base URL. The system property lyricslibrary.api.url, when set,
 * replaces every base URL (it points the services at a local server). Answers are delivered on the
 * main thread, as Retrofit does on Android.
 */
public class ApiInterfaceService {

    public static ApiInterface getApiInterfaceService(String baseUrl) {
        String apiUrl = System.getProperty("lyricslibrary.api.url");
        if (apiUrl != null && !apiUrl.isEmpty()) {
            baseUrl = apiUrl.endsWith("/") ? apiUrl : apiUrl + "/";
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(ApiInterface.class);
    }
}
