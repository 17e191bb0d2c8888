package net.syralia.cm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.dp.api.CFG;
import net.syralia.dp.api.CFGMessage;
import net.syralia.dp.api.Message;
import net.syralia.dp.api.Session;
import net.syralia.dp.edpapi.CFGSessionMessage;
import net.syralia.dp.edpapi.ConfigMessageListener;

/**
 * Reads and writes configuration images on the device.
 */
public class ConfigLoader implements ConfigMessageListener {

    public static final String NAME = "config_loader";
    
    private List listeners = new ArrayList();
    
    private CFG connector;
    private Session session;

    /**
     * Registers with the session's "connector_cfg" connector, so every CFG message for it reaches
     * process(). ConfigManager.getLoader caches one loader per session, so normally only one
     * loader per session is registered.
     */
    public ConfigLoader(Session s) {
        this.session = s;
        this.connector = (CFG) s.getConnector("connector_cfg");       
        connector.addListener(this);
    }

    /**
     * Add a Listener to this object.
     * 
     * @param l
     *            the Listener
     */
    public void addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }
    
    /**
     * Remove all Listeners from this object.
     */
    public void removeAllListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Is updating configuration complete?
     * 
     * @return true if updating config was complete, false otherwise
     */
    public boolean updateComplete() {
        // Reads the connector's current status rather than the last message received, so it can be
        // polled at any time.
        return complete(connector.getStatus());
    }

    /**
     * Was the update configuration aborted?
     * 
     * @return true if update config was aborted, false otherwise
     */
    public boolean updateAborted() {
        return aborted(connector.getStatus());
    }

    /**
     * Update the configuration image on the device.
     * 
     * @param image
     *            the image
     */
    public void updateConfiguration(byte[] image) {     
        connector.writeFileSystem(image);
    }

    public void readConfiguration() {
        connector.readFileSystem();
    }
    
    /**
     * Get the last read image.
     * 
     * @return the image
     */
    public byte[] getImage() {
        return connector.getImage();   
    }

    // MessageListeners methods

    public void messageReceived(CFGSessionMessage msg) {
        process(msg);
    }

    /**
     * Any status other than these three and 0 notifies no listener, so intermediate statuses are
     * ignored.
     */
    private boolean aborted(int status) {
        return status == 11 ||
                status == 13 ||
                status == 14;
    }
    
    private boolean complete(int status) {
    	return status == 0;
    }
    
    /**
     * Process a CFG message.
     * 
     * @param m
     *            the message
     */
    private void process(CFGMessage m) {
        notifyListeners(((Message) m).getSession(), m.getStatus());
    }

    /**
     * Listeners are matched by session ID, not by object identity. A listener registered under
     * another session is skipped.
     */
    private void notifyListeners(Session s, int status) {
        synchronized(listeners) {
            Iterator iter = listeners.iterator();
            while (iter.hasNext()) {
                Listener dl = (Listener) iter.next();
                // only call listeners for this session
                if (dl.getSession().getID().equals(s.getID())) {
                    if (aborted(status)) {
                        dl.aborted();
                    }
                    if (complete(status)) {
                        dl.complete();
                    }
                }
            }
        }
    }

}
