package net.syralia.dp.apicomp.log;

/**
 * Stand-in for the server's "stat" log level.
 */
public class StatLog extends LogLevel
{
    public StatLog(Object source)
    {
        super("stat", source);
    }
}
