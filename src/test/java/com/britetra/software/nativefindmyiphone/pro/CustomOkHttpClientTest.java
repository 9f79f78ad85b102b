package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import standin.IcloudStandIn;

public class CustomOkHttpClientTest extends StandInTest {
    private static final HttpUrl PARTITION_REFRESH = HttpUrl.get("https://fmipmobile.icloud.test/fmipservice/client/refreshClient");
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Returns only the status code, so a refused certificate shows up as a thrown SSLException
     * instead.
     */
    private int refresh(OkHttpClient client, HttpUrl url) throws IOException {
        return client.newCall(new Request.Builder().url(url)
                .post(RequestBody.create(IcloudConnector3.JSON, "{}")).build()).execute().code();
    }

    /** Answers a request on port 8443 from a stand-in that shows the given certificates. */
    private int refreshFrom(HandshakeCertificates certificates, boolean strict) throws Exception {
        IcloudStandIn other = new IcloudStandIn(8443, certificates);
        try {
            // The last argument picks the strict rule when true and the loose one when false.
            return refresh(CustomOkHttpClient.getOkHttpClient(activity, "anna@example.com", strict),
                    PARTITION_REFRESH.newBuilder().port(8443).build());
        } finally {
            // Stops the extra server even when the call throws, so port 8443 is free for the next
            // call.
            other.server.stop(0);
        }
    }

    @Test
    public void bothRulesRefuseAForgedCaWithTheTrustedNames() {
        // A self-made CA signing a leaf for the right host is refused under both rules, so a
        // matching host name alone does not get a certificate accepted.
        HeldCertificate forgedCa = new HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in Issuing CA").build();
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(forgedCa)
                .addSubjectAlternativeName("fmipmobile.icloud.test").build();
        HandshakeCertificates forged = new HandshakeCertificates.Builder().heldCertificate(leaf, forgedCa.certificate()).build();
        assertThrows(SSLException.class, () -> refreshFrom(forged, true));
        assertThrows(SSLException.class, () -> refreshFrom(forged, false));
    }

    @Test
    public void looseRuleRefusesOneCertificateChain() throws Exception {
        HeldCertificate alone = new HeldCertificate.Builder().commonName("Stand-in Issuing CA").organizationalUnit("Stand-in Legacy CA")
                .addSubjectAlternativeName("fmipmobile.icloud.test").build();
        assertThrows(SSLException.class, () -> refreshFrom(
                new HandshakeCertificates.Builder().heldCertificate(alone).build(), false));
        assertEquals(401, refreshFrom(IcloudStandIn.certificates(), false));
    }

    @Test
    public void cookiesOfAUserOutliveTheClient() throws Exception {
        // Logging in stores session cookies under the first user's e-mail; a new client for that
        // user sends them and gets 200, while a second user's client has none and gets 401.
        IcloudConnector3.getInstance().loginWithRestful("anna@example.com", "anna-secret");

        assertEquals(200, refresh(CustomOkHttpClient.getOkHttpClient(activity, "anna@example.com", true), PARTITION_REFRESH));
        assertEquals(401, refresh(CustomOkHttpClient.getOkHttpClient(activity, "ben@example.com", true), PARTITION_REFRESH));
    }

    @Test
    public void cookiesExpireAYearAfterTheirDate() {
        ClearableCookieJar jar = (ClearableCookieJar) CustomOkHttpClient.getOkHttpClient(activity, "u", true).cookieJar();
        Cookie session = new Cookie.Builder().domain(PARTITION_REFRESH.host()).name("session").value("3").build();
        Cookie.Builder cookie = new Cookie.Builder().domain(PARTITION_REFRESH.host());
        // A cookie 400 days past its expiry is dropped and one 30 days past is kept, so the cutoff
        // lies a year before now.
        jar.saveFromResponse(PARTITION_REFRESH, Arrays.asList(
                cookie.name("old").value("1").expiresAt(System.currentTimeMillis() - 400 * DAY).build(),
                cookie.name("recent").value("2").expiresAt(System.currentTimeMillis() - 30 * DAY).build(),
                session));
        // The cookie with no expiry is a session cookie, held only in memory.
        assertEquals("[recent, session]", names(jar));

        jar = (ClearableCookieJar) CustomOkHttpClient.getOkHttpClient(activity, "u", true).cookieJar();
        // A new client reloads only what was persisted, so the session cookie is gone.
        assertEquals("[recent]", names(jar));
        jar.saveFromResponse(PARTITION_REFRESH, Arrays.asList(session));
        // clearSession drops the session cookie again and keeps the persisted one.
        jar.clearSession();
        assertEquals("[recent]", names(jar));
        jar.clear();
        // clear also empties the store, so a later client for the same user loads nothing.
        assertTrue(CustomOkHttpClient.getOkHttpClient(activity, "u", true).cookieJar().loadForRequest(PARTITION_REFRESH).isEmpty());
    }

    /**
     * Joins the names of the cookies sent for the refresh URL into the form [a, b].
     */
    private static String names(ClearableCookieJar jar) {
        StringBuilder names = new StringBuilder();
        for (Cookie c : jar.loadForRequest(PARTITION_REFRESH)) {
            names.append(names.length() == 0 ? "" : ", ").append(c.name());
        }
        return "[" + names + "]";
    }
}
