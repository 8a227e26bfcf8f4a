/*
 * Builds one shared Retrofit client for the backend and declares each endpoint it calls. getClient
 * creates the client on first use from getBaseUrl and caches it in a static field, so later calls
 * get the same proxy. Each interface method returns a Call, and nothing is sent until the caller
 * executes or enqueues it. Bodies typed String pass through a converter that returns the text
 * as-is. The response classes are parsed by Gson, and ResponseBody results are handed over
 * unconverted as raw bytes.
 */
package com.peltalor.o2obooks.rest;

import com.google.gson.GsonBuilder;
import com.peltalor.o2obooks.GlobalApplication;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.response.ConnectSocialResponse;
import com.peltalor.o2obooks.response.EmailCheckResponse;
import com.peltalor.o2obooks.response.GeneralResponse;
import com.peltalor.o2obooks.response.LoginResponse;
import com.peltalor.o2obooks.response.MySocialResponse;
import com.peltalor.o2obooks.response.ProfileResponse;
import com.peltalor.o2obooks.response.ShareResponse;
import com.peltalor.o2obooks.response.StatusResponse;
import com.peltalor.o2obooks.response.StorageResponse;
import com.peltalor.o2obooks.response.TermsResponse;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import retrofit.Call;
import retrofit.Converter;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;

/**
 * The REST client of the backend. The base URL is the string resource base_url. Call&lt;String&gt;
 * answers arrive as the raw body, for the callers that hash it before parsing; the others are
 * parsed by Gson. The auth token travels in the Authorization header, the user id as "id".
 */
public class RestServiceV1 {

    /**
     * Null until the first getClient call. Because getClient is synchronized, this check-then-set
     * cannot build two clients from two threads.
     */
    private static GitApiInterface mService;

    /**
     * The first call reads base_url through GlobalApplication.getContext(), so that context must
     * already be set. The built proxy is then reused for the rest of the process.
     */
    public static synchronized GitApiInterface getClient() {
        if (mService == null) {
            Retrofit mRetrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .addConverter(String.class, new Converter<String>() {
                        @Override
                        public String fromBody(ResponseBody body) throws IOException {
                            // Reads the whole body into memory at once and consumes it, so it
                            // cannot be read a second time.
                            return body.string();
                        }

                        @Override
                        public RequestBody toBody(String value) {
                            // A null media type creates the body with no content type. This
                            // applies only where a String is sent as the whole request body; form
                            // fields, queries and headers do not use it.
                            return RequestBody.create(null, value);
                        }
                    })
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                    .build();
            // Returns a proxy whose methods build requests from the annotations on
            // GitApiInterface.
            mService = mRetrofit.create(GitApiInterface.class);
        }
        return mService;
    }

    /**
     * Read on every call, not cached; getClient uses it only once, when it builds the client.
     */
    public static String getBaseUrl() {
        return GlobalApplication.getContext().getString(R.string.base_url);
    }

    public interface GitApiInterface {

        /**
         * Needs neither token nor user id; the body comes back as raw text.
         */
        @GET("country")
        Call<String> getCountry();

        /**
         * The e-mail goes in the query string, and Retrofit URL-encodes it.
         */
        @GET("user/email-check")
        Call<EmailCheckResponse> getEmailCheck(@Query("email") String Email);

        /**
         * E-mail, password and country id go in the form body, not the URL. A failure comes back
         * as GeneralResponse's ERROR_CODE.
         */
        @FormUrlEncoded
        @POST("user/register")
        Call<GeneralResponse> postRegistration(@Field("email") String Email, @Field("password") String Password, @Field("country") String CountryID);

        @FormUrlEncoded
        @POST("user/reset")
        Call<GeneralResponse> postPasswordReset(@Field("email") String Email);

        /**
         * The reply carries the USER_ID and AUTH values that later calls send as id and as the
         * Authorization header.
         */
        @FormUrlEncoded
        @POST("user/login")
        Call<LoginResponse> postLogin(@Field("email") String Email, @Field("password") String Password);

        /**
         * Sends the current token and user id, and answers with the same LoginResponse shape as
         * login.
         */
        @GET("user/auth")
        Call<LoginResponse> getAuth(@Header("Authorization") String UserAuth, @Query("id") String UserID);

        @GET("user/storage")
        Call<StorageResponse> getStorageInfo(@Header("Authorization") String UserAuth, @Query("id") String UserID);

        /**
         * The platform value is passed through as given; the reply's state is read with
         * StatusResponse.getmState.
         */
        @GET("user/status")
        Call<StatusResponse> getStatus(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("platform") String Platform);

        @GET("user/profile")
        Call<ProfileResponse> getUserProfile(@Header("Authorization") String UserAuth, @Query("id") String UserID);

        /**
         * Sends the whole profile in one form, with every field, including birth date and gender,
         * as a string.
         */
        @FormUrlEncoded
        @POST("user/profile")
        Call<GeneralResponse> postUpdateProfile(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("name") String Name,
                                                @Field("address") String Address, @Field("birth_date") String BirthDate, @Field("gender") String Gender,
                                                @Field("country") String Country, @Field("city") String City);

        @GET("terms")
        Call<TermsResponse> getTermsAndConditions(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("locale") String Locale);

        @FormUrlEncoded
        @POST("book/add")
        Call<GeneralResponse> postAddBook(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID, @Field("book_name") String BookName);

        /**
         * Uses PUT with a form body, so the book id and new name travel in the body just as in the
         * POST calls.
         */
        @FormUrlEncoded
        @PUT("book/edit")
        Call<GeneralResponse> putEditBook(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID, @Field("book_name") String BookName);

        /**
         * A GET whose book id and type go in the query string, with no body.
         */
        @GET("book/delete")
        Call<GeneralResponse> getDeleteBook(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("book_id") String BookID, @Query("type") String BookType);

        /**
         * All recipients go in the single destination string, and the reply's LOG has one row per
         * recipient.
         */
        @FormUrlEncoded
        @POST("book/share")
        Call<ShareResponse> postShareBook(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID,
                                          @Field("destination") String Destination, @Field("language") String Language);

        /**
         * unshare_list and unshare_all are plain string fields passed through unchanged.
         */
        @FormUrlEncoded
        @POST("book/unshare")
        Call<GeneralResponse> postUnshareBook(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID,
                                              @Field("unshare_list") String UnShareList, @Field("unshare_all") String UnShareAll);

        /**
         * Raw text, per the Call<String> rule, so the caller can hash it before parsing. hash and
         * archive are passed as given.
         */
        @GET("book/list")
        Call<String> getDataBook(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("hash") String Hash, @Query("archive") String Archive);

        /**
         * ResponseBody comes back unconverted, so the caller reads the bytes and must close the
         * body.
         */
        @GET("book/cover")
        Call<ResponseBody> getBookCover(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("book_id") String BookID, @Query("type") String BookType);

        /**
         * Raw text, like getDataBook. book_id and type pick the book, and hash is passed as given.
         */
        @GET("page/list")
        Call<String> getDataPage(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("book_id") String BookID, @Query("type") String BookType, @Query("hash") String Hash);

        /**
         * The bytes of one page image, chosen by page_hash within the book.
         */
        @GET("page/image")
        Call<ResponseBody> getPageImage(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("book_id") String BookID, @Query("type") String BookType, @Query("page_hash") String PageHash);

        @GET("page/attach")
        Call<ResponseBody> getPageAttach(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("book_id") String BookID, @Query("type") String BookType, @Query("attach_hash") String AttachHash);

        /**
         * Identifies the page by book_id, type and page_no together.
         */
        @FormUrlEncoded
        @POST("page/delete")
        Call<GeneralResponse> postDeletePage(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID, @Field("type") String BookType, @Field("page_no") String PageNo);

        /**
         * Sends both page_no and page_hash together with the bookmark value.
         */
        @FormUrlEncoded
        @POST("page/bookmark")
        Call<GeneralResponse> postPageBookmark(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID, @Field("type") String BookType,
                                               @Field("page_no") String PageNo, @Field("page_hash") String PageHash, @Field("bookmark") String Bookmark);

        /**
         * Removes an attachment by attach_id within the book, with no page number.
         */
        @FormUrlEncoded
        @POST("page/attach/remove")
        Call<GeneralResponse> removeAttachPage(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID, @Field("type") String BookType, @Field("attach_id") String AttachID);

        /**
         * Unlike the o2o share below, this call also sends page_hash.
         */
        @FormUrlEncoded
        @POST("page/share/email")
        Call<ShareResponse> postPageShareEmail(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID, @Field("page_no") String PageNo,
                                               @Field("destination") String Destination, @Field("language") String Language, @Field("page_hash") String PageHash);

        @FormUrlEncoded
        @POST("page/share/o2o")
        Call<ShareResponse> postPageShareO2O(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID, @Field("page_no") String PageNo,
                                             @Field("destination") String Destination, @Field("language") String Language);

        /**
         * The same unshare_list and unshare_all fields as postUnshareBook, limited to one page_no.
         */
        @FormUrlEncoded
        @POST("page/unshare/o2o")
        Call<GeneralResponse> postPageUnShareO2O(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID, @Field("page_no") String PageNo,
                                                 @Field("unshare_list") String UnShareList, @Field("unshare_all") String UnShareAll);

        @FormUrlEncoded
        @POST("page/number")
        Call<GeneralResponse> postUpdatePageNumber(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("book_id") String BookID, @Field("type") String BookType, @Field("page_no") String PageNo);

        /**
         * type and auth_code are passed as given. On failure the message is in
         * ConnectSocialResponse's SYSTEM_MESSAGE.
         */
        @FormUrlEncoded
        @POST("socmed")
        Call<ConnectSocialResponse> postSocmed(@Header("Authorization") String UserAuth, @Field("id") String UserID, @Field("type") String Type, @Field("auth_code") String AuthCode);

        @GET("socmed")
        Call<MySocialResponse> checkSocMed(@Header("Authorization") String UserAuth, @Query("id") String UserID);

        /**
         * A DELETE with query parameters only; the reply stays an unconverted ResponseBody.
         */
        @DELETE("socmed")
        Call<ResponseBody> deleteSocMed(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("type") String Type);

        /**
         * Raw text; type is passed as given.
         */
        @GET("socmed/path-url")
        Call<String> getPathURL(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("type") String Type);

        /**
         * The raw help-page list for a locale. Each gid it names is fetched with
         * downloadHelpImage.
         */
        @GET("help")
        Call<String> getHelpImage(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("locale") String Locale, @Query("type") String Type);

        @GET("help/image")
        Call<ResponseBody> downloadHelpImage(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("gid") String HelpID);

        /**
         * Works like help: the tag list comes as raw text, and each tid is fetched with
         * downloadTagImage.
         */
        @GET("tag")
        Call<String> getTagImage(@Header("Authorization") String UserAuth, @Query("id") String UserID);

        @GET("tag/image")
        Call<ResponseBody> downloadTagImage(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("tid") String TagID);

        /**
         * The market list arrives as raw text. Cover images are fetched separately through
         * getCoverMarket with cover_type and cover_id.
         */
        @GET("market")
        Call<String> getMarket(@Header("Authorization") String UserAuth, @Query("id") String UserID);

        @GET("market/cover")
        Call<ResponseBody> getCoverMarket(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("cover_type") String CoverType, @Query("cover_id") String CoverID);

        /**
         * Both library calls take a book id and return raw text.
         */
        @GET("library/free")
        Call<String> getFreeLibrary(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("book_id") String BookID);

        @GET("library/sample")
        Call<String> getSampleLibrary(@Header("Authorization") String UserAuth, @Query("id") String UserID, @Query("book_id") String BookID);
    }
}
