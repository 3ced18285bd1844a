/*
 * Implements the reactive-network library's internet check by sending an HTTP GET and comparing
 * the response status with the expected code. Both entry points validate their arguments,
 * normalise the URL scheme and port, then call pingHost. pingHost builds a fresh OkHttp client
 * from Tls12ClientFactory and reports false on any exception. On API 28 (Pie) and later the scheme
 * is forced to https and port 80 becomes 443, while earlier versions keep plain http.
 * observeInternetConnectivity polls on a timer and emits only changes, while
 * checkInternetConnectivity pings once.
 */
package app.auth;

import app.net.Tls12ClientFactory;

import android.os.Build;

import com.github.pwittchen.reactivenetwork.library.rx2.Preconditions;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingStrategy;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.error.ErrorHandler;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PieWalledGardenStrategy implements InternetObservingStrategy {

    /**
     * Only returned by getDefaultPingHost; the two check methods ping the host argument they are
     * given.
     */
    public final String pingUrl;

    public PieWalledGardenStrategy(String pingUrl) {
        this.pingUrl = pingUrl;
    }

    @Override
    public String getDefaultPingHost() {
        return pingUrl;
    }

    @Override
    public Observable<Boolean> observeInternetConnectivity(int initialIntervalInMs,
                                                           int intervalInMs,
                                                           String host,
                                                           int port,
                                                           int timeoutInMs,
                                                           int httpResponse,
                                                           ErrorHandler errorHandler) {
        // The first delay may be zero, but the repeat interval must be positive.
        Preconditions.checkGreaterOrEqualToZero(initialIntervalInMs, "initialIntervalInMs is not a positive number");
        Preconditions.checkGreaterThanZero(intervalInMs, "intervalInMs is not a positive number");
        validateArguments(host, port, timeoutInMs, httpResponse, errorHandler);

        String ensuredUrl = withScheme(host);
        // Example: on API 28 and later a port of 80 becomes 443 to match the https scheme, while
        // 8080 passes through, as does any port on older versions.
        int ensuredPort = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && port == 80) ? 443 : port;

        // Ticks come from the computation scheduler but the blocking ping runs on io.
        // distinctUntilChanged turns results true, true, false, false into true, false.
        return Observable.interval(initialIntervalInMs, intervalInMs, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(Schedulers.io())
                .map(tick -> pingHost(ensuredUrl, ensuredPort, timeoutInMs, httpResponse, errorHandler))
                .distinctUntilChanged();
    }

    @Override
    public Single<Boolean> checkInternetConnectivity(String host,
                                                     int port,
                                                     int timeoutInMs,
                                                     int httpResponse,
                                                     ErrorHandler errorHandler) {
        validateArguments(host, port, timeoutInMs, httpResponse, errorHandler);
        String ensuredUrl = withScheme(host);
        int ensuredPort = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && port == 80) ? 443 : port;
        // The ping runs synchronously on whatever thread subscribes. Because pingHost catches
        // exceptions and returns false, an unreachable host yields success(false) rather than an
        // error.
        return Single.create(e -> e.onSuccess(pingHost(ensuredUrl, ensuredPort, timeoutInMs, httpResponse, errorHandler)));
    }

    public String withScheme(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (url.startsWith(HTTP)) {
                url = url.replace(HTTP, HTTPS);
            } else if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
                url = HTTPS + url;
            }
        } else {
            if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
                url = HTTP + url;
            }
        }
        return url;
    }

    /**
     * Returns true only when the status code equals httpResponse; for example, 204 expected and
     * 200 received gives false. The timeout bounds only the connect phase of this new client.
     */
    public Boolean pingHost(String host, int port, int timeout, int httpResponse, ErrorHandler errorHandler) {
        Response response = null;
        try {
            OkHttpClient client = Tls12ClientFactory.INSTANCE.createClientBuilder(true)
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
            Request request = buildRequest(host, port);
            // execute blocks the calling thread until a response arrives or the call fails.
            response = client.newCall(request).execute();
            return response.code() == httpResponse;
        } catch (Exception e) {
            errorHandler.handleError(e, "Could not establish connection with PieWalledGardenStrategy");
            return false;
        } finally {
            // The body is closed so the connection is released; when execute threw, response is
            // still null and there is nothing to close.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
    }

    public Request buildRequest(String url, int port) throws MalformedURLException {
        URL uri = new URL(url);
        if (uri.getPort() != port) {
            uri = new URL(uri.getProtocol(), uri.getHost(), port, uri.getFile());
        }
        return new Request.Builder().url(uri).get().build();
    }

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    /**
     * Throws through the library's Preconditions before any request is sent. The host must be
     * non-empty, the port, timeout and expected code must be positive, and the handler must be
     * non-null.
     */
    public final void validateArguments(String host, int port, int timeoutInMs, int httpResponse, ErrorHandler errorHandler) {
        Preconditions.checkNotNullOrEmpty(host, "host is null or empty");
        Preconditions.checkGreaterThanZero(port, "port is not a positive number");
        Preconditions.checkGreaterThanZero(timeoutInMs, "timeoutInMs is not a positive number");
        Preconditions.checkNotNull(errorHandler, "errorHandler is null");
        Preconditions.checkNotNull(httpResponse, "httpResponse is null");
        Preconditions.checkGreaterThanZero(httpResponse, "httpResponse is not a positive number");
    }
}
