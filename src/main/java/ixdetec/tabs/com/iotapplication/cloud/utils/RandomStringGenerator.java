/*
 * Builds fixed-length strings from a 62-symbol alphabet of letters and digits, drawing each
 * character independently from one SecureRandom.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import java.security.SecureRandom;

/**
 * Random strings of letters and digits, of a fixed length.
 */
public class RandomStringGenerator {

    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private final int length;

    public RandomStringGenerator(int length) {
        this.length = length;
    }

    public String generate() {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) yields 0 to 61, so every index falls inside SYMBOLS; a length of 0
            // returns an empty string.
            builder.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
        }
        return builder.toString();
    }
}
