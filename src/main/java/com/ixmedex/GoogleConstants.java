/*
 * Holds a billing key constant and SXR, which XORs each char with key; applying it twice with the
 * same key restores the input.
 */
package com.ixmedex;

public class GoogleConstants
{
    public static final String googleBillingTestKey =
            "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    static String SXR(String input, int key) {
        char[] chars = input.toCharArray();
        for (int i = 0; i != chars.length; ++i) {
            chars[i] ^= key;
        }
        return String.valueOf(chars);
    }
}
