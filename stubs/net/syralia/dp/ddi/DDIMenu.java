package net.syralia.dp.ddi;

/**
 * Stand-in for a menu on a device's display.
 */
public interface DDIMenu
{
}
