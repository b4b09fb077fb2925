/*
 * Runs an SRP-6 password login over a socket with the Nimbus SRP library, using one fixed user
 * name and 2048-bit SHA-256 parameters. enrollment turns a password into a stored "salt:verifier"
 * hex pair. check runs the serving side from that pair and login runs the matching client side.
 * The two sides exchange salt and B, then A and M1, then M2, then a binding MAC. The MAC is keyed
 * by the SRP session key hash and covers the fingerprint, nonce and device strings, so both sides
 * must pass identical values for check to return true.
 */
package cn.priveren.clock.tv;

import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6ServerSession;
import com.nimbusds.srp6.SRP6Session;
import com.nimbusds.srp6.SRP6VerifierGenerator;

import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class PassLogin {
    private static final String USER = "tavern-admin";
    /**
     * Shared by enrollment, both sessions and parse, which uses its modulus N as the upper bound
     * for received numbers.
     */
    static final SRP6CryptoParams params = SRP6CryptoParams.getInstance(2048, "SHA-256");
    private static final SecureRandom rng = new SecureRandom();

    static String enrollment(String password) {
        // The length is counted in UTF-16 chars, and any leading or trailing whitespace fails the
        // trim comparison, so " password1" is rejected.
        if (password.length() < 8 || password.length() > 64
                || !password.equals(password.trim())) {
            throw new IllegalArgumentException("密码需为 8 至 64 位，首尾不留空格");
        }
        // Setting bit 191 fixes the salt at exactly 192 bits, so its hex form is always 48 digits
        // long.
        BigInteger salt = new BigInteger(192, rng).setBit(191);
        BigInteger verifier = new SRP6VerifierGenerator(params)
                .generateVerifier(salt, USER, password);
        return salt.toString(16) + ":" + verifier.toString(16);
    }

    static boolean matches(String stored, String password) {
        if (stored.isEmpty()) {
            return true;
        }
        // Expects the salt:verifier layout that enrollment writes. It recomputes the verifier for
        // the candidate password with the stored salt and compares the byte forms with
        // MessageDigest.isEqual.
        String[] parts = stored.split(":");
        BigInteger actual = new SRP6VerifierGenerator(params).generateVerifier(
                new BigInteger(parts[0], 16), USER, password);
        BigInteger expected = new BigInteger(parts[1], 16);
        return MessageDigest.isEqual(actual.toByteArray(), expected.toByteArray());
    }

    private static byte[] binding(SRP6Session session, String fingerprint, String nonce,
                                  String device) throws Exception {
        // The key is the session key hash, so only a side that finished the same SRP exchange can
        // produce the same 32-byte tag.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(session.getSessionKeyHash(), "HmacSHA256"));
        return mac.doFinal(("tv-admin-v1|" + fingerprint + "|" + nonce + "|" + device)
                .getBytes(StandardCharsets.UTF_8));
    }

    static BigInteger parse(JSONObject message, String field) throws Exception {
        String text = message.getString(field);
        // The 512-digit cap matches the 2048-bit modulus, because 2048 / 4 = 512. Only lowercase
        // hex passes, so "ABC" or an empty string throws before any number is built.
        if (text.length() > 512 || !text.matches("[a-f0-9]+")) {
            throw new GeneralSecurityException();
        }
        BigInteger value = new BigInteger(text, 16);
        // Zero and values at or above N are rejected, so an A of 0 fails here rather than reaching
        // the SRP session.
        if (value.signum() == 0 || value.compareTo(params.N) >= 0) {
            throw new GeneralSecurityException();
        }
        return value;
    }

    static boolean check(Socket socket, String stored, String fingerprint, String nonce,
                         String device) throws Exception {
        String[] parts = stored.split(":");
        // The session gets a 15-second timeout, which the library counts from its first step.
        SRP6ServerSession srp = new SRP6ServerSession(params, 15);
        BigInteger B = srp.step1(USER, new BigInteger(parts[0], 16), new BigInteger(parts[1], 16));
        Wire.write(socket, new JSONObject().put("salt", parts[0]).put("B", B.toString(16)));
        JSONObject proof = Wire.read(socket);
        // step2 throws when M1 does not match the verifier, so a wrong password ends check with an
        // exception rather than false.
        BigInteger M2 = srp.step2(parse(proof, "A"), parse(proof, "M1"));
        Wire.write(socket, new JSONObject().put("M2", M2.toString(16)));
        String received = Wire.read(socket).getString("bind");
        // 64 hex characters are 32 bytes, the HMAC-SHA256 length. Any other length returns false
        // before the comparison.
        return received.length() == 64 && MessageDigest.isEqual(
                binding(srp, fingerprint, nonce, device), Wire.bytes(received));
    }

    static JSONObject login(Socket socket, String password, String fingerprint, String nonce,
                            String device) throws Exception {
        JSONObject challenge = Wire.read(socket);
        // An error object sent in place of the challenge is returned unchanged, and PhoneLink
        // turns it into Refused.
        if (challenge.has("error")) {
            return challenge;
        }
        SRP6ClientSession srp = new SRP6ClientSession(15);
        srp.step1(USER, password);
        SRP6ClientCredentials proof = srp.step2(params, parse(challenge, "salt"), parse(challenge, "B"));
        Wire.write(socket, new JSONObject().put("A", proof.A.toString(16)).put("M1", proof.M1.toString(16)));
        JSONObject accepted = Wire.read(socket);
        if (accepted.has("error")) {
            return accepted;
        }
        // 密码只用于 SRP 证明；服务端返回的 M2 证明其知道同一口令验证器。
        srp.step3(parse(accepted, "M2"));
        Wire.write(socket, new JSONObject()
                .put("bind", Wire.hex(binding(srp, fingerprint, nonce, device))));
        // Returns the server's final verdict. The caller inspects it for accepted and role.
        return Wire.read(socket);
    }
}
