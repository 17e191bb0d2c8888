package net.syralia.dp.api;

import net.syralia.dp.edpapi.ConfigMessageListener;

/**
 * Stand-in for the server's configuration connector of a session. Reads and writes of the
 * device's configuration image answer later, as CFG messages to the listeners.
 */
public interface CFG
{
    void addListener(ConfigMessageListener l);

    /**
     * @return the status of the last answer: 0 complete; 11, 13 and 14 aborted
     */
    int getStatus();

    void writeFileSystem(byte[] image);

    void readFileSystem();

    /**
     * @return the image read from the device, or null if it holds none
     */
    byte[] getImage();
}
