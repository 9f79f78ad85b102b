package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import standin.StandIns;

public class FindAndroidConnectorTest extends StandInTest {
    private static final String DORA = "dora@example.com";
    private final FindAndroidConnector connector = FindAndroidConnector.getInstance();

    /**
     * Asks the server for the account's devices. With a wrong PIN the answer is a status object
     * with no devices array, so callers read either "devices" or "status".
     */
    private JSONObject locate(String pin) throws Exception {
        return new JSONObject(connector.refreshClient(DORA, pin, "this-phone"));
    }

    @Test
    public void locatesRingsAndDeletesDevices() throws Exception {
        assertTrue(connector.verifyAccount(DORA, "1234", "this-phone"));
        assertEquals(2, locate("1234").getJSONArray("devices").length());

        assertEquals("success", new JSONObject(connector.playSound(DORA, "1234", "dora-pixel")).getString("status"));
        assertEquals(1, locate("1234").getJSONArray("devices").getJSONObject(0).getInt("rings"));

        assertEquals("success", new JSONObject(connector.deleteDevice(DORA, "1234", "dora-tablet")).getString("status"));
        assertEquals(1, locate("1234").getJSONArray("devices").length());
        // After the delete the server no longer finds dora-tablet, so ringing it answers
        // unknown_device rather than success.
        assertEquals("unknown_device", new JSONObject(connector.playSound(DORA, "1234", "dora-tablet")).getString("status"));
    }

    @Test
    public void wrongPinOrUnknownAccountIsRefused() throws Exception {
        assertFalse(connector.verifyAccount(DORA, "4321", "this-phone"));
        assertEquals("wrong_pin", locate("4321").getString("status"));
        // A delete with a wrong PIN is refused before any device is touched, as the count of two
        // on the next line confirms.
        assertEquals("wrong_pin", new JSONObject(connector.deleteDevice(DORA, "4321", "dora-pixel")).getString("status"));
        assertEquals(2, locate("1234").getJSONArray("devices").length());
        assertFalse(connector.verifyAccount("nobody@example.com", "1234", "this-phone"));
    }

    @Test
    public void changesPinAndSendsReminder() {
        // The old PIN must match: with 0000 the change is refused and 1234 still holds for the
        // next call.
        assertFalse(connector.requestChangePin(activity, DORA, "0000", "5678"));
        assertTrue(connector.requestChangePin(activity, DORA, "1234", "5678"));
        assertTrue(connector.verifyAccount(DORA, "5678", "this-phone"));
        assertFalse(connector.verifyAccount(DORA, "1234", "this-phone"));

        assertTrue(connector.requestPinReminder(activity, DORA));
        assertFalse(connector.requestPinReminder(activity, "nobody@example.com"));
    }

    @Test
    public void noServerGivesNoAnswer() throws Exception {
        // Stopping the server leaves nothing listening, so the connector gets no answer:
        // refreshClient then gives null and verifyAccount gives false.
        StandIns.findAndroid.server.stop(0);
        StandIns.findAndroid = null;
        assertNull(connector.refreshClient(DORA, "1234", "this-phone"));
        assertFalse(connector.verifyAccount(DORA, "1234", "this-phone"));
    }
}
