/*
 * A TLS client link from the phone to the TV, built from the TV's fingerprint and used in one
 * fixed role. open connects, reads an offer carrying a nonce, and sends a request signed with the
 * device key. It then finishes by SRP password login, or by waiting while the TV approves an
 * invite and showing a check number once. After open returns, message sends state or control
 * frames one request at a time and checks that each reply names the same role. close releases the
 * socket.
 */
package cn.priveren.clock.tv;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

final class PhoneLink implements Closeable {
    private final String fingerprint;
    private final String role;
    private final SSLSocket socket;

    interface Verify {
        void number(String number);
    }

    /**
     * The status field becomes the code, and optInt yields 0 when it is absent.
     */
    static final class Refused extends Exception {
        final int code;

        Refused(JSONObject error) {
            super(error.optString("error", "配对失败"));
            this.code = error.optInt("status");
        }
    }

    PhoneLink(String fingerprint, String role) throws Exception {
        this.fingerprint = fingerprint;
        this.role = role;
        this.socket = (SSLSocket) Wire.clientContext(fingerprint)
                .getSocketFactory().createSocket();
    }

    void open(String address, int port, KeyPair key, String invite, String model,
              Verify verify) throws Exception {
        open(address, port, key, invite, model, verify, "");
    }

    void open(String address, int port, KeyPair key, String invite, String model,
              Verify verify, String password) throws Exception {
        InetAddress connected = InetAddress.getByName(address);
        if (!Wire.local(connected) && !connected.isLoopbackAddress()) {
            throw new IOException();
        }
        // Connect gets 2.2 s, and every later read gets 4.3 s unless a step widens it.
        socket.connect(new InetSocketAddress(connected, port), 2_200);
        socket.setSoTimeout(4_300);
        socket.setTcpNoDelay(true);
        Wire.modern(socket);
        socket.startHandshake();
        JSONObject offer = Wire.read(socket);
        // Admin links need the offer to announce the admin protocol. Older TVs are refused with
        // status 426 before anything is sent.
        if ("admin".equals(role) && !Wire.ADMIN_PROTOCOL.equals(
                offer.optString("adminProtocol"))) {
            throw new Refused(Wire.error(426, "请先把这台电视升级到 V2.6.0"));
        }
        String nonce = offer.getString("nonce");
        // The nonce must be exactly 48 lowercase hex characters, because it goes into the signed
        // statement and the SRP binding.
        if (!nonce.matches("[0-9a-f]{48}")) {
            throw new IOException();
        }
        String publicKey = Wire.hex(key.getPublic().getEncoded());
        // An empty password selects the invite and approval path, and the flag is covered by the
        // signature.
        boolean passwordLogin = !password.isEmpty();
        String proof = Wire.sign(key.getPrivate(), Wire.statement(fingerprint, nonce, role,
                publicKey, invite, model, passwordLogin));
        Wire.write(socket, new JSONObject().put("device", publicKey).put("invite", invite)
                .put("role", role)
                .put("adminProtocol", "admin".equals(role)
                        ? Wire.ADMIN_PROTOCOL : "")
                .put("password", passwordLogin)
                .put("proof", proof)
                .put("model", model));
        if (passwordLogin) {
            // Reads get 12 s each during the SRP round trips. The 4.3 s timeout is restored only
            // when login succeeds.
            socket.setSoTimeout(12_000);
            JSONObject answer = PassLogin.login(socket, password, fingerprint, nonce, publicKey);
            if (answer.has("error")) {
                throw new Refused(answer);
            }
            // A reply without an error must also be accepted and echo this link's role, otherwise
            // the link is treated as broken.
            if (!answer.optBoolean("accepted") || !role.equals(answer.optString("role"))) {
                throw new IOException();
            }
            socket.setSoTimeout(4_300);
            return;
        }
        // Each reply is an error, which ends with Refused, an acceptance for this role, which ends
        // with success, or waiting, which is answered with "wait" before the next read.
        boolean announced = false;
        while (true) {
            JSONObject answer = Wire.read(socket);
            if (answer.has("error")) {
                throw new Refused(answer);
            }
            if (answer.optBoolean("accepted") && role.equals(answer.optString("role"))) {
                return;
            }
            // Waiting is allowed only when an invite was sent, so an empty invite with a waiting
            // reply fails.
            if (!answer.optBoolean("waiting") || invite.isEmpty()) {
                throw new IOException();
            }
            // However many waiting replies arrive, the check number is passed to verify only once.
            if (!announced) {
                announced = true;
                verify.number(Wire.check(fingerprint, role, invite, publicKey));
            }
            Wire.write(socket, new JSONObject().put("type", "wait"));
        }
    }

    JSONObject message(JSONObject body) throws Exception {
        JSONObject frame = new JSONObject()
                .put("type", body == null ? "state" : "control");
        if (body != null) {
            frame.put("body", body);
        }
        Wire.write(socket, frame);
        JSONObject answer = Wire.read(socket);
        // Only status 401 throws here. Other error replies are returned for the caller to read.
        if (answer.optInt("status") == 401) {
            throw new Refused(answer);
        }
        // Successful replies must carry a controller_role equal to this link's role, so a reply
        // meant for another role is rejected.
        if (!answer.has("error") && !role.equals(answer.optString("controller_role"))) {
            throw new IOException();
        }
        return answer;
    }

    @Override
    public void close() {
        Wire.close(socket);
    }
}
