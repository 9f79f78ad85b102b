package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class IcloudConnector3Test extends StandInTest {
    private static final String BEN = "ben@example.com";
    private static final String PARTITION = "https://p02-fmipmobile.icloud.test";
    private final IcloudConnector3 connector = IcloudConnector3.getInstance();

    private static JSONObject firstDevice(String body) throws Exception {
        return new JSONObject(body).getJSONArray("content").getJSONObject(0);
    }

    @Test
    public void loginGivesResultForEachAnswer() {
        assertEquals(IcloudConnector3.LOGIN_SUCCESS, connector.loginWithRestful("anna@example.com", "anna-secret"));
        // ben's account lives on another host: the 330 is followed there
        assertEquals(IcloudConnector3.LOGIN_SUCCESS, connector.loginWithRestful(BEN, "ben-secret"));
        // A wrong password makes the server answer 401, which gives null rather than one of the
        // result constants.
        assertNull(connector.loginWithRestful(BEN, "wrong"));
        // Carla's account is locked, so the server answers 403, which maps to
        // LOGIN_ACCOUNT_DISABLED.
        assertEquals(IcloudConnector3.LOGIN_ACCOUNT_DISABLED, connector.loginWithRestful("carla@example.com", "carla-secret"));
    }

    @Test
    public void refreshesAndPlaysSoundByRest() throws Exception {
        assertEquals("ben-mac", firstDevice(connector.refreshClientRestful(BEN, "ben-secret", null)).getString("id"));
        // A sound that plays gives an empty string, not the response body; an unknown device gets
        // a 404 and so null.
        assertEquals("", connector.playSoundRestful(BEN, "ben-secret", null, "ben-mac"));
        assertEquals(1, firstDevice(connector.refreshClientRestful(BEN, "ben-secret", null)).getInt("soundsPlayed"));
        assertNull(connector.playSoundRestful(BEN, "ben-secret", null, "no-such-device"));
        assertNull(connector.refreshClientRestful(BEN, "wrong", null));
    }

    @Test
    public void partitionCallsNeedTheLoginSession() throws Exception {
        assertEquals("", connector.refreshClient(null, null, PARTITION));

        connector.loginWithRestful(BEN, "ben-secret");
        assertEquals("ben-mac", firstDevice(connector.refreshClient(null, null, PARTITION)).getString("id"));
        // On the partition path playSound answers with only the played device, so its first entry
        // carries the new count of 1.
        assertEquals(1, firstDevice(connector.playSound(null, null, PARTITION, "ben-mac")).getInt("soundsPlayed"));
        assertNull(connector.playSound(null, null, PARTITION, "no-such-device"));
    }

    @Test
    public void validatesTheCodeOfAPendingLogin() {
        // With no login nothing is pending, so even the right code is refused.
        assertFalse(connector.validateCode("482913"));
        connector.loginWithRestful(BEN, "ben-secret");
        assertFalse(connector.validateCode("000000"));
        assertTrue(connector.validateCode("482913"));
        assertFalse(connector.validateCode("482913"));
    }
}
