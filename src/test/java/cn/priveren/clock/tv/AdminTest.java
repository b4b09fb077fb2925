/*
 * Runs PhoneActivity in its admin role under Robolectric against a TvStandIn that serves a real
 * TLS socket, with Lan playing the network's service discovery and Phone playing the web page.
 * Each test starts from an empty device key store. JUnit makes a new instance per test, so the tv
 * field starts as null. Steps read the page's messages in the order they were sent, through
 * Phone.await, so each step waits for the message that the previous call leads to. The admin
 * binding kept in the key store lets a later Phone in the same test come back without a password.
 */
package cn.priveren.clock.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Page takes the place of Robolectric's WebView shadow so that Phone.await can see every script
 * the activity sends, not only the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class AdminTest {
    /**
     * Built lazily by join, unless a test builds its own first, as olderTvIsRefused does to get an
     * older TV.
     */
    private TvStandIn tv;

    @Before
    public void phone() {
        // Clears every stored device key, so no binding made in one test is still there in the
        // next.
        DeviceKeyStore.install();
    }

    @After
    public void off() {
        Phone.closeAll();
        // Some tests never build a TV, such as servicesOutsideTheRulesAreLeftOut and
        // opensWithTheAdminTitle, hence the null check.
        if (tv != null) tv.close();
    }

    /** Finds the TV over NSD (a newer one, unless the test made its own), picks it and answers the password prompt. */
    private Phone join(String password) throws Exception {
        // The arguments are the address, the admin password the TV enrolls, the room name and
        // older = false.
        if (tv == null) tv = new TvStandIn("10.213.7.1", "tavern-admin", "一号桌", false);
        Phone phone = new Phone();
        // Announcing needs the activity's discovery listeners, so it comes after the Phone is
        // built.
        Lan.announce(phone.activity, tv);
        String list;
        // Earlier lists may not hold this TV yet, so this loops over each new "televisions"
        // message. Phone.await throws after 20 s without one, so the loop cannot spin forever.
        while (!(list = phone.await("televisions")).contains(tv.pin)) { }
        assertTrue(list.contains("一号桌") && list.contains("10.213.7.1"));
        answer(phone, password);
        return phone;
    }

    private void answer(Phone phone, String password) throws Exception {
        // The false argument is passed to chooseTv as it stands. The dialog that opens is expected
        // to be titled with the room name.
        phone.call("chooseTv", tv.pin, false);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连接 一号桌", shadowOf(prompt).getTitle().toString());
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the caller awaits a reply.
        Phone.idle();
    }

    @Test
    public void joinsWithTheTvPassword() throws Exception {
        Phone phone = join("tavern-admin");
        // The TV can be listed before it is connected, so this waits for the entry marked current.
        while (!phone.await("televisions").contains("\"current\":true")) { }
        assertTrue(phone.await("state").contains("\"controller_role\":\"admin\""));
    }

    @Test
    public void commandChangesTheTvState() throws Exception {
        Phone phone = join("tavern-admin");
        phone.await("state");
        phone.call("command", "{\"op\":\"pause\"}");
        assertTrue(phone.await("reply").contains("\"paused\":true"));
        // The same pause command carries a 44,000-character note. The test expects a "failed"
        // message with the retry text, not a reply.
        phone.call("command", "{\"op\":\"pause\",\"note\":\"" + "a".repeat(44_000) + "\"}");
        assertEquals("连接暂不可用，请稍后重试", phone.await("failed"));
    }

    @Test
    public void servicesOutsideTheRulesAreLeftOut() throws Exception {
        Phone phone = new Phone();
        // A 64-character pin is used for the service name and, in three of the four announcements,
        // as the cert value.
        String pin = "ab".repeat(32);
        // Each announcement breaks one rule except the last: a loopback host, port 80 instead of
        // Wire.PORT, and a cert that differs from the pin in the name.
        Lan.announce(phone.activity, Wire.service(pin), "127.0.0.1", Wire.PORT, pin, "loopback");
        Lan.announce(phone.activity, Wire.service(pin), "10.213.7.1", 80, pin, "port");
        Lan.announce(phone.activity, Wire.service(pin), "10.213.7.1", Wire.PORT, "cd".repeat(32), "cert");
        Lan.announce(phone.activity, Wire.service(pin), "10.213.7.1", Wire.PORT, pin, "good");
        String list;
        while (!(list = phone.await("televisions")).contains(pin)) { }
        // Only the announcement named "good" may reach the list, so the JSON array has exactly one
        // entry.
        assertEquals(1, new org.json.JSONArray(list).length());
        assertTrue(list.contains("good"));
    }

    private static BufferedImage code(String text) throws Exception {
        // TvStandIn.png draws a 400×400 QR code into a temporary file, and ImageIO reads it back
        // as a picture.
        File png = File.createTempFile("code", ".png");
        TvStandIn.png(text, png);
        return ImageIO.read(png);
    }

    /** A content Uri, as the gallery hands out, to the picture as a PNG. */
    private static Uri content(BufferedImage picture) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        // The hash code makes each picture's Uri distinct, so the blank and two-code images do not
        // share a registered stream.
        Uri image = Uri.parse("content://images/" + picture.hashCode());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The supplier returns a new stream on every open, so the image can be read more than
        // once.
        shadowOf(resolver).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        return image;
    }

    /** Picks an image of one QR code holding text from the gallery. */
    private static void pick(Phone phone, String text) throws Exception {
        phone.call("payment", true);
        // payment(true) is expected to open the document picker, and payment(false) the camera
        // scanner with the "merchant" extra (see the payment test).
        Intent picker = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(phone.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(content(code(text))));
    }

    /** Confirms the preview of the code and sets it on the TV; returns the TV's reply. */
    private static String confirm(Phone phone) throws Exception {
        AlertDialog preview;
        // Decoding the picked picture may end off the main thread, so this keeps idling until the
        // latest dialog is the shown preview titled 核对收款码. There is no time limit here.
        while ((preview = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) == null
                || !"核对收款码".equals(shadowOf(preview).getTitle().toString()) || !preview.isShowing()) {
            Phone.idle();
            Thread.sleep(20);
        }
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking confirm should lead to a "merchant" message before the TV is asked for its
        // state.
        phone.await("merchant");
        // The body sent names only the op. The test expects the reply's payment to equal the
        // confirmed text.
        phone.call("command", "{\"op\":\"paySet\"}");
        return phone.await("reply");
    }

    @Test
    public void paymentCodeFromTheGalleryOrTheCameraReachesTheTv() throws Exception {
        Phone phone = join("tavern-admin");
        phone.await("state");
        pick(phone, "pay.example?shop=1");
        assertTrue(confirm(phone).contains("\"payment\":\"pay.example?shop=1\""));
        phone.call("payment", false);
        Intent scanner = shadowOf(phone.activity).getNextStartedActivity();
        assertTrue(scanner.getBooleanExtra("merchant", false));
        phone.scan(scanner, "pay.example?shop=2");
        assertTrue(confirm(phone).contains("\"payment\":\"pay.example?shop=2\""));
    }

    @Test
    public void imagesWithoutExactlyOneCodeAndTextsThatAreNoPaymentCodeAreRefused() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Both pictures are painted white first. This leaves "blank" with no code at all.
        BufferedImage blank = new BufferedImage(900, 400, BufferedImage.TYPE_INT_RGB);
        BufferedImage two = new BufferedImage(900, 400, BufferedImage.TYPE_INT_RGB);
        for (BufferedImage picture : new BufferedImage[]{blank, two}) {
            Graphics pen = picture.getGraphics();
            pen.setColor(Color.WHITE);
            pen.fillRect(0, 0, 900, 400);
        }
        // The two 400-pixel codes sit at x 0–399 and x 500–899, so they do not overlap within the
        // 900-pixel width.
        two.getGraphics().drawImage(code("pay.example?shop=1"), 0, 0, null);
        two.getGraphics().drawImage(code("pay.example?shop=2"), 500, 0, null);
        // A picture with no code may fail with any exception, but one with two codes must fail
        // with IllegalArgumentException.
        assertThrows(Exception.class, () -> ReceiptImage.read(resolver, content(blank)));
        assertThrows(IllegalArgumentException.class, () -> ReceiptImage.read(resolver, content(two)));
        // preview must refuse each of these: 1,001 characters, a single space, a dealer-shaped
        // ticket with an empty last field, and a file-share link.
        for (String text : new String[]{"x".repeat(1_001), " ", Wire.VERSION + "|10.213.7.1|" + "ab".repeat(32) + "|dealer|",
                "https://file.sample-share.example/filetransfer/shop.png"})
            assertThrows(IllegalArgumentException.class, () -> ReceiptImage.preview(text));
    }

    @Test
    public void wrongOrShortPasswordIsRefused() throws Exception {
        Phone phone = join("not-the-password");
        assertEquals("密码错误", phone.await("error"));
        // "short" has 5 characters, below the 8 the toast asks for, so the refusal shows as a
        // toast and no TV message is awaited.
        answer(phone, "short");
        assertEquals("请输入 8 至 64 位密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comesBackWithoutThePassword() throws Exception {
        join("tavern-admin").await("state");
        // Destroys the activity but keeps the key store, so the new Phone below still holds the
        // admin binding.
        Phone.closeAll();
        Phone phone = new Phone();
        assertEquals("正在连接上次绑定的电视", phone.await("connecting"));
        phone.await("state");
        // Restarting on the same address drops the link. The phone should report "offline" and
        // then get state as admin again without a password.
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
        // forget first asks for confirmation; its positive button is clicked on the next line.
        phone.call("forget");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("已清除本机绑定", phone.await("join"));
        phone.call("reconnect");
        // After forget, reconnect has no binding to use and ends on the join screen with an empty
        // body.
        assertEquals("", phone.await("join"));
        answer(phone, "tavern-admin");
        phone.await("state");
    }

    @Test
    public void olderTvIsRefused() throws Exception {
        // An older TV leaves the admin protocol out of its offer. The phone is expected to ask for
        // an upgrade instead of connecting.
        tv = new TvStandIn("10.213.7.1", "tavern-admin", "一号桌", true);
        assertEquals("请先把这台电视升级到 V2.6.0", join("tavern-admin").await("error"));
    }

    @Test
    public void revokedKeyEndsOnTheJoinScreen() throws Exception {
        Phone phone = join("tavern-admin");
        phone.await("state");
        // revoke makes the TV refuse this phone's key from its next frame. After that, reconnect
        // should land on the join screen.
        tv.revoke();
        assertEquals("此手机已被电视撤销，请重新配对", phone.await("error"));
        phone.call("reconnect");
        assertEquals("", phone.await("join"));
    }

    @Test
    public void opensWithTheAdminTitle() throws Exception {
        Phone phone = new Phone();
        // The page's HTML is read from the last loadDataWithBaseURL call.
        String page = shadowOf(phone.web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<title>管理员</title>") && page.contains("data-role=\"admin\""));
        assertEquals("", phone.await("join"));
    }
}
