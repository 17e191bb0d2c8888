package net.syralia.dp.api;

/**
 * Stand-in for the server's session of one connected device.
 */
public interface Session
{
    Object getProperty(String key);

    void setProperty(String key, Object value);

    String getDeviceIdentifier();

    String getID();

    /**
     * @param name "connector_cfg" (a CFG) or "connector_ddi" (a DDI)
     */
    Object getConnector(String name);

    void log(String msg, Object level);

    void log(Loggable msg, Object level);

    /**
     * Ends the session.
     */
    void done();
}
