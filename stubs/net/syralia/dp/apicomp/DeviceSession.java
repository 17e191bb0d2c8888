package net.syralia.dp.apicomp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.syralia.dp.api.Loggable;
import net.syralia.dp.api.Session;

/**
 * Part of the server stand-in: the session of one connected device. It holds the session's
 * properties, hands out the device as its "connector_cfg" and "connector_ddi", and prints its log.
 */
public class DeviceSession implements Session
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private final String id = "session-" + lastId.incrementAndGet();

    private final Map properties = Collections.synchronizedMap(new HashMap());

    private final Device device;

    private final CountDownLatch ended = new CountDownLatch(1);

    DeviceSession(Device device)
    {
        this.device = device;
        device.attach(this);
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    public void setProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    public String getDeviceIdentifier()
    {
        return device.getIdentifier();
    }

    public String getID()
    {
        return id;
    }

    public Object getConnector(String name)
    {
        return name.equals("connector_cfg") || name.equals("connector_ddi") ? device : null;
    }

    public void log(String msg, Object level)
    {
        System.out.println("[" + id + " " + level + "] " + msg);
    }

    public void log(Loggable msg, Object level)
    {
        log(String.valueOf(msg), level);
    }

    public void done()
    {
        System.out.println("[" + id + "] session ended");
        ended.countDown();
    }

    /**
     * Waits until the session has ended.
     *
     * @return false if it has not ended within the time
     */
    public boolean awaitDone(long millis) throws InterruptedException
    {
        return ended.await(millis, TimeUnit.MILLISECONDS);
    }
}
