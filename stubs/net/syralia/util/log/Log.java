package net.syralia.util.log;

/**
 * Stand-in for the maker's server log: prints each entry with its level, code and source.
 */
public class Log
{
    private Log() {}

    public static void log(Object source, String message, int level, int code)
    {
        System.out.println("[log " + level + "/" + code + "] "
            + source.getClass().getSimpleName() + ": " + message);
    }
}
