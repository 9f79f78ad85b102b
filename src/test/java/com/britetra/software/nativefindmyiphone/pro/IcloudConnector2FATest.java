package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class IcloudConnector2FATest extends StandInTest {
    private static final String BEN = "ben@example.com";
    private final IcloudConnector_2FA connector = IcloudConnector_2FA.getInstance();

    private JSONObject firstDevice() throws Exception {
        return new JSONObject(connector.refreshClientRestful("p02", BEN, "ben-secret"))
                .getJSONArray("content").getJSONObject(0);
    }

    @Test
    public void loginFindsTheFindMeUrlAndTwoFactorFlag() {
        assertEquals("LOGIN_SUCCESS", connector.loginWithRestful("anna@example.com", "anna-secret"));
        assertFalse(IcloudConnector_2FA.twoFormFactor);
        assertEquals("LOGIN_SUCCESS", connector.loginWithRestful(BEN, "ben-secret"));
        assertTrue(IcloudConnector_2FA.twoFormFactor);
        // The find-me URL comes from the login answer, which gives the account's host with port
        // 443.
        assertEquals("https://p02-fmipmobile.icloud.test:443", IcloudConnector_2FA.findmeURL);
        assertNull(connector.loginWithRestful(BEN, "wrong"));
    }

    @Test
    public void sessionServesDevicesUntilLogout() throws Exception {
        connector.loginWithRestful(BEN, "ben-secret");
        assertFalse(connector.validateCode("111111"));
        assertTrue(connector.validateCode("482913"));

        assertEquals("ben-mac", firstDevice().getString("id"));
        assertTrue(connector.playSoundRestful(BEN, "ben-secret", "p02", "ben-mac").contains("ben-mac"));
        assertEquals(1, firstDevice().getInt("soundsPlayed"));

        connector.logout();
        // Logout removes the session on the server, so calls that rely on its cookie come back
        // null.
        assertNull(connector.refreshClientRestful("p02", BEN, "ben-secret"));
        assertNull(connector.playSoundRestful(BEN, "ben-secret", "p02", "ben-mac"));
    }
}
