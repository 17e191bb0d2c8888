package net.syralia.dp.apicomp.log;

/**
 * Stand-in for the server's "major" log level.
 */
public class MajorExLog extends LogLevel
{
    public MajorExLog(Object source)
    {
        super("major", source);
    }
}
