/*
 * Pushes a device's dialing profiles to it through the session's ConfigLoader, as a
 * read-modify-write that runs asynchronously. updateConfiguration asks the ISPManager extension
 * whether an update is pending, then readConfiguration attaches a ConfigReadListener to the loader
 * and requests the device image. When the read completes, writeConfiguration builds a new image
 * with buildImage, updateISPInformation and createModemPppProfile, attaches a ConfigWriteListener
 * and writes it back. The write listener clears the pending flags and marks the session, and both
 * stages report success or failure to this manager's listeners whose session ID matches. The
 * loader is cached as a session property, and each stage replaces the loader's listeners before
 * starting.
 */
package net.syralia.cm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import net.syralia.devconfig.config.Config;
import net.syralia.devconfig.config.ModemPppProfile;
import net.syralia.devconfig.config.NetworkProfile;
import net.syralia.devconfig.config.NetworkProfiles;
import net.syralia.dp.api.Application;
import net.syralia.dp.api.Session;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.dp.apicomp.log.DebugApp;
import net.syralia.dp.apicomp.log.MajorExLog;
import net.syralia.ispmgr.DialingProfile;
import net.syralia.ispmgr.ISPManager;
import net.syralia.ispmgr.ISPManagerException;
import net.syralia.ispmgr.ISPOption;
import net.syralia.ispmgr.PhoneNumber;
import net.syralia.util.log.Log;
import net.syralia.util.net.IPAddress;

/**
 * The Config Manager.
 */
public class ConfigManager implements Application {
    
    /**
     * Compile-time constant: while false, debug() prints nothing.
     */
    private static final boolean DEBUG = false;
    
    public static final boolean SUCCESS = true;
    public static final boolean FAILURE = false;
    
    /**
     * The Session property key indicating whether the dialing profiles 
     * were updated to the device.
     */
    private static final String UPDATED_RDP = "updated_regular_dialing_profile";
    
    public static final String NAME = "ConfigManager";
    
    
    /**
     * Outer listeners, each tied to a session by getSession(); every access synchronizes on this
     * list.
     */
    private List listeners = new ArrayList();
    private ConfigLoader loader;
    
    /**
     * Only starts the asynchronous read; the outcome arrives later through the listeners. When
     * nothing is pending, nothing is started and no listener is called.
     */
    public void updateConfiguration(Session s) {    
        if (needsUpdate(s)) {
            debug("Updating Configuration");
            readConfiguration(s);
        }
    }
    
    /**
     * Returns the config loader for the given session.
     * 
     * @param s the session
     * @return the config loader
     */
    public ConfigLoader getLoader(Session s) {
        // One loader per session, cached under ConfigLoader.NAME; reusing it avoids building
        // another loader that would also register itself with the session's connector.
        ConfigLoader loader = (ConfigLoader)s.getProperty(ConfigLoader.NAME);
        if (loader == null) {
            loader = new ConfigLoader(s);
            s.setProperty(ConfigLoader.NAME, loader);
        }
        return loader;
    }
    
    /**
     * False when the ISPManager extension is absent, the session is null or a lookup throws (the
     * exception is logged).
     */
    public boolean needsUpdate(Session s) {
        boolean result = false;
        try {
            ISPManager im = getISPManager();
            
            if (im != null && s != null) {
                result = im.hasUpdatedDialingProfiles(s.getDeviceIdentifier());
                // Both queries always run, and either pending condition makes the result true.
                result |= im.needsInitialDialingProfileUpdate(s.getDeviceIdentifier());                
            }
        } catch (ISPManagerException e) {
            s.log(e.getMessage(), new DebugApp(this));
        }
        return result;
    }
    
    /**
     * Add a listener to the list of config Listeners. 
     * Config Listeners are called when the configuration 
     * has been updated successfully or unsuccessfully.
     * 
     * @param l the config Listener
     */
    public void addListener(Listener l) {
        synchronized(listeners) {
            listeners.add(l);
        }
    }
    
    /**
     * Remove the config Listener registered for the given session. 
     * 
     * @param s the session
     */
    public void removeListener(Session s) {
        synchronized(listeners) {
            // Stops at the first listener with a matching session ID, so the index shift caused by
            // remove() never matters; a second listener for the same session stays registered.
            for (int i = 0; i < listeners.size(); i++) {
                Listener dl = (Listener)listeners.get(i);
                if (dl.getSession().getID().equals(s.getID())) {
                    listeners.remove(i);              
                    debug("Removed listener for session = " + s.getID());
                    return;
                }
            }
        }
    }
    
    /**
     * Returns true if the configuration was updated by 
     * this ConfigManager for the given session, or false otherwise. 
     * 
     * @param s
     *            the session
     * @return true if the configuration was updated
     */
    public boolean wereDialingProfilesUpdated(Session s) {    
        boolean result = false;
        // Only ConfigWriteListener.complete sets this property, always to TRUE; an absent property
        // reads as false.
        if (s != null && s.getProperty(UPDATED_RDP) != null) {
            result = ((Boolean)s.getProperty(UPDATED_RDP)).booleanValue();
        }
        return result;
    }
    
    /**
     * Only listeners registered for this session's ID are called, with complete() or aborted()
     * depending on the flag. A copy is iterated, since a listener may remove itself when called.
     */
    private void notifyListeners(Session s, boolean completed) {    
        synchronized(listeners) {
            Iterator iter = new ArrayList(listeners).iterator();
            while (iter.hasNext()) {
                Listener dl = (Listener) iter.next();
                if (dl.getSession().getID().equals(s.getID())) {              
                    if (completed) {                    
                        dl.complete();                                                      
                    }
                    else {
                        dl.aborted();
                    }
                }
            }
        }
    }
    
    private void readConfiguration(Session s) {
        // The loader calls every listener it holds on each status message for the session, so a
        // leftover write listener from an earlier round is removed before the read starts.
        getLoader(s).removeAllListeners();
        getLoader(s).addListener(new ConfigReadListener(s));
        try {
            // Only sends the request; completion arrives later through ConfigReadListener. An
            // exception thrown here is reported to listeners as a failure straight away.
            getLoader(s).readConfiguration();
            s.log("Reading configuration from device " + s.getDeviceIdentifier(), 
                    new DebugApp(this));            
        }
        catch (Exception e) {
            s.log("Read configuration error: " + e.getMessage() + " device id " +
                    s.getDeviceIdentifier(), new MajorExLog(this));
            notifyListeners(s, false);
        }
    }
    
    private void writeConfiguration(Session s, byte[] image) {
        // Removes the read listener so that the write's completion status is not taken as another
        // finished read, which would start another write.
        getLoader(s).removeAllListeners();
        getLoader(s).addListener(new ConfigWriteListener(s));
        try {
            // A null result means the build failed and was already logged by buildImage.
            byte[] newimage = buildImage(s.getDeviceIdentifier(), image);
            if (newimage != null) {
                debug("Successfully build a configuration image");
                getLoader(s).updateConfiguration(newimage);
                s.log("Updating configuration for device " + s.getDeviceIdentifier(),
                        new DebugApp(this));               
            }
            else {
                s.log("Failed to build configuration image for device " + 
                        s.getDeviceIdentifier(), new MajorExLog(this));
                notifyListeners(s, false);
            }
        }
        catch (Exception e) {
            s.log("Write configuration error: " + e.getMessage() + " device id " +
                    s.getDeviceIdentifier(), new MajorExLog(this));       
            notifyListeners(s, false);
        }
    }
    
    /**
     * Returns null on any failure, and writeConfiguration treats null as failure. A failure while
     * replacing the profiles fails the build too, so no image with the profiles unchanged is
     * written and the pending update stays.
     */
    private byte[] buildImage(String deviceID, byte[] oldImage) {
        try {
            // Only updateISPInformation changes the parsed config between readImage and
            // buildImage, so the rest of the device image is carried into the new one as Config
            // parses and rebuilds it.
            Config config = new Config();
            config.readImage(oldImage);
            updateISPInformation(deviceID, config);
            byte[] newimage = config.buildImage();
            debug("buildImage: Successfully build the image");
            return newimage;
        }
        catch (Exception e) {
            Log.log(this, "Failed to build config image: " + e.getMessage(),
                    4, 2080);
            return null;
        }
    }
    
    /**
     * Replaces every ModemPppProfile with the initial dialing profile (if any) followed by the
     * device's dialing profiles. On the two early returns the unchanged config is still built and
     * written, and ConfigWriteListener.complete then clears the pending flags anyway.
     */
    private void updateISPInformation(String deviceID, Config config) throws Exception {
        try {
            
            ISPManager im = getISPManager();
            
            if (im == null)
                return;
    
            NetworkProfiles nps = config.getNetworkProfiles();
            
            // If the profile update is now turned off, leave the current set of dialing
            // profiles on the client intact.
            if(!nps.isServerManagedProfiles()) {
                Log.log(this, "Network profile update pending for " + deviceID + ", " + 
                    "but server-managed network profiles are disabled." , 2, 32);
                return;
            }
            
            // Only modem PPP entries are removed; network profiles of other types stay in the
            // image.
            Iterator i = nps.iterator();
            while (i.hasNext()) {
                NetworkProfile np = (NetworkProfile) i.next();
                if (np instanceof ModemPppProfile) {
                    nps.remove(np);
                }
            }
            
            DialingProfile idp = im.getInitialDialingProfile(false);
            
            // The initial profile is added before the device's own profiles.
            if (idp != null) {
                ModemPppProfile mp = createModemPppProfile(idp);
                nps.add(mp);            
            }
            
            Collection dps = im.getDialingProfiles(deviceID);
            Iterator iter = dps.iterator();       
            while (iter.hasNext()) {
                DialingProfile dp = (DialingProfile) iter.next();             
                ModemPppProfile mp = createModemPppProfile(dp);
                nps.add(mp);
                debug("buildImage: Added dialing choice = " + mp);
            }
        }
        catch (Exception e) {
            Log.log(this, "Failed to update ISP information: " + e.getMessage(),
                    4, 2080);         
            // Rethrown so that buildImage returns null and no image is written.
            throw e;
        }
    }

    private ModemPppProfile createModemPppProfile(DialingProfile dp) {
        ModemPppProfile mp = new ModemPppProfile();
        
        mp.setName(dp.getName());
        
        String cwprefix = dp.getCallWaitingPrefix();
        
        // An empty prefix is stored as no prefix
        if (cwprefix != null && cwprefix.length() == 0) {
            mp.setCallWaitingPrefix(null);
        } else {
            mp.setCallWaitingPrefix(cwprefix);
        }
              
        // Replace '/' tokens with an empty string
        mp.clearPbxPrefixSequence();
        // Splits on whitespace, so for example "9 / 8" becomes "9", "", "8". A null sequence makes
        // the tokenizer throw, which fails the whole build.
        StringTokenizer st = new StringTokenizer(dp.getPbxPrefixSequence());
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("/")) {
                t = "";
            }
            mp.addToPbxPrefixSequence(t);
        }
                  
        // A failed ISP lookup is only logged: the profile is kept without an ISP type instead of
        // failing the build.
        try {
            ISPManager im = getISPManager();
            
            if (im != null) {
                ISPOption isp = im.getISPOption(dp.getISP());
                mp.setIspType(isp.getType());
            }
        } catch (ISPManagerException e) {
            Log.log(this, e.getMessage(), 4, 2080);
        }
        
        mp.setLoginName(dp.getLoginName());
        mp.setLoginPassword(dp.getLoginPassword());
        
        mp.setAddress(dp.getIPAddress());
        
        // The DNS list must be an ArrayList with at least two entries. Otherwise the exception
        // fails the image build, and nothing is written.
        ArrayList l = (ArrayList) dp.getDNS();
        mp.setPrimaryDns((IPAddress) l.get(0));        
        mp.setSecondaryDns((IPAddress) l.get(1));
        
        mp.setModemCountryCode(dp.getModemCountryCode());
        mp.setDialtoneDetectionDisabled(dp.isDialtoneDetectionDisabled());
        mp.setExternalDial(dp.isExternalDial());
        
        // The number list must also hold at least two entries, or get() throws and the build
        // fails; a null entry just leaves that number and its dialing sequence unset.
        ArrayList nums = (ArrayList) dp.getNumbers();
        PhoneNumber pn = (PhoneNumber) nums.get(0);
        if (pn != null) {
            mp.setPrimaryNumber(pn.getNumber());
            List list = pn.getDialingSequenceList();
            Iterator it = list.iterator();
            while(it.hasNext()) {
                mp.addToPrimaryDialingSequence((Byte) it.next());
            }
        }
        
        pn = (PhoneNumber) nums.get(1);
        if (pn != null) {
            mp.setSecondaryNumber(pn.getNumber());
            List list = pn.getDialingSequenceList();
            Iterator it = list.iterator();
            while(it.hasNext()) {
                mp.addToSecondaryDialingSequence((Byte) it.next());
            }
        }
        
        return mp;
    }

    private ServerInfo getServerInfo() {
        return ServerInfo.getInstance();
    }
    
    private ISPManager getISPManager() {
        // May return null when the extension is not installed, and every caller checks for that.
        return (ISPManager) getServerInfo().getExtension("ISPManager");
    }
    
    private void debug(String msg) {
        if (DEBUG) {
            System.out.println(this.getClass().getName() + ": " + msg);
        }
    }
    
    /**
     * First stage: a completed read starts the write, and an aborted read or a missing image ends
     * the update as a failure.
     */
    public class ConfigReadListener implements Listener {

        private Session session;
        
        public ConfigReadListener(Session s) {
            this.session = s;
        }
        
        public void complete() {
            debug("ConfigReadListener: Read complete");          
            // The loader is read from the session property; readConfiguration created it through
            // getLoader before this listener could be called.
            ConfigLoader loader = (ConfigLoader)session.getProperty(ConfigLoader.NAME);
            byte[] image = loader.getImage();
            if (image != null) {
                writeConfiguration(session, image);
            }
            else {
                debug("ConfigReadListener: image is null!");
                notifyListeners(session, false);
            }
        }
        
        public void aborted() {
            debug("ConfigReadListener: Read abort");
            notifyListeners(session, false);            
        }

        public Session getSession() {
            return session;
        }
    }
    
    /**
     * Second stage: after a completed write the pending flags are cleared and success is reported,
     * and an abort is reported as a failure.
     */
    public class ConfigWriteListener implements Listener {
        
        private Session session;
        
        public ConfigWriteListener(Session s) {
            this.session = s;
        }
        
        public void complete() {
            debug("ConfigWriteListener: Write complete");
            try {
                ISPManager im = getISPManager();
                if (im != null) {
                    // UPDATED_RDP is set only when the changed-profiles flag was pending; the
                    // initial-update flag is cleared either way, so a write made only for the
                    // initial update leaves the session unmarked.
                    if (im.hasUpdatedDialingProfiles(session.getDeviceIdentifier())) {
                        im.resetUpdatedDialingProfiles(session.getDeviceIdentifier());
                        
                        session.setProperty(UPDATED_RDP, Boolean.TRUE);
                    }
                    im.resetInitialDialingProfileUpdate(session.getDeviceIdentifier());
                }
            } catch (ISPManagerException e) {
                session.log(e.getMessage(), new DebugApp(this));
            }
             
            // Success is reported even when clearing the flags threw, since that exception is only
            // logged.
            notifyListeners(session, true);  
        }
        
        public void aborted() {
            debug("ConfigWriteListener: Write abort");
            notifyListeners(session, false);               
        }

        public Session getSession() {
            return session;
        }
        
    }
}
