/*
 * Builds a Retrofit client for the given base URL whose bodies are converted as plain scalars such
 * as strings.
 */
package com.app.digitalsignage;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitInstance {

    public static Retrofit getRetrofitInstance(String baseUrl) {
        // Each call builds a new client; Retrofit rejects a base URL whose path does not end in a
        // slash.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
