/*
 * Obscures strings exchanged with the server and builds small formatted request values. scramble
 * pads the input with hex characters cut from an MD5 of the current time, Base64-encodes it and
 * reverses the result. It then pads again with the two lengths swapped and turns '=' into '@'.
 * unscramble undoes these steps when given the same two lengths. Those lengths are per-instance
 * salts chosen once in the constructor, and saltKey returns them as a two-digit string.
 */
package com.ralnovio.battleshipsworld.server;

import android.util.Base64;

import com.ralnovio.battleshipsworld.utils.DateHandler;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Scrambler {

    private int firstSalt = 0;
    private int secondSalt = 0;

    private static final String twoIntFormat = "%d%d";
    private static final String stringPairFormat = "%s_%s";

    private static final String stringPairIntFormat = "%s_%s_%d";

    private static final String quadIntFormat = "%d_%d_%d_%d";

    private static final String md5Algorithm = "MD5";

    private static final char paddingChar = '=';

    private static final char altPaddingChar = '@';

    private static final String utf8Name = "UTF-8";

    public Scrambler() {
        Random rand = new Random();
        // nextInt(9) yields 0..8, so each salt is 1..9; this keeps both within the 32 characters
        // randomPadding can supply and makes saltKey exactly two digits.
        this.firstSalt = 1 + rand.nextInt(9);
        this.secondSalt = 1 + rand.nextInt(9);
    }

    // Padding taken from the MD5 hex digest of the current date/time (at most 32 characters)
    private String randomPadding(int vLen) {
        // An MD5 hex digest is 32 characters long, so a longer pad cannot be cut from one digest.
        if(vLen > 32)
        {
            return null;
        }
        return md5(DateHandler.nowUtcDateTime()).substring(0, vLen);
    }

    public static String md5(String s) {
        String digest = null;

        try
        {
            // Create MD5 Hash
            MessageDigest messageDigest = MessageDigest.getInstance(md5Algorithm);

            byte[] messageDigestBytes = messageDigest.digest(s.getBytes());

            StringBuffer broj = new StringBuffer();

            for(int j = 0 ; j<messageDigestBytes.length; j++)
                broj.append(Integer.toHexString(0x0100 +(messageDigestBytes[j] &0x00FF)).substring(1,3));

            digest = broj.toString();
        }
        catch(NoSuchAlgorithmException noEx)
        {
            // Do nothing
        }
        // Stays null if the MD5 algorithm is unavailable.
        return digest;
    }

    private String wrapWithPadding(String d, int vl, int cl)
    {
        return randomPadding(vl) + d + randomPadding(cl);
    }


    private String reverse2(String s) {
        return (new StringBuilder(s)).reverse().toString();
    }

    // Removes vl leading and cl trailing characters
    private String stripPadding(String s, int vl, int cl) {
        int sl = s.length();
        // The end index reduces to sl - cl; for example, length 20 with vl 3 and cl 5 gives
        // substring(3, 15).
        return s.substring(vl, sl - cl - vl + vl);
    }

    private String base64Encode(String s) {
        try {
            byte[] sb = s.getBytes(utf8Name);
            // URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP adds no line breaks; '='
            // padding is kept and is later turned into '@' by scramble.
            return Base64.encodeToString(sb, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private String base64Decode(String s) {
        byte[] sDecode = Base64.decode(s, Base64.DEFAULT);
        String result = null;
        try {
            result = new String(sDecode, utf8Name);
        } catch (UnsupportedEncodingException e) {
             //Do nothing
        }
        return result;
    }

    public String saltKey() {
         String sk = String.format(twoIntFormat, firstSalt, secondSalt);
         return sk;
    }

    public String formatQuad(int first, int second, int third, int fourth)
    {
        return String.format(quadIntFormat, first, second, third, fourth);
    }

    // Inverse of scramble(): strips outer padding, reverses, decodes and strips inner padding
    public String unscramble(String s, int vl, int cl) {
        // The outer pad was added with the salts swapped, so cl characters come off the front and
        // vl off the back. Hex padding and the URL-safe alphabet contain no '@', so turning '@'
        // back into '=' restores only the Base64 padding.
        String d = stripPadding(s.replace(altPaddingChar, paddingChar), cl, vl);
        String r = reverse2(d);
        String dec =  base64Decode(r);
        return stripPadding(dec, vl, cl);
    }

    public String formatPair(String s1, String s2)
    {
        return String.format(stringPairFormat, s1, s2);
    }

    public String formatPairWithInt(String s1, String s2, int third)
    {
        return String.format(stringPairIntFormat, s1, s2, third);
    }

    // Pads, Base64-encodes, reverses, pads again and replaces '=' with '@'
    public String scramble(String s) {
        // Example with salts 3 and 7: the input gets 3 hex characters in front and 7 behind; after
        // encoding and reversing, 7 go in front and 3 behind, and unscramble(x, 3, 7) strips them
        // in reverse.
        String wrap = wrapWithPadding(s, firstSalt, secondSalt);
        String encoded = base64Encode(wrap);
        String r = reverse2(encoded);
        String wrap2 = wrapWithPadding(r, secondSalt, firstSalt);
        String result = wrap2.replace(paddingChar, altPaddingChar);
        return result;
    }
}
