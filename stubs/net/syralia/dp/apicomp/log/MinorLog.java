package net.syralia.dp.apicomp.log;

/**
 * Stand-in for the server's "minor" log level.
 */
public class MinorLog extends LogLevel
{
    public MinorLog(Object source)
    {
        super("minor", source);
    }
}
