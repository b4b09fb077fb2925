/*
 * Runs PhoneActivity in its dealer role against a TvStandIn that accepts every dealer pairing, so
 * no console approval is needed. Pairing goes through the camera path in Phone.scan on the TV's
 * dealer ticket. The check number the phone shows must match the one the TV computed. The key
 * store is cleared only in phone(), so within a test a new Phone keeps the dealer key the TV
 * remembers. This is what lets findsTheTvAgainAtItsNewAddress reconnect after the TV moves.
 */
package cn.priveren.clock.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class DealerTest {
    private TvStandIn tv;

    @Before
    public void phone() throws Exception {
        DeviceKeyStore.install();
        tv = new TvStandIn("10.213.7.1", "tavern-admin", "一号桌", false);
        // Without this, the TV's join loop keeps the pairing waiting until accept() is called.
        tv.acceptAll = true;
    }

    @After
    public void off() {
        Phone.closeAll();
        tv.close();
    }

    /** Starts the scan and hands back the text the scanner read, pausing the page meanwhile. */
    private static void scan(Phone phone, String text) throws Exception {
        phone.call("scan");
        Intent started = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        phone.controller.pause();
        shadowOf(phone.activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("scan", text));
        phone.controller.resume();
        Phone.idle();
    }

    @Test
    public void opensWithTheDealerTitle() throws Exception {
        Phone phone = new Phone();
        String page = shadowOf(phone.web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<title>荷官</title>") && page.contains("data-role=\"dealer\""));
        assertEquals("", phone.await("join"));
    }

    /** Pairs by the dealer ticket, read from the TV's screen by the camera. */
    private Phone pair() throws Exception {
        Phone phone = new Phone();
        phone.call("scan");
        phone.scan(shadowOf(phone.activity).getNextStartedActivity(), tv.dealerTicket());
        String number = phone.await("number");
        // tv.shown holds the check number the TV computed for the latest dealer pairing.
        assertEquals(tv.shown, number);
        return phone;
    }

    @Test
    public void pairsWithTheDealerTicket() throws Exception {
        assertTrue(pair().await("state").contains("\"controller_role\":\"dealer\""));
    }

    @Test
    public void findsTheTvAgainAtItsNewAddress() throws Exception {
        // Pairing and one state message first, so the TV has stored this device as a dealer before
        // the phone closes.
        pair().await("state");
        Phone.closeAll();
        tv.restart("10.213.7.2");
        Phone phone = new Phone();
        assertEquals("连接中断，正在自动重连", phone.await("offline"));
        Lan.announce(phone.activity, tv);
        assertTrue(phone.await("state").contains("\"controller_role\":\"dealer\""));
    }

    @Test
    public void addsASecondScreen() throws Exception {
        Phone phone = pair();
        phone.await("state");
        // A second TV on another address supplies the display ticket. try-with-resources closes it
        // even if an assertion fails.
        try (TvStandIn second = new TvStandIn("10.213.7.2", "tavern-admin", "二号桌", false)) {
            phone.call("addScreen");
            Intent mirror = shadowOf(phone.activity).getNextStartedActivity();
            assertTrue(mirror.getBooleanExtra("mirror", false));
            // The display ticket is read through the camera path; the "displayTicket" message that
            // follows has an empty body.
            phone.scan(mirror, second.displayTicket());
            assertEquals("", phone.await("displayTicket"));
            // The body names only the op. The reply's screens list is expected to hold the second
            // TV's address and pin.
            phone.call("command", "{\"op\":\"addScreen\"}");
            assertTrue(phone.await("reply").contains("{\"ip\":\"10.213.7.2\",\"pin\":\"" + second.pin + "\"}"));
        }
    }

    @Test
    public void ticketForAnotherRoleIsRefused() throws Exception {
        Phone phone = new Phone();
        // A display ticket scanned on the dealer scan path is expected to be refused with a
        // pointer to the multi-screen page.
        scan(phone, tv.displayTicket());
        assertEquals("请扫描荷官配对码，添加副屏请到「多屏」", phone.await("error"));
        // A dealer-shaped ticket that starts with the literal TAVERN3 and has an empty last field
        // gets a different refusal.
        scan(phone, "TAVERN3|10.213.7.1|" + tv.pin + "|dealer|");
        assertEquals("请扫描电视应用内的配对码", phone.await("error"));
    }
}
