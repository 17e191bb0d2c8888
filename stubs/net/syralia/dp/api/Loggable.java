package net.syralia.dp.api;

/**
 * Stand-in for the server's structured log entry; its text is its toString().
 */
public interface Loggable
{
}
