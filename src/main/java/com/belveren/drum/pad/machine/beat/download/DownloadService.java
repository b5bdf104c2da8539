/*
 * Declares the HTTP calls for the preset server. One is a form-encoded POST of purchase fields
 * plus a signature that returns a FlagHolder, and the other is a GET of an arbitrary URL returning
 * the raw body.
 */
package com.belveren.drum.pad.machine.beat.download;

import com.belveren.drum.pad.machine.beat.model.flags.FlagHolder;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {

    @POST("/api.php")
    @FormUrlEncoded
    Call<FlagHolder> registerPurchase(@Field("action") String preset,
                                       @Field("google_ad_id") String advertisingId,
                                       @Field("instance_id") String instanceId,
                                       @Field("json") String json,
                                       @Field("signature") String md5);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);
}
