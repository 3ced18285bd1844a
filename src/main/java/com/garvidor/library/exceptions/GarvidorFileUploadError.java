package com.garvidor.library.exceptions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Raised when a file upload request fails.
 */
public class GarvidorFileUploadError extends GarvidorApiException {
    private static final long serialVersionUID = 5359432748537507968L;

    /**
     * Distinct from GarvidorAuthenticationError.UPLOAD_FILE_FORBIDDEN_WRONG_AUTH (54031), which
     * that class assigns to a 403.
     */
    public static final int UPLOAD_FILE_MAX_SIZE_EXCEEDED = 54001;

    @Retention(RetentionPolicy.SOURCE)
    public @interface FileUploadErrorCodes {
    }

    private GarvidorFileUploadError(int httpStatus, int reasonCode, String message) {
        super(httpStatus, reasonCode, message);
    }

    private GarvidorFileUploadError(int httpStatus, int reasonCode, String message, Throwable cause) {
        super(httpStatus, reasonCode, message, cause);
    }

    private GarvidorFileUploadError(int httpStatus, int reasonCode, Throwable cause) {
        super(httpStatus, reasonCode, cause);
    }

    private GarvidorFileUploadError(int httpStatus, int reasonCode) {
        super(httpStatus, reasonCode);
    }


    @Override
    public int getReasonCode() {
        return super.getReasonCode();
    }

    @Override
    public String toString() {
        return "GarvidorFileUploadError{" +
                "HTTP status code='" + getHttpStatus() + '\'' +
                ", HTTP status message='" + getMessage() + '\'' +
                ", reason code='" + getReasonCode() + '\'' +
                '}';
    }

    /**
     * Builds the error directly, without an HTTP response; the annotation only documents which
     * codes are expected.
     */
    public static GarvidorFileUploadError from(int httpStatus, @FileUploadErrorCodes int reasonCode, String message) {
        return new GarvidorFileUploadError(httpStatus, reasonCode, message);
    }

    /**
     * Create a new {@link GarvidorFileUploadError} from a generic {@link java.lang.Throwable} thrown by the
     * underlying HTTP client during a file upload request.
     *
     * @param t the generic {@link java.lang.Throwable} thrown by the underlying HTTP client
     * @return a new valid {@link GarvidorFileUploadError} or {@code null} if no valid instance of
     * {@link GarvidorFileUploadError} can be built
     */
    public static GarvidorFileUploadError from(Throwable t) {
        ResponseBody errorBody = null;
        Response response = null;
        if (t instanceof HttpException) {
            HttpException httpException = (HttpException) t;

            response = httpException.response();
            errorBody = response != null ? response.errorBody() : null;
        }

        if (response == null || errorBody == null) {
            // We cannot use this Throwable to build a valid
            // instance of GarvidorFileUploadError.
            return null;
        }

        int responseCode = response.code();
        String title = "";
        // Body parsing matches GarvidorApiException.from: a body that is not JSON or has no
        // "title" leaves the message empty.
        try {
            JSONObject json = new JSONObject(errorBody.string());
            title = json.getString("title");
        } catch (Exception e) {
            /* body is not a JSON object with a title, keep it empty */
        }

        // Any 400 is taken as an exceeded size limit, whatever the title says. Every other status,
        // and any non-HTTP throwable, returns null, so callers must handle a null result.
        if (responseCode == 400) {
            return new GarvidorFileUploadError(responseCode, UPLOAD_FILE_MAX_SIZE_EXCEEDED, title, t);
        }

        return null;
    }
}
