package app.net;

import okhttp3.OkHttpClient;

/**
 * Builders come from implementations such as Tls12ClientFactory.
 */
public interface ClientBuilderFactory {
    OkHttpClient.Builder createClientBuilder(boolean useClearText);
}
