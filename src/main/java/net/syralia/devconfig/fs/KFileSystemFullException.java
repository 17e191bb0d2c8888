package net.syralia.devconfig.fs;

/**
 * A file would make the KFileSystem exceed its maximum image size.
 */
public class KFileSystemFullException extends RuntimeException
{
    public KFileSystemFullException(String msg)
    {
        super(msg);
    }
}
