/*
 * Contract for the server calls that ApiClientImpl implements: client authentication, push
 * registration, push-token change, session deletion and file upload, each returning one Single;
 * oauthToken parameters take the bare token, and ApiClientImpl adds the Bearer prefix.
 */
package app.receiver.api;

import android.content.Context;
import android.net.Uri;

import com.garvidor.library.apiclient.models.UploadResponse;
import com.garvidor.library.apiclient.models.auth.AuthResponse;
import com.garvidor.library.apiclient.models.registration.RegistrationResponse;
import com.garvidor.library.apiclient.models.user.UserResponse;
import com.garvidor.library.push.models.PushPlatformToken;
import com.garvidor.library.push.models.PushPlatformType;

import io.reactivex.Single;

import retrofit2.Response;

public interface AuthService {

  Single<AuthResponse> authenticate(String clientId, String clientSecret);

  Single<RegistrationResponse> register(PushPlatformType pushPlatformType,
      String appKey, String pushToken, String alias);
  Single<UserResponse> changePushToken(int idUser, PushPlatformToken pushPlatformToken,
      String oauthToken);
  Single<Response<Void>> deleteSession(String appKey, String oauthToken, int idUser);

  /**
   * The Context is needed to read the URI through the content resolver.
   */
  Single<UploadResponse> uploadFile(Context context, String oauthToken, Uri uri);
}
