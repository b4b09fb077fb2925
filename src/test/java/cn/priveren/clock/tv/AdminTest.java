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
import org.robolectric.shadows.ShadowToast;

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

    /** Finds the TV over NSD (a newer one, unless the test made its own), picks it and answers the password prompt. */
    private Phone join(String password) throws Exception {
        if (tv == null) tv = new TvStandIn("10.213.7.1", "tavern-admin", "一号桌", false);
        Phone phone = new Phone();
        Lan.announce(phone.activity, tv);
        String list;
        while (!(list = phone.await("televisions")).contains(tv.pin)) { }
        assertTrue(list.contains("一号桌") && list.contains("10.213.7.1"));
        answer(phone, password);
        return phone;
    }

    private void answer(Phone phone, String password) throws Exception {
        phone.call("chooseTv", tv.pin, false);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连接 一号桌", shadowOf(prompt).getTitle().toString());
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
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
    public void wrongOrShortPasswordIsRefused() throws Exception {
        Phone phone = join("not-the-password");
        assertEquals("密码错误", phone.await("error"));
        answer(phone, "short");
        assertEquals("请输入 8 至 64 位密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comesBackWithoutThePassword() throws Exception {
        join("tavern-admin").await("state");
        Phone.closeAll();
        Phone phone = new Phone();
        assertEquals("正在连接上次绑定的电视", phone.await("connecting"));
        phone.await("state");
        tv.restart("10.213.7.1");
        assertEquals("连接中断，正在自动重连", phone.await("offline"));
        assertTrue(phone.await("state").contains("\"controller_role\":\"admin\""));
    }

    @Test
    public void forgetDropsTheBindingAndReconnectReconnects() throws Exception {
        Phone phone = join("tavern-admin");
        phone.await("state");
        phone.call("reconnect");
        assertEquals("正在连接上次绑定的电视", phone.await("connecting"));
        phone.await("state");
        phone.call("forget");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("已清除本机绑定", phone.await("join"));
        phone.call("reconnect");
        assertEquals("", phone.await("join"));
        answer(phone, "tavern-admin");
        phone.await("state");
    }

    @Test
    public void olderTvIsRefused() throws Exception {
        tv = new TvStandIn("10.213.7.1", "tavern-admin", "一号桌", true);
        assertEquals("请先把这台电视升级到 V2.6.0", join("tavern-admin").await("error"));
    }

    @Test
    public void revokedKeyEndsOnTheJoinScreen() throws Exception {
        Phone phone = join("tavern-admin");
        phone.await("state");
        tv.revoke();
        assertEquals("此手机已被电视撤销，请重新配对", phone.await("error"));
        phone.call("reconnect");
        assertEquals("", phone.await("join"));
    }

    @Test
    public void opensWithTheAdminTitle() throws Exception {
        Phone phone = new Phone();
        String page = shadowOf(phone.web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<title>管理员</title>") && page.contains("data-role=\"admin\""));
        assertEquals("", phone.await("join"));
    }
}
