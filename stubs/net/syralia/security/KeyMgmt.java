package net.syralia.security;

/**
 * Plain stand-in for the maker's key-management module. The real module opens the 272-byte
 * encrypted master key with a key that only it holds; this one derives the master key from the
 * blob as its SHA-256 digest (32 bytes), so each blob still gives its own key.
 */
public class KeyMgmt
{
    private KeyMgmt() {}

    public static byte[] decryptMasterKey(byte[] encrypted)
    {
        return Random.sha256(encrypted);
    }
}
