/*
 * Returns keySize fresh bytes from one SecureRandom kept for the life of the instance.
 */
package com.microsoft.xbox.smartglass.internal;

import java.security.SecureRandom;

public class Random
{
    private SecureRandom _rand = new SecureRandom();

    byte[] generateBytes(int keySize) {
        byte[] key = new byte[keySize];
        _rand.nextBytes(key);
        return key;
    }
}
