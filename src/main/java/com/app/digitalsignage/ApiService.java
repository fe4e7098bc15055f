/*
 * Retrofit GET of should-restart, sending a version string as the apkversion query parameter.
 */
package com.app.digitalsignage;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {
    @GET("should-restart")
    Call<String> getStatus(@Query("apkversion") String version);
}
