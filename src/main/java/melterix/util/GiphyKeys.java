/*
 * Picks one GIF server API key at random from a comma-separated system property, on every call.
 */
package melterix.util;

import java.util.Random;

/**
 * The GIF server's API keys. The app ships none: they come from the system property
 * "giphy.keys", a comma-separated list, and each request takes one at random.
 */
public class GiphyKeys {
    private static final Random random = new Random();

    /** One of the configured keys, or "" when none is set. */
    public static String randomApiKey() {
        // Outer spaces and spaces around commas are dropped, so "a, b" gives a and b.
        String[] keys = System.getProperty("giphy.keys", "").trim().split("\\s*,\\s*");
        return keys[random.nextInt(keys.length)];
    }
}
