package net.syralia.dp.ddi;

/**
 * Stand-in for the server's device display connector of a session.
 */
public interface DDI
{
    DeviceDI getDeviceDI();
}
