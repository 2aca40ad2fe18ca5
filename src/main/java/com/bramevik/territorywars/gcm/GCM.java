package com.bramevik.territorywars.gcm;

/**
 * Holds the sender ID passed to the GCM base service when it is constructed.
 */
public class GCM {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM project number
}
