/*
 * Retrofit declarations for the baseUrl endpoints that ApiClientImpl calls, each returning an
 * RxJava Single. Every path starts with a slash, so Retrofit resolves it from the host root and
 * drops any path part of the base URL.
 */
package app.receiver.api;

import com.garvidor.library.apiclient.models.UploadResponse;
import com.garvidor.library.apiclient.models.auth.AuthRequest;
import com.garvidor.library.apiclient.models.auth.AuthResponse;
import com.garvidor.library.apiclient.models.registration.RegistrationRequest;
import com.garvidor.library.apiclient.models.registration.RegistrationResponse;
import com.garvidor.library.apiclient.models.user.ChangePushTokenRequest;
import com.garvidor.library.apiclient.models.user.UserResponse;

import io.reactivex.Single;

import okhttp3.MultipartBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface ApiService {

  /**
   * Only authenticate and register send no Authorization header; the others take the full Bearer
   * string built by ApiClientImpl.
   */
  @Headers("Accept: application/json")
  @POST("/oauth")
  Single<AuthResponse> authenticate(@Body AuthRequest payload);

  @Headers({"Content-Type: application/json", "Accept: application/json"})
  @PATCH("/v1/users/{idUser}")
  Single<UserResponse> changePushToken(@Header("Authorization") String authToken,
      @Path("idUser") int idUser, @Body ChangePushTokenRequest payload);

  /**
   * Response<Void> keeps the HTTP status visible to callers without a body to decode.
   */
  @DELETE("/v1/apps/{appKey}/sessions/{idUser}")
  @Headers({"Content-Type: application/json", "Accept: application/json"})
  Single<Response<Void>> deleteSession(@Header("Authorization") String authToken,
      @Path("appKey") String appKey, @Path("idUser") int idUser);

  @Headers({"Content-Type: application/json", "Accept: application/json"})
  @POST("/v1/apps/{appKey}/sessions")
  Single<RegistrationResponse> register(@Path("appKey") String appKey,
      @Body RegistrationRequest payload);

  /**
   * Multipart POST whose single part is built by the caller, including its field name and file
   * name.
   */
  @Multipart
  @POST("/cdn")
  Single<UploadResponse> uploadFile(@Header("Authorization") String authorization,
      @Part MultipartBody.Part file);
}
