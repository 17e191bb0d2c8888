package net.syralia.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Stand-in for the maker's shared random generator: a JDK SecureRandom seeded from a key seed.
 * nextBytes refuses until the generator has been seeded.
 */
public class Random
{
    private static SecureRandom sr;

    private Random() {}

    /**
     * Condenses the device's randomness into a key seed.
     */
    public static byte[] genKseed(byte[] randomness)
    {
        return sha256(randomness);
    }

    /**
     * Seeds the shared generator with the key seed and, if given, extra seed material.
     */
    public static synchronized void seedSr(byte[] kseed, byte[] extra)
    {
        try
        {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        sr.setSeed(kseed);
        if (extra != null)
            sr.setSeed(extra);
    }

    public static synchronized void nextBytes(byte[] out)
    {
        if (sr == null)
            throw new IllegalStateException("The random generator has not been seeded.");
        sr.nextBytes(out);
    }

    static byte[] sha256(byte[] data)
    {
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
