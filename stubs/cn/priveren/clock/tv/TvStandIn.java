/*
 * Stand-in for the TV clock server, which these machines lack. It plays the TV's side of the
 * protocol with the project's own Wire and PassLogin: TLS on Wire.PORT with a certificate made at
 * start (its pin is Wire.pin of it), the offer with a nonce, the signed hello, SRP password login
 * for the admin phone, invite pairing with a check number for dealers, remembered device keys,
 * and state and control frames. It prints its dealer and display tickets and writes each as a QR
 * PNG. Discovery is played by Lan, beside it.
 *
 * Run: java -cp ... cn.priveren.clock.tv.TvStandIn [--address 10.213.7.1] [--password PASS]
 *      [--room NAME] [--accept] [--older] [--out DIR]
 * Console: "y" accepts the pending dealer pairings, "revoke" drops every known phone.
 */
package cn.priveren.clock.tv;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TvStandIn implements Closeable {
    volatile String address;
    final String room;
    final String pin;
    final String invite = Wire.random();
    /** The salt:verifier pair of the admin password, as PassLogin.enrollment writes it. */
    private final String stored;
    /** An older TV offers no admin protocol. */
    final boolean older;
    /** Dealer pairings are accepted without a word at the console. */
    volatile boolean acceptAll;
    private volatile boolean approved;
    /** The check number shown for the last dealer pairing. */
    volatile String shown = "";
    /** The one admin phone's key; a new password login replaces it. */
    private volatile String admin = "";
    private final Set<String> dealers = ConcurrentHashMap.newKeySet();
    private final JSONObject state = new JSONObject();
    private final SSLContext context;
    private volatile SSLServerSocket server;
    private final Set<SSLSocket> phones = ConcurrentHashMap.newKeySet();

    public TvStandIn(String address, String password, String room, boolean older) throws Exception {
        this.address = address;
        this.room = room;
        this.older = older;
        this.stored = PassLogin.enrollment(password);
        state.put("room", room).put("screens", new JSONArray()).put("payment", "").put("paused", false);
        KeyStore keys = certificate();
        pin = Wire.pin((X509Certificate) keys.getCertificate("tv"));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "tavern".toCharArray());
        context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        bind();
    }

    /** Restarts the TV on an address, maybe another: every phone's link drops, keys and state stay. */
    void restart(String address) throws Exception {
        close();
        this.address = address;
        bind();
    }

    private void bind() throws Exception {
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), Wire.PORT));
        SSLServerSocket server = this.server;
        Thread accept = new Thread(() -> listen(server), "tv-" + address);
        accept.setDaemon(true);
        accept.start();
    }

    /** A fresh EC key and self-signed certificate, made by the JDK's keytool. */
    private static KeyStore certificate() throws Exception {
        File file = File.createTempFile("tavern-tv", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "tv", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=Tavern TV", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "tavern", "-keypass", "tavern")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keys.load(in, "tavern".toCharArray());
        }
        file.delete();
        return keys;
    }

    String dealerTicket() { return Wire.VERSION + "|" + address + "|" + pin + "|dealer|" + invite; }
    String displayTicket() { return Wire.VERSION + "|" + address + "|" + pin + "|display|" + invite; }

    /** Lets the dealer pairings that are waiting now through. */
    void accept() { approved = true; }

    /** Forgets every phone, so each one's key is refused from its next frame on. */
    void revoke() {
        admin = "";
        dealers.clear();
    }

    synchronized JSONObject state() throws Exception {
        return new JSONObject(state.toString());
    }

    private void listen(SSLServerSocket server) {
        while (!server.isClosed()) {
            try {
                SSLSocket socket = (SSLSocket) server.accept();
                phones.add(socket);
                new Thread(() -> serve(socket), "tv-phone").start();
            } catch (SocketException closed) {
                return;
            } catch (Exception ignored) {
            }
        }
    }

    private void serve(SSLSocket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            Wire.modern(socket);
            socket.startHandshake();
            String nonce = Wire.random();
            JSONObject offer = new JSONObject().put("nonce", nonce);
            if (!older) offer.put("adminProtocol", Wire.ADMIN_PROTOCOL);
            Wire.write(socket, offer);
            JSONObject hello = Wire.read(socket);
            String device = hello.getString("device");
            String role = hello.getString("role");
            String invite = hello.optString("invite");
            boolean password = hello.optBoolean("password");
            if (!role.matches("admin|dealer")) {
                Wire.write(socket, Wire.error(400, "未知角色"));
                return;
            }
            if ("admin".equals(role) && !Wire.ADMIN_PROTOCOL.equals(hello.optString("adminProtocol"))) {
                Wire.write(socket, Wire.error(426, "协议版本不一致，请升级"));
                return;
            }
            // The statement is built with the same arguments, in the same order, as PhoneLink signs it.
            if (!Wire.verify(device, hello.getString("proof"), Wire.statement(pin, nonce, role,
                    device, invite, hello.optString("model"), password))) {
                Wire.write(socket, Wire.error(403, "设备签名无效"));
                return;
            }
            if (!join(socket, role, device, invite, password, nonce)) return;
            while (true) {
                JSONObject frame = Wire.read(socket);
                if (!known(role, device)) {
                    Wire.write(socket, Wire.error(401, "此手机已被电视撤销，请重新配对"));
                    return;
                }
                JSONObject refused = "control".equals(frame.optString("type"))
                        ? apply(frame.getJSONObject("body")) : null;
                Wire.write(socket, refused != null ? refused : state().put("controller_role", role));
            }
        } catch (Exception ended) {
            // The phone went away or sent what the TV does not take.
        } finally {
            phones.remove(socket);
        }
    }

    private boolean known(String role, String device) {
        return "admin".equals(role) ? device.equals(admin) : dealers.contains(device);
    }

    private boolean join(SSLSocket socket, String role, String device, String invite,
                         boolean password, String nonce) throws Exception {
        if ("admin".equals(role) && password) {
            boolean bound;
            try {
                bound = PassLogin.check(socket, stored, pin, nonce, device);
            } catch (Exception wrong) {
                bound = false;
            }
            if (!bound) {
                Wire.write(socket, Wire.error(403, "密码错误"));
                return false;
            }
            admin = device;
        } else if ("dealer".equals(role) && !invite.isEmpty()) {
            if (!invite.equals(this.invite)) {
                Wire.write(socket, Wire.error(403, "配对码已失效，请重新扫描"));
                return false;
            }
            // PhoneLink shows the check number made from these values, and so does the TV.
            shown = Wire.check(pin, role, invite, device);
            System.out.println("Dealer pairing: check number " + shown + "; type y to accept.");
            approved = false;
            do {
                Wire.write(socket, new JSONObject().put("waiting", true));
                Wire.read(socket);
                if (!acceptAll && !approved) Thread.sleep(300);
            } while (!acceptAll && !approved);
            dealers.add(device);
        } else if (!known(role, device)) {
            Wire.write(socket, Wire.error(401, "电视不认识这部手机，请重新配对"));
            return false;
        }
        Wire.write(socket, new JSONObject().put("accepted", true).put("role", role));
        return true;
    }

    /** Applies a control body; returns the error to answer with, or null. */
    private synchronized JSONObject apply(JSONObject body) throws Exception {
        switch (body.optString("op")) {
            case "addScreen":
                Wire.Ticket screen = new Wire.Ticket(body.getString("ticket"), "display");
                state.getJSONArray("screens").put(new JSONObject().put("ip", screen.host).put("pin", screen.pin));
                return null;
            case "paySet":
                state.put("payment", body.getString("code"));
                return null;
            case "pause":
            case "resume":
                state.put("paused", "pause".equals(body.optString("op")));
                return null;
            default:
                return Wire.error(400, "未知指令");
        }
    }

    /** Writes text as a QR code PNG, for a scanner to be fed with. */
    static void png(String text, File file) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        ImageIO.write(image, "png", file);
    }

    @Override
    public void close() {
        Wire.close(server);
        for (SSLSocket phone : phones) Wire.close(phone);
    }

    public static void main(String[] args) throws Exception {
        String address = "10.213.7.1", password = "tavern-admin", room = "一号桌", out = ".";
        boolean accept = false, older = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--address": address = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--room": room = args[++i]; break;
                case "--out": out = args[++i]; break;
                case "--accept": accept = true; break;
                case "--older": older = true; break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        TvStandIn tv = new TvStandIn(address, password, room, older);
        tv.acceptAll = accept;
        png(tv.dealerTicket(), new File(out, "dealer-ticket.png"));
        png(tv.displayTicket(), new File(out, "display-ticket.png"));
        System.out.println("TV " + Lan.service(tv) + " on " + address + ":" + Wire.PORT + ", room " + room);
        System.out.println("Dealer ticket:  " + tv.dealerTicket() + "  (" + out + "/dealer-ticket.png)");
        System.out.println("Display ticket: " + tv.displayTicket() + "  (" + out + "/display-ticket.png)");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("y")) tv.accept();
            if (line.trim().equals("revoke")) tv.revoke();
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
