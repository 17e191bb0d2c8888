package net.syralia.dp.apicomp.log;

/**
 * Part of the server stand-in: a log level that tags a session log entry with its source.
 */
abstract class LogLevel
{
    private final String level;

    private final Object source;

    LogLevel(String level, Object source)
    {
        this.level = level;
        this.source = source;
    }

    public String toString()
    {
        return level + " " + source.getClass().getSimpleName();
    }
}
