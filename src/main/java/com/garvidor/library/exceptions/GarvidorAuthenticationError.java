/*
 * Turns failures from REST calls and from the XMPP login into GarvidorApiException subtypes that
 * carry authentication reason codes. Each REST factory hands the Throwable to a
 * FromApiExceptionBuilder. The builder normalizes it through GarvidorApiException.from and keeps
 * any code other than API_ERROR_UNKNOWN. For that code, it asks an endpoint parser to choose one
 * from the HTTP status and the lowercased message. fromXmppError maps SASL failures and conflict
 * stream errors to two codes with status 0, and it throws on anything else.
 */
package com.garvidor.library.exceptions;

import com.garvidor.library.util.Strings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLErrorException;

import timber.log.Timber;

public class GarvidorAuthenticationError extends GarvidorApiException {
    private static final long serialVersionUID = -6625179330352136205L;

    /**
     * Below, the codes in each REST group share their first two digits, for example 24001 to 24042
     * for registration.
     */
    public static final int XMPP_MULTIPLE_LOGIN = 11;
    public static final int XMPP_AUTHENTICATION_FAILED = 98;

    public static final int REGISTRATION_BAD_REQUEST = 24001;
    public static final int REGISTRATION_FORBIDDEN_WRONG_AUTH = 24031;
    public static final int REGISTRATION_NOT_FOUND_APPLICATION = 24041;
    public static final int REGISTRATION_NOT_FOUND_USER = 24042;

    public static final int OAUTH_BAD_REQUEST = 34001;
    public static final int OAUTH_BAD_REQUEST_INVALID_CLIENT = 34002;
    public static final int OAUTH_BAD_REQUEST_INVALID_GRANT = 34003;

    public static final int UPDATE_PUSH_TOKEN_FORBIDDEN_WRONG_AUTH = 44031;
    public static final int UPDATE_PUSH_TOKEN_FORBIDDEN_NOT_PERMITTED = 44032;
    public static final int UPDATE_PUSH_TOKEN_NOT_FOUND_CUSTOMER = 44041;
    public static final int UPDATE_PUSH_TOKEN_NOT_FOUND_APPLICATION = 44042;
    public static final int UPDATE_PUSH_TOKEN_NOT_FOUND_USER = 44043;

    public static final int UPLOAD_FILE_FORBIDDEN_WRONG_AUTH = 54031;


    /**
     * A source-retention marker placed on parse results and on the reasonCode of from. It declares
     * no allowed values, so nothing here restricts the codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AuthenticationErrorCodes {
    }

    /**
     * Constructors are private, so instances come only from the static factories and from the
     * nested builder.
     */
    private GarvidorAuthenticationError(int httpStatus, int reasonCode, String message) {
        super(httpStatus, reasonCode, message);
    }

    private GarvidorAuthenticationError(int httpStatus, int reasonCode, String message, Throwable cause) {
        super(httpStatus, reasonCode, message, cause);
    }

    private GarvidorAuthenticationError(int httpStatus, int reasonCode, Throwable cause) {
        super(httpStatus, reasonCode, cause);
    }

    private GarvidorAuthenticationError(int httpStatus, int reasonCode) {
        super(httpStatus, reasonCode);
    }

    @Override
    public int getReasonCode() {
        return super.getReasonCode();
    }

    @Override
    public String toString() {
        return "GarvidorAuthenticationError{" +
                "HTTP status code='" + getHttpStatus() + '\'' +
                ", HTTP status message='" + getMessage() + '\'' +
                ", reason code='" + getReasonCode() + '\'' +
                '}';
    }

    /**
     * Wraps a status, code and message chosen by the caller, with no cause and no parsing.
     */
    public static GarvidorAuthenticationError from(int httpStatus, @AuthenticationErrorCodes int reasonCode, String message) {
        return new GarvidorAuthenticationError(httpStatus, reasonCode, message);
    }

    /**
     * One shared builder per endpoint. Its name becomes the message prefix, so the message reads
     * "OAuth: " followed by the server's title.
     */
    private static final FromApiExceptionBuilder REGISTRATION_EXCEPTION_BUILDER =
            new FromApiExceptionBuilder("Registration", new RegistrationExceptionParser());

    private static final FromApiExceptionBuilder OAUTH_EXCEPTION_BUILDER =
            new FromApiExceptionBuilder("OAuth", new OAuthExceptionParser());

    private static final FromApiExceptionBuilder UPDATE_PUSH_TOKEN_EXCEPTION_BUILDER =
            new FromApiExceptionBuilder("Update Push Token", new UpdatePushTokenExceptionParser());

    private static final FromApiExceptionBuilder UPLOAD_FILE_EXCEPTION_BUILDER =
            new FromApiExceptionBuilder("Upload File", new UploadFileExceptionParser());

    /**
     * Each of these four factories returns null exactly when FromApiExceptionBuilder.build does.
     */
    public static GarvidorAuthenticationError fromOAuthError(Throwable t) {
        return OAUTH_EXCEPTION_BUILDER.build(t);
    }

    public static GarvidorAuthenticationError fromRegistrationError(Throwable t) {
        return REGISTRATION_EXCEPTION_BUILDER.build(t);
    }

    public static GarvidorAuthenticationError fromUpdatePushTokenError(Throwable t) {
        return UPDATE_PUSH_TOKEN_EXCEPTION_BUILDER.build(t);
    }

    public static GarvidorAuthenticationError fromUploadFileError(Throwable t) {
        return UPLOAD_FILE_EXCEPTION_BUILDER.build(t);
    }

    /**
     * Checks SASL first. A Throwable that matches neither case is logged and rejected with
     * IllegalArgumentException, whereas the REST factories return null. The status is 0 because
     * there is no HTTP response.
     */
    public static GarvidorAuthenticationError fromXmppError(Throwable t) {
        if (isXmppAuthenticationException(t)) {
            return new GarvidorAuthenticationError(0, XMPP_AUTHENTICATION_FAILED, "XMPP: Authentication failed", t);
        } else if (isXmppMultipleLoginException(t)) {
            return new GarvidorAuthenticationError(0, XMPP_MULTIPLE_LOGIN, "XMPP: Multiple login", t);
        }

        Timber.e("Unknown authentication error reported", t);
        throw new IllegalArgumentException("Unknown XMPP exception: " + t.toString());
    }

    public static boolean isXmppAuthenticationException(Throwable t) {
        return t instanceof SASLErrorException;
    }

    public static boolean isXmppMultipleLoginException(Throwable t) {
        // Matches a stream error whose text contains "conflict" in any letter case.
        return t instanceof XMPPException.StreamErrorException
                && t.toString().toLowerCase().contains("conflict");
    }

    /**
     * Receives an exception whose code is still API_ERROR_UNKNOWN. Returns a reason code, or null
     * when it recognizes nothing, and null makes build return null.
     */
    public interface ApiExceptionParser {
        @AuthenticationErrorCodes
        Integer parse(GarvidorApiException e);
    }

    public static class FromApiExceptionBuilder {

        private String methodName;
        private ApiExceptionParser parser;

        public FromApiExceptionBuilder(String methodName, ApiExceptionParser parser) {
            this.methodName = methodName;
            this.parser = parser;
        }

        /**
         * Returns null when t is neither a GarvidorApiException nor an HttpException with an error
         * body, or when the parser recognizes nothing. A reason code other than API_ERROR_UNKNOWN
         * skips the parser and is kept as is. Example: a 401 from OAuth yields 14011 with the
         * message "OAuth: " plus the title, not an OAuth code.
         */
        public GarvidorAuthenticationError build(Throwable t) {
            // Reusing an existing GarvidorApiException keeps its status and code. Any other
            // Throwable has its HTTP response parsed once here.
            GarvidorApiException e = t instanceof GarvidorApiException ?
                    (GarvidorApiException) t : GarvidorApiException.from(t);
            if (e == null) {
                return null;
            }
            // For example, a 500 arrives as API_INTERNAL_ERROR (15001) and is wrapped directly,
            // without reaching the parser.
            if (e.getReasonCode() != GarvidorApiException.API_ERROR_UNKNOWN) {
                return new GarvidorAuthenticationError(
                        e.getHttpStatus(),
                        e.getReasonCode(),
                        methodName + ": " + e.getMessage(),
                        e
                );
            }
            // The parser sees the unwrapped exception, so the message it matches is the raw title
            // without the method prefix.
            Integer recognizedReasonCode = parser.parse(e);
            return recognizedReasonCode != null ? new GarvidorAuthenticationError(
                    e.getHttpStatus(),
                    recognizedReasonCode,
                    methodName + ": " + e.getMessage(),
                    e
            ) : null;
        }
    }

    public static class OAuthExceptionParser implements ApiExceptionParser {

        private OAuthExceptionParser() {
        }

        @Override public
        @AuthenticationErrorCodes
        Integer parse(GarvidorApiException e) {
            // A null message becomes empty, so a 400 with no title fails both contains checks and
            // yields OAUTH_BAD_REQUEST.
            String lowercaseMessage = Strings.nullToEmpty(e.getMessage()).toLowerCase();

            switch (e.getHttpStatus()) {
                case 400:
                    // "client" is tested before "grant", so the title "invalid client grant"
                    // yields 34002.
                    return lowercaseMessage.contains("client") ? OAUTH_BAD_REQUEST_INVALID_CLIENT :
                            lowercaseMessage.contains("grant") ? OAUTH_BAD_REQUEST_INVALID_GRANT : OAUTH_BAD_REQUEST;
                default:
                    // Any other status gives null, so for example a 404 from OAuth makes build
                    // return null.
                    return null;
            }
        }
    }

    public static class RegistrationExceptionParser implements ApiExceptionParser {

        private RegistrationExceptionParser() {
        }

        @Override public
        @AuthenticationErrorCodes
        Integer parse(GarvidorApiException e) {
            String lowercaseMessage = Strings.nullToEmpty(e.getMessage()).toLowerCase();

            switch (e.getHttpStatus()) {
                case 400:
                    // 400 and 403 map to their codes whatever the message says; only 404 reads the
                    // text.
                    return REGISTRATION_BAD_REQUEST;
                case 403:
                    return REGISTRATION_FORBIDDEN_WRONG_AUTH;
                case 404:
                    // "user" is tested before "application", and a title containing neither gives
                    // null. Integer.valueOf types the conditional as Integer, so the trailing null
                    // is never unboxed, which would throw.
                    return lowercaseMessage.contains("user") ? Integer.valueOf(REGISTRATION_NOT_FOUND_USER) :
                            lowercaseMessage.contains("application") ? REGISTRATION_NOT_FOUND_APPLICATION : null;
                default:
                    return null;
            }
        }
    }

    public static class UploadFileExceptionParser implements ApiExceptionParser {

        private UploadFileExceptionParser() {
        }

        @Override
        public Integer parse(GarvidorApiException e) {
            // Only 403 is recognized. A 400, which GarvidorFileUploadError.from maps to 54001,
            // yields null here.
            if (e.getHttpStatus() == 403) {
                return UPLOAD_FILE_FORBIDDEN_WRONG_AUTH;
            }
            return null;
        }
    }

    public static class UpdatePushTokenExceptionParser implements ApiExceptionParser {

        private UpdatePushTokenExceptionParser() {
        }

        @Override
        public @AuthenticationErrorCodes Integer parse(GarvidorApiException e) {
            String lowercaseMessage = Strings.nullToEmpty(e.getMessage()).toLowerCase();

            // The switch has no default, so 400 and every other status fall through to the final
            // null.
            switch (e.getHttpStatus()) {
                case 403:
                    // Phrases are matched as substrings: "wrong authentication token" gives 44031,
                    // and a 403 whose title has neither phrase gives null.
                    return lowercaseMessage.contains("wrong authentication") ? Integer.valueOf(UPDATE_PUSH_TOKEN_FORBIDDEN_WRONG_AUTH) :
                            lowercaseMessage.contains("user permissions") ? UPDATE_PUSH_TOKEN_FORBIDDEN_NOT_PERMITTED : null;
                case 404:
                    // Checked in the order user, application, customer, so a title naming both
                    // user and customer yields 44043.
                    return lowercaseMessage.contains("user") ? Integer.valueOf(UPDATE_PUSH_TOKEN_NOT_FOUND_USER) :
                            lowercaseMessage.contains("application") ? Integer.valueOf(UPDATE_PUSH_TOKEN_NOT_FOUND_APPLICATION) :
                                    lowercaseMessage.contains("customer") ? UPDATE_PUSH_TOKEN_NOT_FOUND_CUSTOMER : null;
            }
            return null;
        }
    }
}
