package com.brinofen.encrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the platform's DES helper: decrypts a hex string (DES/ECB/PKCS5Padding) under the
 * key in the system property ics.des.key.
 */
public class DES {
	public String decrypt(String hex) throws Exception {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		DESKeySpec key = new DESKeySpec(System.getProperty("ics.des.key", "").getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(key));
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}
}
