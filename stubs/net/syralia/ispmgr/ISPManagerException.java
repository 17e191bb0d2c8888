package net.syralia.ispmgr;

/**
 * Stand-in for the maker's ISP manager failure.
 */
public class ISPManagerException extends Exception
{
    public ISPManagerException(String msg)
    {
        super(msg);
    }
}
