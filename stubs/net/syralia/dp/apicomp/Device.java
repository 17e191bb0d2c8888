package net.syralia.dp.apicomp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.syralia.dp.api.CFG;
import net.syralia.dp.api.Session;
import net.syralia.dp.ddi.DDI;
import net.syralia.dp.ddi.DDIMenu;
import net.syralia.dp.ddi.DeviceDI;
import net.syralia.dp.edpapi.CFGSessionMessage;
import net.syralia.dp.edpapi.ConfigMessageListener;

/**
 * Plain stand-in for an embedded network device, as its session's connectors see it: it holds its
 * configuration image, which the CFG connector reads and writes, and a display that prints what
 * it is shown. A read or write answers later, on the server's event thread, as a device across
 * the network does: status 0 when done, 11 when a read finds no image, 13 when the device aborts.
 */
public class Device implements CFG, DDI, DeviceDI
{
    private static final int COMPLETE = 0;

    private static final int NO_IMAGE = 11;

    private static final int ABORTED = 13;

    private final String identifier;

    private final List listeners = new CopyOnWriteArrayList();

    private volatile byte[] image;

    /**
     * -1 until the first read or write has answered.
     */
    private volatile int status = -1;

    private volatile String display = "";

    private volatile boolean aborting;

    private Session session;

    /**
     * @param image the configuration image the device holds, or null
     */
    public Device(String identifier, byte[] image)
    {
        this.identifier = identifier;
        this.image = image;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    void attach(Session s)
    {
        session = s;
    }

    /**
     * Makes the device abort every later read and write.
     */
    public void setAborting(boolean aborting)
    {
        this.aborting = aborting;
    }

    /**
     * @return the text the display shows
     */
    public String getDisplay()
    {
        return display;
    }

    public void addListener(ConfigMessageListener l)
    {
        listeners.add(l);
    }

    public int getStatus()
    {
        return status;
    }

    public byte[] getImage()
    {
        return image == null ? null : image.clone();
    }

    public void readFileSystem()
    {
        answer(aborting ? ABORTED : image == null ? NO_IMAGE : COMPLETE, null);
    }

    public void writeFileSystem(byte[] newImage)
    {
        answer(aborting ? ABORTED : COMPLETE, newImage.clone());
    }

    private void answer(int code, byte[] written)
    {
        ServerInfo.getInstance().post(() -> {
            if (code == COMPLETE && written != null)
                image = written;
            status = code;
            CFGSessionMessage msg = new CFGSessionMessage() {
                public int getStatus()
                {
                    return code;
                }

                public Session getSession()
                {
                    return session;
                }
            };
            for (Object l : listeners)
                ((ConfigMessageListener) l).messageReceived(msg);
        });
    }

    public DeviceDI getDeviceDI()
    {
        return this;
    }

    public void displayMessage(String text)
    {
        display = text;
        System.out.println("[" + identifier + " display] " + text);
    }

    public DDIMenu createMenu()
    {
        return new DDIMenu() {};
    }
}
