/*
 * Builds an OkHttpClient with 60-second connect, read and write timeouts, a cookie jar stored per
 * username, and a TLS server check chosen by a flag. With shouldCompleteTrust set, server chains
 * are checked only by the platform's default trust manager. Otherwise a chain must first hold at
 * least two certificates, and its issuer names must together match the key2, key3 and key5 string
 * resources at least twice, before the platform check runs. The context passed in is kept in a
 * static field, which the issuer check reads during later handshakes and the cookie setup reads
 * right away. Any failure while building the client comes out as a RuntimeException.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CustomOkHttpClient {
    /**
     * This is shared by every client built here, and each getOkHttpClient call overwrites it.
     * Handshakes on older clients therefore read the most recent caller's context.
     */
    private static Context context = null;
    
    public static Context getContext()
    {
    	return context;
    }

    public static OkHttpClient getOkHttpClient(Context c, String username, boolean shouldCompleteTrust) {
        try {
            // This must come before the cookie setup, which reads the context back through
            // getContext().
            context = c;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Create a trust manager that checks each chain against the system trust store and the issuer rules
            TrustManagerFactory systemTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore loads the platform's default trust anchors.
            systemTrust.init((KeyStore) null);
            final X509TrustManager systemTrustManager = (X509TrustManager) systemTrust.getTrustManagers()[0];
            final TrustManager[] trustManagers;
            if (shouldCompleteTrust)
            {
            	trustManagers = new TrustManager[] {
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                // Pure delegation, so this mode accepts exactly what the platform
                                // trust store accepts.
                                systemTrustManager.checkServerTrusted(chain, authType);
                            }

                            @SuppressLint("TrustAllX509TrustManager")
                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[]{};
                            }
                        }
                };
            }
            else
            {
            	trustManagers = new TrustManager[] {
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            	if (chain.length < 2)
                            	{
                            		throw new CertificateException("Invalid length");
                            	}
                            	// Each certificate adds one per resource string its issuer name
                            	// contains, so one certificate can add up to three. For example,
                            	// in a two-certificate chain where only the leaf's issuer contains
                            	// key2, the count is 1 and the chain is rejected. If each issuer
                            	// contains one of the strings, the count is 2 and the platform
                            	// check runs.
                            	int numberCertificatesUsedForFindMyIphone = 0;
                                for (X509Certificate certificate : chain) {
                                    if (certificate.getIssuerDN().getName().contains(getContext().getString(R.string.key2))) {
                                    	numberCertificatesUsedForFindMyIphone++;
                                    }
                                    if (certificate.getIssuerDN().getName().contains(getContext().getString(R.string.key3))) {
                                    	numberCertificatesUsedForFindMyIphone++;
                                    }
                                    if (certificate.getIssuerDN().getName().contains(getContext().getString(R.string.key5))) {
                                    	numberCertificatesUsedForFindMyIphone++;
                                    }
                                }
                                if (numberCertificatesUsedForFindMyIphone <= 1)
                                {
                                	throw new CertificateException("Invalid signer");
                                }

                                try {
                                    systemTrustManager.checkServerTrusted(chain, authType);
                                }
                                catch(CertificateException e)
                                {
                                    // The new exception carries the original cause plus the first
                                    // certificate's issuer name in its message. The caught
                                    // exception itself is not attached as the cause.
                                    throw new CertificateException(e.getCause() + ":" + chain[0].getIssuerDN().getName());
                                }
                            }

                            @SuppressLint("TrustAllX509TrustManager")
                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[]{};
                            }
                        }
                };
            }
 
            // Install the custom trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            
            // OkHttp takes the same X509TrustManager that the SSLContext was built with. Index 0
            // is the only manager in either array.
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)trustManagers[0]);
            builder.connectTimeout(60, TimeUnit.SECONDS);
        	builder.readTimeout(60, TimeUnit.SECONDS);
        	builder.writeTimeout(60, TimeUnit.SECONDS);
        	
            // The preferences file name ends with the username, so each account gets its own
            // persisted cookies.
            SharedPreferences prefs = CustomOkHttpClient.getContext().getSharedPreferences("CookiePersistence"+ username, Context.MODE_PRIVATE);
            builder.cookieJar(Utils.getCookieJar(prefs)); 
                    
            return builder.build();
        } catch (Exception e) {
            // Checked exceptions from TrustManagerFactory, SSLContext or the casts are turned into
            // an unchecked one, so callers get no client and no partial result.
            throw new RuntimeException(e);
        }
    }


}
