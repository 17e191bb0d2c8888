package net.syralia.util.comm;

/**
 * Stand-in for the maker's serial flow control setting.
 */
public enum FlowControl
{
    NONE, SOFTWARE, HARDWARE
}
