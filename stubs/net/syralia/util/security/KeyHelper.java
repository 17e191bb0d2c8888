package net.syralia.util.security;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's key derivation: the device's stratified key is the HMAC-SHA256 of its
 * device ID under the master key (32 bytes).
 */
public class KeyHelper
{
    private KeyHelper() {}

    public static byte[] getStratifiedKey(byte[] masterKey, byte[] deviceId)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(masterKey, "HmacSHA256"));
            return mac.doFinal(deviceId);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
