package com.peltalor.o2obooks.rest;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The three uploads. Each part map holds the text parts (id, book_id, type, ...) and the file part
 * "userfile".
 */
public interface UploadApiService {

    @Multipart
    @POST("page/upload")
    Call<ResponseBody> postUploadPage(@Header("Authorization") String UserAuth, @PartMap Map<String, RequestBody> Parts);

    @Multipart
    @POST("page/upload-edit")
    Call<ResponseBody> postUploadEdit(@Header("Authorization") String UserAuth, @PartMap Map<String, RequestBody> Parts);

    @Multipart
    @POST("page/attach/upload")
    Call<ResponseBody> postUploadAttachment(@Header("Authorization") String UserAuth, @PartMap Map<String, RequestBody> Parts);
}
