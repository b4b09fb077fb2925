/*
 * Shared helpers for pairing with a TV and exchanging messages with it. They cover lowercase hex
 * encoding, SHA-256 certificate pins, checks for local IPv4 addresses, parsing of pipe-separated
 * pairing tickets, six-digit confirmation codes, ECDSA signing and verification of pipe-joined
 * statements, length-prefixed JSON frames, and a TLS context that accepts only a pinned server
 * certificate.
 */
package cn.priveren.clock.tv;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

final class Wire {
	static final String VERSION = "TAVERN3";
	static final String SERVICE = "_tavclock._tcp.";
	static final int PORT = 17689;
	private static final SecureRandom random = new SecureRandom();

	static String service(String pin) { return "Tavern-" + pin.substring(0, 16); }
	/**
	 * Each byte becomes two lowercase digits; the sign-extended byte is masked, so 0xA5 gives
	 * "a5".
	 */
	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(Character.forDigit((b >>> 4) & 15, 16));
			s.append(Character.forDigit(b & 15, 16));
		}
		return s.toString();
	}
	static byte[] bytes(String hex) {
		// Rejects uppercase, odd lengths and the empty string, because the pattern needs at least
		// one character.
		if (hex.length() % 2 != 0 || !hex.matches("[a-f0-9]+")) throw new IllegalArgumentException();
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
	/**
	 * 24 random bytes give 48 hex characters, the length Ticket requires for an invite.
	 */
	static String random() { byte[] b = new byte[24]; random.nextBytes(b); return hex(b); }
	static byte[] digest(byte[] value) throws GeneralSecurityException { return MessageDigest.getInstance("SHA-256").digest(value); }
	static String pin(X509Certificate cert) throws GeneralSecurityException { return hex(digest(cert.getEncoded())); }

	// IPv4 only: site-local, link-local or carrier-grade NAT (100.64.0.0/10).
	static boolean local(InetAddress address) {
		byte[] b = address.getAddress();
		return b.length == 4 && (address.isSiteLocalAddress() || address.isLinkLocalAddress()
			|| (b[0] == 100 && (b[1] & 192) == 64));
	}
	static boolean privateIP(String value) {
		if (value == null || !value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
		try {
			InetAddress address = InetAddress.getByName(value);
			// The round-trip comparison rejects non-canonical spellings such as leading zeros, and
			// a parse failure yields false.
			return value.equals(address.getHostAddress()) && local(address);
		} catch (Exception ignored) { return false; }
	}
	static String roleName(String role) { return role.equals("dealer") ? "荷官" : "管理员"; }

	static final class Ticket {
		final String host;
		final String pin;
		final String role;
		final String invite;

		Ticket(String value, String requiredRole) {
			// The -1 limit keeps trailing empty fields, so "…|display|" splits into five parts and
			// then fails the invite pattern.
			String[] p = value.split("\\|", -1);
			if (p.length != 5 || !VERSION.equals(p[0]) || !privateIP(p[1])
				|| !p[2].matches("[a-f0-9]{64}") || !p[3].matches("dealer|display")
				|| !p[4].matches("[a-f0-9]{48}"))
				throw new IllegalArgumentException("请扫描电视应用内的配对码");
			// Runs only after the format checks, so the role message is shown only for a
			// well-formed ticket with the wrong role.
			if (!p[3].equals(requiredRole))
				throw new IllegalArgumentException("display".equals(requiredRole)
					? "请在目标电视上选择「加入多屏同步」"
					: "请扫描荷官配对码，添加副屏请到「多屏」");
			this.host = p[1];
			this.pin = p[2];
			this.role = p[3];
			this.invite = p[4];
		}
	}
	// Six-digit code derived from the first 48 bits of the digest.
	static String check(String pin, String role, String invite, String key) throws GeneralSecurityException {
		byte[] d = digest(("verify|" + pin + "|" + role + "|" + invite + "|" + key).getBytes(StandardCharsets.UTF_8));
		long n = 0;
		// Packs the first six digest bytes big-endian into n (0 to 2^48−1); if n were 1234, the
		// result would be "001234".
		for (int i = 0; i < 6; i++) n = (n << 8) | (d[i] & 255);
		return String.format(Locale.US, "%06d", n % 1000000L);
	}

	static final String ADMIN_PROTOCOL = "TAVERN-ADMIN-PASSWORD-2";
	static byte[] statement(String pin, String nonce, String role, String key, String invite, String model, boolean password) {
		// Admin statements carry a prefix that distinguishes password logins from remembered ones,
		// so a signature over one form does not verify for the other.
		String prefix = "admin".equals(role) ? ADMIN_PROTOCOL + (password ? "|password" : "|remembered") : VERSION;
		return (prefix + "|" + pin + "|" + nonce + "|" + role + "|" + key + "|" + invite + "|" + model).getBytes(StandardCharsets.UTF_8);
	}
	static String sign(PrivateKey key, byte[] message) throws GeneralSecurityException {
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(key);
		signer.update(message);
		return hex(signer.sign());
	}
	static boolean verify(String key, String signature, byte[] message) throws GeneralSecurityException {
		// Size caps apply before any parsing; a non-hex key or signature throws
		// IllegalArgumentException from bytes().
		if (key.length() > 220 || signature.length() > 160) return false;
		PublicKey p = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(bytes(key)));
		// Accepts only EC keys over a 256-bit field.
		if (!(p instanceof ECPublicKey) || ((ECPublicKey)p).getParams().getCurve().getField().getFieldSize() != 256) return false;
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initVerify(p);
		signer.update(message);
		return signer.verify(bytes(signature));
	}
	static JSONObject read(Socket s) throws IOException, JSONException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		int n = in.readInt();
		// Reads a four-byte big-endian length; the smallest JSON object, "{}", is 2 bytes, so any
		// frame written by write() passes this lower bound.
		if (n < 2 || n > 65536) throw new IOException("Frame size");
		byte[] b = new byte[n]; in.readFully(b);
		return new JSONObject(new String(b, StandardCharsets.UTF_8));
	}
	static void write(Socket s, JSONObject value) throws IOException {
		byte[] b = value.toString().getBytes(StandardCharsets.UTF_8);
		if (b.length > 65536) throw new IOException("Frame size");
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(b.length); out.write(b); out.flush();
	}
	static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("status", code).put("error", message);
	}

	// Trusts only the server certificate whose SHA-256 matches the pin.
	static SSLContext clientContext(String pin) throws Exception {
		byte[] expected = bytes(pin);
		// The pin must be 64 hex characters, which decode to 32 bytes, the SHA-256 length.
		if (expected.length != 32) throw new GeneralSecurityException();
		X509TrustManager trust = new X509TrustManager() {
			// This context acts only as a client, so any request to trust a client certificate
			// fails.
			public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException { throw new CertificateException(); }
			public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
				try {
					// Only the leaf certificate is compared, using MessageDigest.isEqual; the
					// chain and the issuer are not examined.
					if (c != null && c.length > 0 && MessageDigest.isEqual(expected, digest(c[0].getEncoded())))
						return;
				} catch (GeneralSecurityException e) { throw new CertificateException(e); }
				throw new CertificateException("Unrecognized TV");
			}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { trust }, random);
		return context;
	}

	static void modern(SSLSocket s) {
		ArrayList<String> protocols = new ArrayList<>();
		// Keeps only TLSv1.2 and TLSv1.3, and only where the socket supports them.
		for (String p : s.getSupportedProtocols()) if ("TLSv1.2".equals(p) || "TLSv1.3".equals(p)) protocols.add(p);
		s.setEnabledProtocols(protocols.toArray(new String[0]));
	}
	/**
	 * Accepts null and ignores IOException from close.
	 */
	static void close(Closeable value) { try { if (value != null) value.close(); } catch (IOException ignored) { } }
}
