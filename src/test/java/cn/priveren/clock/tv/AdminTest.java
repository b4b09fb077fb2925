package cn.priveren.clock.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class AdminTest {
    private TvStandIn tv;

    @Before
    public void phone() {
        DeviceKeyStore.install();
    }

    @After
    public void off() {
        Phone.closeAll();
        if (tv != null) tv.close();
    }

    /** Finds the TV over NSD, picks it and answers the password prompt. */
    private Phone join(String password) throws Exception {
        tv = new TvStandIn("10.213.7.1", "tavern-admin", "一号桌", false);
        Phone phone = new Phone();
        Lan.announce(phone.activity, tv);
        String list;
        while (!(list = phone.await("televisions")).contains(tv.pin)) { }
        assertTrue(list.contains("一号桌") && list.contains("10.213.7.1"));
        phone.call("chooseTv", tv.pin, false);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        return phone;
    }

    @Test
    public void joinsWithTheTvPassword() throws Exception {
        Phone phone = join("tavern-admin");
        assertTrue(phone.await("state").contains("\"controller_role\":\"admin\""));
    }

    @Test
    public void commandChangesTheTvState() throws Exception {
        Phone phone = join("tavern-admin");
        phone.await("state");
        phone.call("command", "{\"op\":\"pause\"}");
        assertTrue(phone.await("reply").contains("\"paused\":true"));
        phone.call("command", "{\"op\":\"pause\",\"note\":\"" + "a".repeat(44_000) + "\"}");
        assertEquals("连接暂不可用，请稍后重试", phone.await("failed"));
    }

    @Test
    public void servicesOutsideTheRulesAreLeftOut() throws Exception {
        Phone phone = new Phone();
        String pin = "ab".repeat(32);
        Lan.announce(phone.activity, Wire.service(pin), "127.0.0.1", Wire.PORT, pin, "loopback");
        Lan.announce(phone.activity, Wire.service(pin), "10.213.7.1", 80, pin, "port");
        Lan.announce(phone.activity, Wire.service(pin), "10.213.7.1", Wire.PORT, "cd".repeat(32), "cert");
        Lan.announce(phone.activity, Wire.service(pin), "10.213.7.1", Wire.PORT, pin, "good");
        String list;
        while (!(list = phone.await("televisions")).contains(pin)) { }
        assertEquals(1, new org.json.JSONArray(list).length());
        assertTrue(list.contains("good"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertEquals("密码错误", join("not-the-password").await("error"));
    }

    @Test
    public void opensWithTheAdminTitle() throws Exception {
        Phone phone = new Phone();
        String page = shadowOf(phone.web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<title>管理员</title>") && page.contains("data-role=\"admin\""));
        assertEquals("", phone.await("join"));
    }
}
