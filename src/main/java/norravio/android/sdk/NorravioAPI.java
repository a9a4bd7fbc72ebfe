/*
 * Retrofit service declaration for the remote endpoints: login, SMS and email verification,
 * captcha, mobile_wx SSO binding and verification, user info, sandbox creation and lookup,
 * directory listing and directory creation. Most calls return an RxJava Flowable, which needs an
 * RxJava call adapter on the Retrofit instance, while the listing and mkdir calls return a plain
 * Call that the caller executes or enqueues itself. Sandbox-scoped calls pass the sndId and
 * sndMagic pair as query parameters.
 */
package norravio.android.sdk;

import android.support.annotation.Nullable;

import io.reactivex.Flowable;

import norravio.android.sdk.module.CaptchaResponse;
import norravio.android.sdk.module.CreateSandboxInfo;
import norravio.android.sdk.module.LoginBody;
import norravio.android.sdk.module.Metadata;
import norravio.android.sdk.module.MetadataList;
import norravio.android.sdk.module.PathInternal;
import norravio.android.sdk.module.Sandbox;
import norravio.android.sdk.module.UserInfo;
import norravio.android.sdk.module.VerifyEmailBody;
import norravio.android.sdk.module.VerifyEmailResponse;
import norravio.android.sdk.module.VerifyResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NorravioAPI {

  /**
   * Sent as form fields, while the other POST calls serialize a body object through the configured
   * converter.
   */
  @FormUrlEncoded
  @POST("3rdpartysso/binding?type=mobile_wx")
  Flowable<VerifyResult> bindWxSso(
      @Field("username") String username,
      @Field("password") String password,
      @Field("authid") String authid);

  /**
   * Void discards any response body, so the Flowable only signals completion or an error.
   */
  @POST("cmd/sendTfSms")
  Flowable<Void> sendTfSms(@Body LoginBody body);

  @GET("cmd/getUserInfoV2?hasPreviewOnly=1")
  Flowable<UserInfo> getUserInfoV2();

  /**
   * Same endpoint as the overload above, adding a start offset next to the fixed hasPreviewOnly
   * query.
   */
  @GET("cmd/getUserInfoV2?hasPreviewOnly=1")
  Flowable<UserInfo> getUserInfoV2(@Query("start") int offset);

  @GET("cmd/getFallbackCaptchaV1")
  Flowable<CaptchaResponse> getFallbackCaptchaV1();

  @POST("cmd/verifyEmailV1")
  Flowable<VerifyEmailResponse> verifyEmailV1(@Body VerifyEmailBody body);

  @POST("cmd/loginV1")
  Flowable<VerifyResult> loginV1(@Body LoginBody body);

  @GET("3rdpartysso/verify?type=mobile_wx")
  Flowable<VerifyResult> verifyWxSso(@Query("code") String code);

  @GET("cmd/getSandboxDetailV1")
  Flowable<Sandbox> getSandboxDetailV1(
      @Query("sndId") String sndId, @Query("sndMagic") String sndMagic);

  @POST("cmd/createSandboxV1")
  Flowable<Sandbox> createSandboxV1(@Body CreateSandboxInfo info);

  /**
   * Retrofit leaves out null query values, so a null etag or marker simply drops that parameter
   * from the request.
   */
  @GET("mcmd/getMetaData?list=true")
  Call<MetadataList> getMetadataList(
      @Query("sndId") String sndId,
      @Query("sndMagic") String sndMagic,
      @Query("path") String path,
      @Query("etag") @Nullable String etag,
      @Query("marker") @Nullable String marker);

  /**
   * The leading slash makes Retrofit resolve this path from the host root, ignoring any path in
   * the base URL, unlike the relative paths above.
   */
  @POST("/mcmd/mkdir")
  Call<Metadata> mkdir(
      @Query("sndId") String sndId,
      @Query("sndMagic") String sndMagic,
      @Body PathInternal body);
}
