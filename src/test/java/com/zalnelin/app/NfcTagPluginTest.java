/*
 * A single Robolectric test covers the NfcTag plugin end to end. NFC hardware is turned on in the
 * shadows, one whitelisted tag is saved, and a reader-mode session is started. A mock tag is then
 * dispatched, and the test checks the event sent to the listener, the plugin's own log and the
 * check-in stored in the Offline event list. Stopping the session must leave reader mode.
 */
package com.zalnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcTagPluginTest {

    @Test
    public void tagInReaderModeLogsCheckInWithWhitelistNameAndKind() throws Exception {
        // Both the hardware flag and the FEATURE_NFC system feature are set before launch, so
        // getStatus reports supported as true.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity a = AppHarness.launch();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(a);
        shadowOf(nfc).setEnabled(true);
        JSONObject st = AppHarness.data(a, "NfcTag", "getStatus", "{}");
        assertTrue(st.getBoolean("supported") && st.getBoolean("enabled"));

        // The whitelist id is written in lower-case hex.
        String tags = "[{\"id\":\"04a1\",\"name\":\"厨房\",\"kind\":\"meal\"}]";
        assertTrue(AppHarness.data(a, "NfcTag", "setTags", "{\"tags\":" + tags + "}").getBoolean("ok"));
        assertEquals("厨房", AppHarness.data(a, "NfcTag", "getTags", "{}").getJSONArray("tags").getJSONObject(0).getString("name"));

        // The listener call stays open; each tag discovery answers it with an nfcEvent.
        String events = AppHarness.send(a, "NfcTag", "addListener", "{\"eventName\":\"nfcEvent\"}");
        assertTrue(AppHarness.data(a, "NfcTag", "startSession", "{}").getBoolean("ok"));
        assertTrue(shadowOf(nfc).isInReaderMode());
        // The id bytes 0x04 and 0xA1 appear in the event as "04A1", in upper case, and still match
        // the whitelist entry "04a1".
        shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(new byte[] {4, (byte) 0xA1}, new int[0], new Bundle[0], 1L));
        AppHarness.idle();

        JSONObject ev = AppHarness.answer(events).getJSONObject("data");
        // The kind is reported as its display word rather than the stored value meal.
        assertEquals("04A1 厨房 进食", ev.getString("id") + " " + ev.getString("label") + " " + ev.getString("kind"));
        JSONObject log = AppHarness.data(a, "NfcTag", "getLog", "{}").getJSONArray("log").getJSONObject(0);
        assertEquals("厨房", log.getString("label"));
        // The same tap is also logged as an nfcCheckin in the Offline event store; a limit of 1
        // reads back a single entry.
        JSONObject stored = AppHarness.data(a, "Offline", "getEvents", "{\"limit\":1}").getJSONArray("events").getJSONObject(0);
        assertEquals("nfcCheckin 厨房(进食)", stored.getString("type") + " " + stored.getString("detail"));

        assertTrue(AppHarness.data(a, "NfcTag", "stopSession", "{}").getBoolean("ok"));
        assertFalse(shadowOf(nfc).isInReaderMode());
    }
}
