package net.syralia.dp.api;

/**
 * Stand-in for the appliance server's application type: an extension that serves devices.
 */
public interface Application
{
}
