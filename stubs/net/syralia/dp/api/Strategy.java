package net.syralia.dp.api;

/**
 * Stand-in for the server's connection strategy, run for each device connection.
 */
public interface Strategy
{
    void execute(Context c);
}
