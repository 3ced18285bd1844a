/*
 * Stateless helpers for broadcast intents and attached files. dispatchAction reads an intent's
 * action, checks the extras that action needs, and forwards typed values to a GarvidorListener,
 * using parseMessage to unpack message payloads. The URI helpers query the content resolver for
 * size, display name and MIME type with fallbacks, and computeSha1 streams content through a SHA-1
 * digest into a fixed-width hex string.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.garvidor.common.Preconditions;
import com.garvidor.library.BuildConfig;
import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.PushServicesException;
import com.garvidor.library.messages.GarvidorMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jivesoftware.smack.util.StringUtils;

import timber.log.Timber;

public final class ReceiverUtils {

  /**
   * Reads the provider's SIZE column from the first row; with no cursor or no row the result is 0,
   * so 0 can also mean unknown.
   */
  public static long getFileSize(Context context, Uri uri) {
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    Long size = null;
    try {
      if (cursor != null && cursor.moveToFirst()) {
        size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
      }
    } finally {
      if (cursor != null) cursor.close();
    }
    return size != null ? size : 0;
  }

  /**
   * Returns the message stored under BuildConfig.PARCELABLE_PACKAGE, or null if the extra is
   * absent or unparcelling throws; the exception is logged with the action instead of propagating.
   */
  public static GarvidorMessage parseMessage(Intent intent, String action) {
    try {
      return intent.getParcelableExtra(BuildConfig.PARCELABLE_PACKAGE);
    } catch (Exception e) {
      Timber.w("GarvidorReceiverDelegate can't parse Parcelable message extra for action: " + action, e);
    }
    return null;
  }

  /**
   * Returns true for every recognised action, even when required extras are missing or the message
   * fails to parse and the listener is not called; false only for an unrecognised or null action.
   */
  public static boolean dispatchAction(Context context, Intent intent, GarvidorListener listener) {
    String action = intent.getAction();
    if ("com.garvidor.library.action.CONNECTING".equals(action)) {
      listener.onConnecting(context);
    } else if ("com.garvidor.library.action.CONNECTED".equals(action)) {
      listener.onConnected(context);
    } else if ("com.garvidor.library.action.DISCONNECTED".equals(action)) {
      // The extra is checked first so that the 0 default of getIntExtra is never delivered as a
      // real disconnect code.
      if (!intent.hasExtra("com.garvidor.library.extra.ERROR_CODE")) {
        Timber.w("Received %s without required extras", action);
      } else {
        int error = intent.getIntExtra("com.garvidor.library.extra.ERROR_CODE", 0);
        listener.onDisconnected(error, context);
      }
    } else if ("com.garvidor.library.action.MESSAGE_RECEIVED".equals(action)) {
      GarvidorMessage message = parseMessage(intent, action);
      // A null message skips the callback without further logging; parseMessage has already logged
      // any exception.
      if (message != null) listener.onMessageReceived(message, context);
    } else if ("com.garvidor.library.action.MESSAGE_OPENED".equals(action)) {
      GarvidorMessage message = parseMessage(intent, action);
      if (message != null) listener.onMessageOpened(message, context);
    } else if ("com.garvidor.library.action.MESSAGE_OPENED_CONFIRMED".equals(action)) {
      GarvidorMessage message = parseMessage(intent, action);
      if (message != null) listener.onMessageOpenedConfirmed(message, context);
    } else if ("com.garvidor.library.action.INVALID_LIBRARY".equals(action)) {
      // All three extras must be present; if any is missing the event is dropped with a warning
      // and onRegistrationFailed is not called.
      if (!intent.hasExtra("com.garvidor.library.extra.ERROR_STATUS") ||
          !intent.hasExtra("com.garvidor.library.extra.ERROR_CODE") ||
          !intent.hasExtra("com.garvidor.library.extra.ERROR_MESSAGE")) {
        Timber.w("Received %s without required extras", action);
      } else {
        int status = intent.getIntExtra("com.garvidor.library.extra.ERROR_STATUS", 0);
        int code = intent.getIntExtra("com.garvidor.library.extra.ERROR_CODE", 0);
        String message = intent.getStringExtra("com.garvidor.library.extra.ERROR_MESSAGE");
        listener.onRegistrationFailed(GarvidorAuthenticationError.from(status, code, message), context);
      }
    } else if ("com.garvidor.library.action.NETWORK_ERROR".equals(action)) {
      if (!intent.hasExtra("com.garvidor.library.extra.ERROR_CODE")) {
        Timber.w("Received %s without required extras", action);
      } else {
        int code = intent.getIntExtra("com.garvidor.library.extra.ERROR_CODE", 0);
        Timber.i("Connection error, code: %d", code);
        listener.onDisconnected(code, context);
      }
    } else if ("com.garvidor.library.action.PUSH_SERVICE_ERROR".equals(action)) {
      // All four extras are required, so the false default below never stands in for a missing
      // resolvable flag.
      if (!intent.hasExtra("com.garvidor.library.extra.ERROR_CODE") ||
          !intent.hasExtra("com.garvidor.library.extra.PUSH_PLATFORM_ID") ||
          !intent.hasExtra("com.garvidor.library.extra.ERROR_MESSAGE") ||
          !intent.hasExtra("com.garvidor.library.extra.IS_USER_RESOLVABLE")) {
        Timber.w("Received %s without required extras", action);
      } else {
        int code = intent.getIntExtra("com.garvidor.library.extra.ERROR_CODE", 0);
        String pushPlatformId = intent.getStringExtra("com.garvidor.library.extra.PUSH_PLATFORM_ID");
        String message = intent.getStringExtra("com.garvidor.library.extra.ERROR_MESSAGE");
        boolean resolvable = intent.getBooleanExtra("com.garvidor.library.extra.IS_USER_RESOLVABLE", false);
        listener.onPushServicesError(new PushServicesException(code, pushPlatformId, message, resolvable), context);
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Prefers the provider's DISPLAY_NAME for content URIs, then the last path segment, then the
   * literal "file". A path /docs/report.pdf yields report.pdf, while /docs/ leaves an empty
   * segment and falls through to "file".
   */
  public static String getFileName(Context context, Uri uri) {
    String result = null;
    if (uri.getScheme().equals("content")) {
      // try-with-resources accepts a null cursor and simply leaves result null.
      try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
      }
    }
    if (StringUtils.isNullOrEmpty(result)) {
      result = uri.getPath();
      int cut = result.lastIndexOf('/');
      if (cut != -1) {
        result = result.substring(cut + 1);
      }
    }
    if (StringUtils.isNullOrEmpty(result)) {
      result = "file";
    }
    return result;
  }

  /**
   * Falls back to the generic binary type when the resolver reports none, so the result is never
   * null.
   */
  public static String getMimeType(Context context, Uri uri) {
    String mimeType = context.getContentResolver().getType(uri);
    if (mimeType == null) mimeType = "application/octet-stream";
    return mimeType;
  }

  /**
   * Returns null when the algorithm is unavailable or the URI cannot be opened, but a read failure
   * becomes a RuntimeException, so callers must handle both outcomes.
   */
  public static String computeSha1(Context context, Uri uri) {
    Preconditions.checkNotNull(uri);
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
    InputStream is;
    try {
      is = context.getContentResolver().openInputStream(uri);
    } catch (FileNotFoundException e) {
      return null;
    }
    int size = 8192;
    byte[] buffer = new byte[size];
    try {
      int read;
      while ((read = is.read(buffer)) > 0) {
        md.update(buffer, 0, read);
      }
      byte[] digest = md.digest();
      // Signum 1 reads the digest as unsigned; leading zero nibbles vanish from toString, so a
      // digest starting 0x0a gives 39 hex digits and the padding restores the leading 0.
      BigInteger bi = new BigInteger(1, digest);
      // hex string left-padded with zeros to 40 characters
      return String.format("%40s", bi.toString(16)).replace(' ', '0');
    } catch (IOException e) {
      throw new RuntimeException("Unable to process file for SHA1", e);
    } finally {
      try {
        // A close error is ignored so it cannot replace the computed hash or the read exception
        // already in flight.
        is.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }
}
