package net.syralia.dp.api;

/**
 * Stand-in for the server's configuration message: the status of a read or write.
 */
public interface CFGMessage
{
    int getStatus();
}
