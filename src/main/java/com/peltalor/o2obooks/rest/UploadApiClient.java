package com.peltalor.o2obooks.rest;

import retrofit2.Retrofit;

/**
 * The multipart upload client, on the same backend as RestServiceV1. Its answers are read raw
 * (okhttp3 ResponseBody), so it needs no converter.
 */
public class UploadApiClient {

    private static Retrofit mRetrofit;

    public static synchronized Retrofit getClient() {
        if (mRetrofit == null) {
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(RestServiceV1.getBaseUrl())
                    .build();
        }
        return mRetrofit;
    }
}
