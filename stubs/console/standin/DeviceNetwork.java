/*
 * Part of the device stand-in: Android's own URL handlers for http and https. Inside the
 * Robolectric sandbox, URLs open through android-all's okhttp (as on a device, where for instance
 * getResponseCode() works after setDoInput(false)); elsewhere through the JDK's handlers.
 */
package standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

final class DeviceNetwork implements URLStreamHandlerFactory {
    private static boolean installed;
    private static ClassLoader tlsLoader;
    private static SSLSocketFactory tlsFactory;

    /** URLs made before the factory is set keep the JDK's handlers; new URLs on them reuse those. */
    private final URL jdkHttp;
    private final URL jdkHttps;

    private DeviceNetwork() throws IOException {
        jdkHttp = new URL("http://localhost/");
        jdkHttps = new URL("https://localhost/");
    }

    /** Sets the JVM's URL handler factory, once. */
    static synchronized void install() {
        if (installed) {
            return;
        }
        try {
            URL.setURLStreamHandlerFactory(new DeviceNetwork());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        installed = true;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.equals("http")) {
            return new Handler(jdkHttp, "com.android.okhttp.HttpHandler", 80);
        }
        if (protocol.equals("https")) {
            return new Handler(jdkHttps, "com.android.okhttp.HttpsHandler", 443);
        }
        return null;
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkBase;
        private final String androidHandler;
        private final int defaultPort;

        Handler(URL jdkBase, String androidHandler, int defaultPort) {
            this.jdkBase = jdkBase;
            this.androidHandler = androidHandler;
            this.defaultPort = defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return open(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            if (proxy == null) {
                throw new IllegalArgumentException("proxy is null");
            }
            return open(url, proxy);
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        private URLConnection open(URL url, Proxy proxy) throws IOException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> android = null;
            try {
                android = loader == null ? null : Class.forName(androidHandler, true, loader);
            } catch (ClassNotFoundException e) {
                // not in the sandbox
            }
            // Outside the sandbox, or where the class found comes from this class's own loader
            // rather than the sandbox's, the connection is the JDK's, unlike a device, where http
            // and https URLs always open through okhttp.
            if (android == null || android.getClassLoader() == DeviceNetwork.class.getClassLoader()) {
                URL jdkUrl = new URL(jdkBase, url.toExternalForm());
                return proxy == null ? jdkUrl.openConnection() : jdkUrl.openConnection(proxy);
            }
            try {
                Object handler = android.getConstructor().newInstance();
                Class<?>[] types = proxy == null
                        ? new Class<?>[] {URL.class} : new Class<?>[] {URL.class, Proxy.class};
                // Declared (protected) in HttpHandler, which HttpsHandler extends.
                Method method = loader.loadClass("com.android.okhttp.HttpHandler")
                        .getDeclaredMethod("openConnection", types);
                method.setAccessible(true);
                URLConnection connection = (URLConnection) (proxy == null
                        ? method.invoke(handler, url) : method.invoke(handler, url, proxy));
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection https = (HttpsURLConnection) connection;
                    // Each https connection gets the sandbox's Conscrypt factory and okhttp's
                    // hostname verifier set here, since the HttpsURLConnection defaults in this
                    // JVM are the JDK's, not Android's.
                    https.setSSLSocketFactory(tlsFactory(loader));
                    https.setHostnameVerifier((HostnameVerifier) loader
                            .loadClass("com.android.okhttp.internal.tls.OkHostnameVerifier")
                            .getField("INSTANCE").get(null));
                }
                return connection;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw new IOException(e.getCause());
            } catch (ReflectiveOperationException | GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    /** A Conscrypt TLS socket factory from the sandbox, trusting the JVM's trust store. */
    private static synchronized SSLSocketFactory tlsFactory(ClassLoader loader)
            throws ReflectiveOperationException, GeneralSecurityException {
        if (tlsLoader != loader) {
            Provider conscrypt = (Provider) loader.loadClass("org.conscrypt.Conscrypt")
                    .getMethod("newProvider").invoke(null);
            SSLContext context = SSLContext.getInstance("TLS", conscrypt);
            context.init(null, null, null);
            tlsFactory = context.getSocketFactory();
            tlsLoader = loader;
        }
        return tlsFactory;
    }
}
