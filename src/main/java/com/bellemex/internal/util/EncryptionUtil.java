package com.bellemex.internal.util;

import com.bellemex.internal.encryption.DesEncryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class provides hashing and decryption helpers.
 */
public final class EncryptionUtil {
    private EncryptionUtil() {
    }

    public static String convertToMd5(String bannerJsonData) {
        StringBuilder md5String = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            if (null != bannerJsonData) {
                byte[] dataBytes = bannerJsonData.getBytes();
                digester.update(dataBytes, 0, dataBytes.length);
                byte[] md5 = digester.digest();
                md5String = new StringBuilder();
                int b;
                for (int i = 0; i < md5.length; ++i) {
                    b = 0xFF & md5[i];
                    if (b <= 0xF) {
                        md5String.append("0");
                    }
                    md5String.append(Integer.toHexString(b));
                }
                if (md5String.length() > 0) {
                    return md5String.toString().toUpperCase();
                }
            }
            return null;
        } catch (NoSuchAlgorithmException e) {
            // no need to handle as we are explicity using MD5
        }
        return null;
    }

    public static String convertToSha1(String in) {
        byte[] result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = in.getBytes("UTF-8");
            messageDigest.update(bytes, 0, bytes.length);
            result = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // no need to handle as we are explicity using SHA-1
        } catch (UnsupportedEncodingException e1) {
            // no need to handle as we are explicity using UTF-8
        }
        return null;
    }

    /**
     * This method decrypts the cipher text using DES algorithm with the key provided.
     *
     * @param cipherBytes : encrypted text which will be decrypted with this cipher
     * @param key         : key used to decrypt
     * @return byte array of convertedByte.
     */
    public static byte[] decryptDESString(String cipherBytes, String key) {
        DesEncryption desEncryption = new DesEncryption(key);
        String convertedByte = desEncryption.decrypt(cipherBytes);
        byte[] testBytes = null;
        if (!StringUtils.isBlank(convertedByte)) {
            testBytes = IOUtils.getBytesFromHexString(convertedByte);
        }
        return testBytes;
    }
}
