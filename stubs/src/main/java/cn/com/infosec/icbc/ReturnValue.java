// Stand-in for the ICBC (Infosec) SDK class cn.com.infosec.icbc.ReturnValue, written from its callers in this tree.
package cn.com.infosec.icbc;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Base64 and SHA1withRSA signing for the ICBC B2C messages. The merchant key file is a PKCS#8 RSA
 * private key (DER or PEM), encrypted with the key password or plain; the certificates are X.509
 * (DER or PEM).
 */
public class ReturnValue {

	public static byte[] base64enc(byte[] src) {
		return Base64.getEncoder().encode(src);
	}

	/** Decoded bytes, or null when the text is not Base64 (line breaks are allowed). */
	public static byte[] base64dec(byte[] src) {
		try {
			return Base64.getDecoder().decode(new String(src, StandardCharsets.US_ASCII).replaceAll("[\\r\\n]", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Signs the first length bytes of src with the private key in key, opened with pass. Returns
	 * the raw signature, or null when the key cannot be read or opened.
	 */
	public static byte[] sign(byte[] src, int length, byte[] key, char[] pass) {
		try {
			PrivateKey privateKey = readPrivateKey(key, pass);
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(privateKey);
			signer.update(src, 0, length);
			return signer.sign();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks the raw signature of the first length bytes of src with the certificate's public key.
	 * Returns 0 when it matches, 1 when it does not, -1 when the certificate or signature cannot be
	 * read.
	 */
	public static int verifySign(byte[] src, int length, byte[] cert, byte[] sign) {
		try {
			Certificate certificate = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cert));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(certificate.getPublicKey());
			verifier.update(src, 0, length);
			return verifier.verify(sign) ? 0 : 1;
		} catch (Exception e) {
			return -1;
		}
	}

	private static PrivateKey readPrivateKey(byte[] key, char[] pass) throws Exception {
		byte[] der = key;
		String text = new String(key, StandardCharsets.US_ASCII);
		if (text.contains("-----BEGIN")) {
			String body = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			der = Base64.getDecoder().decode(body);
		}
		PKCS8EncodedKeySpec spec;
		try {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
			// For PBES2 keys the full scheme name (e.g. PBEWithHmacSHA256AndAES_256) is in the parameters.
			String algorithm = info.getAlgName();
			if (("PBES2".equals(algorithm) || "1.2.840.113549.1.5.13".equals(algorithm)) && info.getAlgParameters() != null) {
				algorithm = info.getAlgParameters().toString();
			}
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(pass)), info.getAlgParameters());
			spec = info.getKeySpec(cipher);
		} catch (java.io.IOException notEncrypted) {
			spec = new PKCS8EncodedKeySpec(der);
		}
		return KeyFactory.getInstance("RSA").generatePrivate(spec);
	}
}
