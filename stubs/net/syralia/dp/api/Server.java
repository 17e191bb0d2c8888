package net.syralia.dp.api;

/**
 * Stand-in for one application server: it hands every new device connection to its strategy.
 */
public interface Server
{
    void setNewConnectionStrategy(Strategy s);
}
