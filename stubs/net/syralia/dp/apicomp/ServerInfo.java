package net.syralia.dp.apicomp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.syralia.dp.api.Server;
import net.syralia.dp.api.Strategy;

/**
 * Plain stand-in for the appliance server that loads the plug-in. The one ServerInfo holds the
 * extensions by name, the mapped applications (path to application name) and a server for each
 * mapped application. A device that connects on a mapped path gets a session, which is handed to
 * that server's strategy on the server's one event thread; the device's answers run there too.
 */
public class ServerInfo
{
    private static final ServerInfo INSTANCE = new ServerInfo();

    private final Map extensions = new ConcurrentHashMap();

    private final Map mappedApplications = new ConcurrentHashMap();

    private final Map servers = new ConcurrentHashMap();

    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "server-events");
        t.setDaemon(true);
        return t;
    });

    private ServerInfo() {}

    public static ServerInfo getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the extension registered under the name, or null
     */
    public Object getExtension(String name)
    {
        return extensions.get(name);
    }

    public void registerExtension(String name, Object extension)
    {
        extensions.put(name, extension);
    }

    public void unRegisterExtension(String name)
    {
        extensions.remove(name);
    }

    public void addMappedApplication(String path, String appName)
    {
        mappedApplications.put(path, appName);
        servers.putIfAbsent(appName, new AppServer());
    }

    public void removeMappedApplication(String path)
    {
        mappedApplications.remove(path);
    }

    public Server getServer(String name)
    {
        return (Server) servers.get(name);
    }

    /**
     * Connects a device on a path: the server of the application mapped to the path runs its
     * strategy for the device's new session.
     */
    public DeviceSession connect(String path, Device device)
    {
        String appName = (String) mappedApplications.get(path);
        if (appName == null)
            throw new IllegalArgumentException("No application is mapped to path \"" + path + "\".");
        AppServer server = (AppServer) servers.get(appName);
        DeviceSession session = new DeviceSession(device);
        post(() -> server.strategy.execute(() -> session));
        return session;
    }

    /**
     * Runs an event on the server's event thread, after the events before it.
     */
    void post(Runnable event)
    {
        events.execute(event);
    }

    private static class AppServer implements Server
    {
        private volatile Strategy strategy;

        public void setNewConnectionStrategy(Strategy s)
        {
            strategy = s;
        }
    }
}
