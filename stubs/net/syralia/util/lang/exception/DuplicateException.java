package net.syralia.util.lang.exception;

/**
 * Stand-in for the maker's DuplicateException: An item with the same name is already held.
 */
public class DuplicateException extends RuntimeException
{
    public DuplicateException(String msg)
    {
        super(msg);
    }
}
