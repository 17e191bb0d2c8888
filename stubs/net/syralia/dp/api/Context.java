package net.syralia.dp.api;

/**
 * Stand-in for the context the server hands to a strategy.
 */
public interface Context
{
    Session getSession();
}
