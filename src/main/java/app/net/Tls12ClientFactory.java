/*
 * Builds OkHttp client builders that force TLS 1.2 on older Android releases. In the API range
 * covered, it makes a TLSv1.2 SSLContext trusting the system's default certificates, wraps its
 * socket factory in Tls12SocketFactory so that every socket is limited to TLS 1.2, and sets the
 * connection specs. Other releases get an unconfigured builder.
 */
package app.net;

import android.os.Build;

import com.garvidor.library.util.Strings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import timber.log.Timber;

public class Tls12ClientFactory implements ClientBuilderFactory{
    public static ClientBuilderFactory INSTANCE = new Tls12ClientFactory();

    public OkHttpClient.Builder createClientBuilder(boolean useClearText) {
        // Only API 16..21 need TLS 1.2 to be enabled explicitly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            try {
                // Initialising with a null KeyStore makes the factory use the platform's default
                // trust store.
                final TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                X509TrustManager x509TrustManager = null;
                // When several X509 trust managers are returned, the last one found is used.
                for(TrustManager trustManager: trustManagers){
                    if(trustManager instanceof X509TrustManager){
                        x509TrustManager = (X509TrustManager)trustManager;
                    }
                }
                final SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, trustManagers, new SecureRandom());

                builder = new OkHttpClient.Builder();
                // The two-argument overload hands OkHttp the trust manager directly; without one,
                // the single-argument overload is used instead.
                if(x509TrustManager != null){
                    builder.sslSocketFactory(new Tls12SocketFactory(context.getSocketFactory()), x509TrustManager);
                } else {
                    builder.sslSocketFactory(new Tls12SocketFactory(context.getSocketFactory()));
                }

                // MODERN_TLS alone would make OkHttp refuse plain http URLs; CLEARTEXT is added
                // only when the caller asks for it.
                ArrayList<ConnectionSpec> specs = new ArrayList<>(2);
                specs.add(ConnectionSpec.MODERN_TLS);
                if(useClearText) specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);

            } catch (Exception e) {
                // Any failure is only logged; the builder is still returned, configured as far as
                // the steps before the failure got.
                Timber.w(e, "Error while setting TLS 1.2: " + Strings.nullToEmpty(e.getMessage()));
            }

            return builder;
        }
        // Releases outside the range keep OkHttp's default socket factory and connection specs.
        return new OkHttpClient.Builder();
    }

    /**
     * Delegates every call to the wrapped factory and then narrows the enabled protocols on each
     * new socket, so TLS 1.0 and 1.1 are never offered.
     */
    public static class Tls12SocketFactory extends SSLSocketFactory {
        public static final String[] TLS_PROTOCOLS = {"TLSv1.2"};

        public final SSLSocketFactory delegate;

        public Tls12SocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        @Override public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Sockets that are not SSLSockets are returned unchanged.
         */
        public final Socket enableTls12(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
            }
            return socket;
        }

        @Override public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
            return enableTls12(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override public Socket createSocket(final String host, final int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort) throws IOException {
            return enableTls12(delegate.createSocket(host, port, localAddress, localPort));
        }

        @Override public Socket createSocket(final InetAddress host, final int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
            return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
