package net.syralia.dp.apicomp.log;

/**
 * Stand-in for the server's "debug" log level.
 */
public class DebugApp extends LogLevel
{
    public DebugApp(Object source)
    {
        super("debug", source);
    }
}
