package net.syralia.dp.edpapi;

/**
 * Stand-in for the server's listener to configuration messages.
 */
public interface ConfigMessageListener
{
    void messageReceived(CFGSessionMessage msg);
}
