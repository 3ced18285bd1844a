/*
 * Implements AuthService over Retrofit with RxJava 2 Singles. The constructor builds one
 * OkHttpClient from Tls12ClientFactory, with optional HTTP logging, and shares it between two
 * Retrofit instances: apiService on baseUrl and secondaryApi on bundleServerUrl, both decoding
 * with the given Gson. Each request method builds its payload, calls apiService, and passes
 * failures through a library mapper that turns recognised errors into typed Garvidor errors,
 * rethrowing anything else unchanged. Only deleteSession picks its own threads; the other calls
 * run where the caller subscribes them.
 */
package app.receiver.api;

import app.net.AnalyticsProvider;
import app.net.Tls12ClientFactory;
import app.receiver.ReceiverUtils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.garvidor.library.apiclient.models.UploadResponse;
import com.garvidor.library.apiclient.models.auth.AuthRequest;
import com.garvidor.library.apiclient.models.auth.AuthResponse;
import com.garvidor.library.apiclient.models.registration.GarvidorAnalytics;
import com.garvidor.library.apiclient.models.registration.RegistrationRequest;
import com.garvidor.library.apiclient.models.registration.RegistrationResponse;
import com.garvidor.library.apiclient.models.user.ChangePushTokenRequest;
import com.garvidor.library.apiclient.models.user.UserResponse;
import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.GarvidorFileUploadError;
import com.garvidor.library.push.models.PushPlatformToken;
import com.garvidor.library.push.models.PushPlatformType;
import com.garvidor.library.util.Strings;
import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class ApiClientImpl implements AuthService {
  public final ApiService apiService;
  public final SecondaryApiService secondaryApi;
  public final AnalyticsProvider analyticsSource;

  public ApiClientImpl(Context appContext, Gson gson, String baseUrl,
      String bundleServerUrl, boolean logEnabled,
      AnalyticsProvider analyticsSource) {
    this.analyticsSource = analyticsSource;
    OkHttpClient.Builder builder = Tls12ClientFactory.INSTANCE.createClientBuilder(false);
    if (logEnabled) {
      // BODY level logs headers and full bodies, so Authorization tokens and upload contents reach
      // the log whenever logEnabled is set.
      builder.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY));
    }
    OkHttpClient client = builder.build();
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(client)
        .build();
    this.apiService = retrofit.create(ApiService.class);
    // Reusing the same client means the TLS setup and the logging switch apply to requests against
    // either base URL.
    this.secondaryApi = new Retrofit.Builder()
        .baseUrl(bundleServerUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(client)
        .build()
        .create(SecondaryApiService.class);
  }

  @Override
  public Single<UserResponse> changePushToken(int idUser,
      PushPlatformToken pushPlatformToken, String oauthToken) {
    // The request carries the raw push token and the platform type's id; the OAuth token travels
    // in the Authorization header as "Bearer " plus the token.
    ChangePushTokenRequest request = new ChangePushTokenRequest(pushPlatformToken.getPushToken(),
        pushPlatformToken.getPlatformType().getId());
    return apiService.changePushToken("Bearer " + oauthToken, idUser, request)
        .onErrorResumeNext(t -> {
          GarvidorAuthenticationError e = GarvidorAuthenticationError.fromUpdatePushTokenError(t);
          if (e != null) return Single.error(e);
          return Single.error(t);
        });
  }

  @Override
  public Single<RegistrationResponse> register(PushPlatformType pushPlatformType,
      String appKey, String pushToken, String alias) {
    // blockingGet waits for analytics on the calling thread, and any error it emits is thrown here
    // before a Single is returned, not delivered through it.
    GarvidorAnalytics analytics = analyticsSource.getAnalytics().blockingGet();
    RegistrationRequest request = new RegistrationRequest(pushToken, alias, pushPlatformType.getId(),
        analytics);
    return apiService.register(appKey, request)
        .onErrorResumeNext(t -> {
          GarvidorAuthenticationError e = GarvidorAuthenticationError.fromRegistrationError(t);
          if (e != null) return Single.error(e);
          return Single.error(t);
        });
  }

  @Override
  public Single<AuthResponse> authenticate(String clientId,
      String clientSecret) {
    // Uses the client_credentials grant, so only the client id and secret are sent and no user
    // token is needed.
    return apiService.authenticate(new AuthRequest(clientId, clientSecret, "client_credentials"))
        .onErrorResumeNext(t -> {
          GarvidorAuthenticationError e = GarvidorAuthenticationError.fromOAuthError(t);
          if (e != null) return Single.error(e);
          return Single.error(t);
        });
  }

  @Override
  public Single<Response<Void>> deleteSession(
      String appKey, String oauthToken, int idUser) {
    // Subscribes on the IO scheduler and delivers on the Android main thread; Response<Void> lets
    // the caller inspect the HTTP status without decoding a body.
    return apiService.deleteSession("Bearer " + oauthToken, appKey, idUser)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  @Override
  public Single<UploadResponse> uploadFile(Context context, String oauthToken,
      Uri uri) {
    // Only the SIZE column is projected, which is why it is read at index 0 below.
    Cursor returnCursor = context.getContentResolver()
        .query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
    // When the provider returns no cursor, or no row, the size check is skipped and the upload
    // goes ahead without a client-side limit.
    if (returnCursor != null) {
      // A cursor with no row counts as size 0 and passes the check.
      long size = returnCursor.moveToFirst() ? returnCursor.getLong(0) : 0;
      returnCursor.close();
      // 8388608 is 8 × 1024 × 1024 bytes: a file of exactly that size is accepted, one byte more
      // is rejected as a 400 UPLOAD_FILE_MAX_SIZE_EXCEEDED error with no network call.
      if (size > 8388608L) {
        String errorMessage =
            "Attachment size (" + size + "bytes) exceeds the 8MB limit";
        return Single.error(GarvidorFileUploadError.from(400, GarvidorFileUploadError.UPLOAD_FILE_MAX_SIZE_EXCEEDED, errorMessage));
      }
    }
    byte[] bytes = null;
    // error keeps the last failure across opening, reading and closing; a failed read also clears
    // bytes, and a close failure overwrites an earlier read error.
    Exception error = null;
    InputStream inputStream;
    try {
      inputStream = context.getContentResolver().openInputStream(uri);
    } catch (Exception e) {
      inputStream = null;
      error = e;
    }
    try {
      if (inputStream != null) {
        // The whole content is copied into memory in 4096-byte chunks before the request is built.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024 * 4;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
          byteBuffer.write(buffer, 0, len);
        }
        bytes = byteBuffer.toByteArray();
      }
    } catch (Exception e) {
      bytes = null;
      error = e;
    } finally {
      try {
        if (inputStream != null) inputStream.close();
      } catch (IOException e) {
        // a failed close also fails the upload
        error = e;
      }
    }
    if (error != null) {
      Timber.e(error, Strings.nullToEmpty(error.getMessage()));
      return Single.error(error);
    }
    // bytes stays null without an error only when openInputStream returned null instead of
    // throwing.
    if (bytes == null) {
      return Single.error(new IllegalArgumentException("Can't read URI content: " + uri.toString()));
    }
    String mimeType = context.getContentResolver().getType(uri);
    if (mimeType == null) mimeType = "application/octet-stream";
    RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), bytes);
    String fileName = ReceiverUtils.getFileName(context, uri);
    // The multipart field is named file and carries the name from ReceiverUtils.getFileName, which
    // never returns an empty string.
    MultipartBody.Part body = MultipartBody.Part.createFormData("file", fileName, requestFile);
    // The upload mapper is tried before the authentication mapper, so an error both accept
    // surfaces as GarvidorFileUploadError.
    return apiService.uploadFile("Bearer " + oauthToken, body).onErrorResumeNext(t -> {
      GarvidorFileUploadError e = GarvidorFileUploadError.from(t);
      if (e != null) return Single.error(e);
      GarvidorAuthenticationError e2 = GarvidorAuthenticationError.fromUploadFileError(t);
      if (e2 != null) return Single.error(e2);
      return Single.error(t);
    });
  }
}
