package net.syralia.devconfig.fs;

/**
 * The image could not be read as a KFileSystem.
 */
public class KFileSystemImageException extends Exception
{
    public KFileSystemImageException(String msg)
    {
        super(msg);
    }
}
