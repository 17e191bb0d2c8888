package net.syralia.dp.ddi;

/**
 * Stand-in for the display of a connected device.
 */
public interface DeviceDI
{
    void displayMessage(String text) throws Exception;

    DDIMenu createMenu();
}
