/*
 * Retrofit call fetching version.txt as a String from its base URL.
 */
package com.app.digitalsignage;

import retrofit2.Call;
import retrofit2.http.GET;

public interface UpdateService {

    @GET("version.txt")
    Call<String> getVersion();

}
