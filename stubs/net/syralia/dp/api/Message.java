package net.syralia.dp.api;

/**
 * Stand-in for the server's message from a device, tied to its session.
 */
public interface Message
{
    Session getSession();
}
