package net.syralia.util.lang.exception;

/**
 * Stand-in for the maker's OverflowException: A collection would hold more than it may.
 */
public class OverflowException extends RuntimeException
{
    public OverflowException(String msg)
    {
        super(msg);
    }
}
