/*
 * Stand-in for the maker's library com.torrotix.commons (not served anywhere).
 * The maker's encryption scheme is unknown: this stand-in takes the configured
 * text as the plain password and decrypts nothing.
 */
package com.torrotix.commons.util.crypto;

/**
 * Decrypts configured secrets.
 */
public final class CryptStringUtil {

    private CryptStringUtil() {
    }

    /**
     * @param text the configured password, taken as plain text by this stand-in
     * @return the same text
     */
    public static String decrypt(String text) {
        return text;
    }
}
