package net.syralia.devconfig.fs;

/**
 * A file name is longer than a KFileSystem can store.
 */
public class KFileNameTooLongException extends RuntimeException
{
    public KFileNameTooLongException(String msg)
    {
        super(msg);
    }
}
