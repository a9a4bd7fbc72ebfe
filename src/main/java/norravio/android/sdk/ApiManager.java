package norravio.android.sdk;

import android.content.Context;

import com.google.gson.JsonParseException;

import java.io.IOException;

import norravio.android.sdk.exception.ServerException;
import norravio.android.sdk.internal.HttpConfig;
import norravio.android.sdk.module.ErrorDetail;
import norravio.android.sdk.util.JsonWrapper;
import norravio.android.sdk.util.StringUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds and keeps the two Retrofit services. They are built once with the user of the first call
 * and kept until released, so a sign-in or sign-out must release them.
 *
 * <p>The server address is the system property {@value #SERVER_URL_PROPERTY} (with a trailing
 * slash), the real service by default. A reply that is not 2xx is thrown as a
 * {@link ServerException} from inside the OkHttp call, so a Flowable ends with it as its error
 * and Call.execute() throws it: a Response handed back is always a success.
 */
public class ApiManager {
  public static final String SERVER_URL_PROPERTY = "norravio.server.url";
  private static final String DEFAULT_SERVER_URL = "https://www.norravio.net/";

  private static NorravioAPI sNorravioAPI;
  private static NorravioUploadFileApi sNorravioUploadFileApi;

  public static synchronized NorravioAPI getNorravioAPI(
      Context context, String username, String machineName, String token) {
    if (sNorravioAPI == null) {
      sNorravioAPI = buildRetrofit(username, machineName, token).create(NorravioAPI.class);
    }
    return sNorravioAPI;
  }

  public static synchronized NorravioUploadFileApi getNorravioUploadFileApi(
      Context context, String username, String machineName, String token) {
    if (sNorravioUploadFileApi == null) {
      sNorravioUploadFileApi =
          buildRetrofit(username, machineName, token).create(NorravioUploadFileApi.class);
    }
    return sNorravioUploadFileApi;
  }

  public static synchronized void forceReleaseNorravioAPI() {
    sNorravioAPI = null;
  }

  public static synchronized void forceReleaseNorravioUploadFileApi() {
    sNorravioUploadFileApi = null;
  }

  private static Retrofit buildRetrofit(String username, String machineName, String token) {
    OkHttpClient client = new OkHttpClient.Builder()
        .addInterceptor(new HeaderInterceptor(username, machineName, token))
        .addInterceptor(new ServerErrorInterceptor())
        .build();
    return new Retrofit.Builder()
        .baseUrl(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build();
  }

  /**
   * User-Agent and Accept-Language on every request; Authorization only when a user is signed in.
   */
  private static class HeaderInterceptor implements Interceptor {
    private final String mUsername;
    private final String mMachineName;
    private final String mToken;

    HeaderInterceptor(String username, String machineName, String token) {
      mUsername = username;
      mMachineName = machineName;
      mToken = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
      Request.Builder builder = chain.request().newBuilder()
          .header(HttpConfig.USER_AGENT, HttpConfig.getUserAgent(mMachineName))
          .header(HttpConfig.ACCEPT_LANGUAGE, HttpConfig.getAcceptLanguage());
      if (StringUtils.isNotEmpty(mUsername)) {
        builder.header(HttpConfig.AUTHORIZATION,
            HttpConfig.getAuthorization(mUsername, mMachineName, mToken));
      }
      return chain.proceed(builder.build());
    }
  }

  /**
   * Turns a reply that is not 2xx into a ServerException carrying the ErrorDetail of its JSON
   * body. A body that is not an ErrorDetail gives a detail with no code and the HTTP status as the
   * message.
   */
  private static class ServerErrorInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
      Response response = chain.proceed(chain.request());
      if (response.isSuccessful()) {
        return response;
      }
      ErrorDetail errorDetail = null;
      try (ResponseBody body = response.body()) {
        if (body != null) {
          errorDetail = JsonWrapper.fromJson(body.string(), ErrorDetail.class);
        }
      } catch (JsonParseException e) {
        errorDetail = null;
      }
      if (errorDetail == null) {
        errorDetail = new ErrorDetail(null, response.code() + " " + response.message(), null);
      }
      throw new ServerException(errorDetail);
    }
  }
}
