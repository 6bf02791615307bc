/*
 * Encrypts and decrypts strings with DES in ECB mode and PKCS5 padding, carrying the ciphertext as
 * uppercase hex. The constructor builds the key and the Cipher once. encrypt turns the text into
 * bytes, runs process in encrypt mode and hex-encodes the result. decrypt reverses this through
 * fromHex, process and UTF-8 decoding.
 */
package com.bellemex.internal.encryption;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryption
{
	private static final String HEX = "0123456789ABCDEF";
	private static final String CIPHER_ENCRYPTION_SCHEME = "DES/ECB/PKCS5Padding";
	private static final String KEY_ENCRYPTION_SCHEME = "DES";

	private SecretKey mySecretKey;
	private Cipher myCipher;

	public DesEncryption(String keyString)
	{
		try
		{
			// DESKeySpec takes the first 8 bytes of the key's UTF-8 form, so a key shorter than 8
			// bytes raises InvalidKeyException, which is rethrown as IllegalArgumentException.
			DESKeySpec keySpec = new DESKeySpec(keyString.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ENCRYPTION_SCHEME);
			mySecretKey = keyFactory.generateSecret(keySpec);
			myCipher = Cipher.getInstance(CIPHER_ENCRYPTION_SCHEME);
		}
		catch (InvalidKeyException e) {
			throw new IllegalArgumentException("Invalid key supplied", e);
		}
		catch  (UnsupportedEncodingException | InvalidKeySpecException | NoSuchPaddingException | NoSuchAlgorithmException e)
		{
			// ignore
		}
	}

	protected static byte[] fromHex(String s)
	{
		// Each pair of characters becomes one byte, so an odd trailing character is not read. For
		// example, "7FFF" gives {127, -1}, because the cast wraps 255 to -1.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int high = Integer.valueOf(s.substring(i * 2, i * 2 + 2), 16);
			bytes[i] = (byte) high;
		}
		return bytes;
	}

	private byte[] process(int mode, byte[] data)
	{
		byte[] processedData = null;
		try
		{
			// Re-initializing before each doFinal lets one Cipher serve both directions. Since
			// both steps act on the shared myCipher, calls on one instance need to run one at a
			// time.
			myCipher.init(mode, mySecretKey);
			processedData = myCipher.doFinal(data);
		}
		catch (BadPaddingException | IllegalBlockSizeException e) {
			throw new IllegalArgumentException("Unable to process data", e);
		}
		catch (Exception e)
		{
			// ignore
		}

		return processedData;
	}

	protected static String toHex(byte[] data)
	{
		if (data == null)
		{
			return "";
		}

		StringBuffer r = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			byte b = data[i];
			// The mask after the shift drops sign extension: byte -1 gives (b >> 4) & 0xf = 15,
			// and so "FF".
			r.append(HEX.charAt((b >> 4) & 0xf));
			r.append(HEX.charAt(b & 0xf));
		}

		return r.toString();
	}

	public String decrypt(String data)
	{
		String result = null;
		byte[] processed = process(Cipher.DECRYPT_MODE, fromHex(data));
		try
		{
			result = new String(processed, "UTF-8");
		}
		catch (UnsupportedEncodingException usee) {
			// cannot occur
		}

		return result;
	}

	public String encrypt(String data)
	{
		return toHex(process(Cipher.ENCRYPT_MODE, data.getBytes()));
	}
}
