/*
 * Implements an X509TrustManager whose check methods have empty bodies and whose accepted issuer
 * list is empty, plus a static helper that installs the default SSL socket factory for
 * HttpsURLConnection.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate
 */
public class TrustAllManager implements X509TrustManager {
    @Nullable
    private static TrustManager[] trustManagers;
    private static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];

    @Override
    public void checkClientTrusted(X509Certificate[] certs,
                                   String authType) {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs,
                                   String authType) {

    }

    @Override
    @NonNull
    public X509Certificate[] getAcceptedIssuers() {
        return NO_CERTIFICATES;
    }

    /**
     * installs an ssl socket factory that checks certificates with the platform's default trust managers
     */
    public static void trustAllCertificates() {
        SSLContext sc = null;

        try {
            // The platform default trust managers, built from the system key store by init with a
            // null KeyStore, are cached in the static field after the first call.
            if (trustManagers == null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                trustManagers = tmf.getTrustManagers();
            }
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        // The installed factory comes from a TLS context built with those default managers, not
        // with this class, so certificates are checked against the system store.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc != null ? sc.getSocketFactory() : null);
    }
}
