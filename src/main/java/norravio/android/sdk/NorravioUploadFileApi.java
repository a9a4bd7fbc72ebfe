/*
 * Retrofit upload call that posts a raw request body to the host-root uploadFile path, with
 * sandbox id, magic and target path as query parameters.
 */
package norravio.android.sdk;

import io.reactivex.Flowable;

import norravio.android.sdk.module.Metadata;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NorravioUploadFileApi {

  @POST("/mcmd/uploadFile")
  Flowable<Metadata> uploadFile(
      @Query("sndId") String sndId,
      @Query("sndMagic") String sndMagic,
      @Query("path") String path,
      @Body RequestBody body);
}
