package com.garvidor.library.exceptions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Represent an exception raised when making REST calls to the backend.
 */
public class GarvidorApiException extends GarvidorException {
    private static final long serialVersionUID = -1927619031335736920L;

    private int httpStatus;

    public GarvidorApiException(int httpStatus, int reasonCode, String message) {
        super(reasonCode, message);
        this.httpStatus = httpStatus;
    }

    /**
     * Deprecated constructors leave httpStatus at 0, so getHttpStatus cannot tell these apart from
     * a non-HTTP error.
     */
    @Deprecated
    public GarvidorApiException(int reasonCode, String message) {
        super(reasonCode, message);
    }

    public GarvidorApiException(int httpStatus, int reasonCode, String message, Throwable cause) {
        super(reasonCode, message, cause);
        this.httpStatus = httpStatus;
    }

    @Deprecated
    public GarvidorApiException(int reasonCode, String message, Throwable cause) {
        super(reasonCode, message, cause);
    }

    public GarvidorApiException(int httpStatus, int reasonCode, Throwable cause) {
        super(reasonCode, cause);
        this.httpStatus = httpStatus;
    }

    @Deprecated
    public GarvidorApiException(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }

    public GarvidorApiException(int httpStatus, int reasonCode) {
        super(reasonCode);
        this.httpStatus = httpStatus;
    }

    @Deprecated
    public GarvidorApiException(int reasonCode) {
        super(reasonCode);
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Override
    public int getReasonCode() {
        return super.getReasonCode();
    }

    @Override
    public String toString() {
        return "GarvidorApiException{" +
                "HTTP status code='" + getHttpStatus() + '\'' +
                ", HTTP status message='" + getMessage() + '\'' +
                ", reason code='" + getReasonCode() + '\'' +
                '}';
    }

    /**
     * Reason codes are unique only within a class. The value 1 is also used by
     * LibraryConfigurationException and LibraryStateException, so check the type before the code.
     */
    public static final int API_ERROR_UNKNOWN = 1;
    public static final int API_INTERNAL_ERROR = 15001;
    public static final int API_UNAUTHORIZED = 14011;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ApiErrorCodes {
    }

    /**
     * Create a new {@link GarvidorApiException} from a generic {@link java.lang.Throwable} thrown by the
     * underlying HTTP client when the request is done inside a REST method.
     *
     * @param t the generic {@link java.lang.Throwable} thrown by the underlying HTTP client
     * @return a new valid {@link GarvidorApiException} or {@code null} if no valid instance of
     * {@link GarvidorApiException} can be built
     */
    public static GarvidorApiException from(Throwable t) {
        ResponseBody errorBody = null;
        Response response = null;
        if (t instanceof HttpException) {
            HttpException httpException = (HttpException) t;

            response = httpException.response();
            errorBody = response != null ? response.errorBody() : null;
        }

        // Only an HttpException whose response has an error body qualifies. Network failures and
        // any other throwable give null.
        if (response == null || errorBody == null) {
            // We cannot use this Throwable to build a valid
            // instance of GarvidorApiException.
            return null;
        }

        int responseCode = response.code();
        String title = "";
        try {
            // string() consumes the body, so it can be read here only once. A missing "title" also
            // throws, leaving the message empty rather than null.
            JSONObject json = new JSONObject(errorBody.string());
            title = json.getString("title");
        } catch (Exception e) {
            /* body is not a JSON object with a title, keep it empty */
        }

        // 400, 403 and 404 get the same code as any other status; only 500 and 401 get their own.
        // GarvidorAuthenticationError relies on API_ERROR_UNKNOWN to decide whether its parsers
        // run.
        switch (responseCode) {
            case 404:
            case 403:
            case 400:
                return new GarvidorApiException(responseCode, API_ERROR_UNKNOWN, title, t);
            case 500:
                return new GarvidorApiException(responseCode, API_INTERNAL_ERROR, title, t);
            case 401:
                return new GarvidorApiException(responseCode, API_UNAUTHORIZED, title, t);
            default:
                return new GarvidorApiException(responseCode, API_ERROR_UNKNOWN, title, t);
        }

    }
}
