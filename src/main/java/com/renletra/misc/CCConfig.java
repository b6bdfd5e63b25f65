package com.renletra.misc;

/**
 * Switches of the web kit. LOG turns CCLog output on or off.
 */
public class CCConfig {
    public static boolean LOG = true;
}
