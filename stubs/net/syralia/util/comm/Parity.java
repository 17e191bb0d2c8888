package net.syralia.util.comm;

/**
 * Stand-in for the maker's serial parity setting.
 */
public enum Parity
{
    NONE, EVEN, ODD, MARK, SPACE
}
