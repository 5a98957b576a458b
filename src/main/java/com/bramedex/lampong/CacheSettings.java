/*
 * Reports caching as enabled; isEnabled returns true unconditionally.
 */
package com.bramedex.lampong;

public class CacheSettings {

    public static boolean isEnabled() {
        return true;
    }
}
