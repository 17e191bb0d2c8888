/*
 * Each test starts the plug-in on the shared ServerInfo, connects devices on "config-update" and
 * then checks their display, status and saved image, the ISP manager's flags and what
 * ConfigManager reports for the session. Test images come from image(), connect() blocks until the
 * session ends, and read(), list() and names() turn the result into profile lists for comparison.
 * The ISP manager from the sample data is registered before start() and removed after shutdown(),
 * so it is present for the plug-in's whole lifetime in every test. The last test drives
 * ConfigManager's listeners directly instead of through a device.
 */
package net.syralia.cm.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.syralia.cm.ConfigManager;
import net.syralia.cm.Listener;
import net.syralia.devconfig.config.Config;
import net.syralia.devconfig.config.EthernetProfile;
import net.syralia.devconfig.config.ModemPppProfile;
import net.syralia.devconfig.config.NetworkProfile;
import net.syralia.devconfig.config.SequenceProfile;
import net.syralia.dp.api.Session;
import net.syralia.dp.apicomp.Device;
import net.syralia.dp.apicomp.DeviceSession;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.ispmgr.FileISPManager;
import net.syralia.protocol.common.DeviceID;
import net.syralia.util.net.IPAddress;

/**
 * The plug-in on the server stand-in, started as the server starts it. In the sample ISP data,
 * shop-114 has updated profiles and its initial update pending, shop-115 nothing.
 */
public class StartupTest
{
    private final ServerInfo si = ServerInfo.getInstance();

    /**
     * JUnit creates a new StartupTest for each test method, so every test gets its own Startup to
     * start and shut down.
     */
    private final Startup startup = new Startup();

    /**
     * Reassigned by abortedUpdateEndsTheSessionAndWritesNothing, so the assertions after that
     * point read the flags of the temporary data file.
     */
    private FileISPManager isp;

    @Before
    public void start() throws Exception
    {
        isp = new FileISPManager(new File("stubs/isp.properties"));
        si.registerExtension("ISPManager", isp);
        // Started only after the ISP manager is registered, and undone in the reverse order in
        // shutdown().
        startup.start();
    }

    @After
    public void shutdown()
    {
        startup.shutdown();
        si.unRegisterExtension("ISPManager");
    }

    /**
     * A device image whose modem profile is the default and is in a sequence.
     */
    private static byte[] image(boolean serverManaged) throws Exception
    {
        Config config = new Config();
        config.getIdentity().setDeviceID(new DeviceID("shop".getBytes()));
        config.getIdentity().setDeviceType("dialer");
        config.getConnections().addClientInitUrl(new URL("http://localhost:8080/config-update"));
        // The modem profile is added first and placed ahead of the LAN profile in the sequence;
        // after an update the tests expect it gone from both.
        ModemPppProfile modem = new ModemPppProfile("Old");
        EthernetProfile lan = new EthernetProfile("LAN");
        SequenceProfile both = new SequenceProfile("Both", null);
        both.add(modem);
        both.add(lan);
        config.getNetworkProfiles().add(modem);
        config.getNetworkProfiles().add(lan);
        config.getNetworkProfiles().add(both);
        // With false, the plug-in leaves the modem profiles as they are, as
        // modemProfilesStayWhenTheImageManagesThemItself checks.
        config.getNetworkProfiles().setServerManagedProfiles(serverManaged);
        return config.buildImage();
    }

    private DeviceSession connect(Device device) throws Exception
    {
        DeviceSession session = si.connect("config-update", device);
        // Five seconds bound the wait, so a session that never ends fails here instead of hanging
        // the test.
        assertTrue("session has not ended", session.awaitDone(5000));
        return session;
    }

    private static Config read(byte[] image) throws Exception
    {
        Config config = new Config();
        config.readImage(image);
        return config;
    }

    /**
     * Drains the iterator into a list, so a whole profile order can be compared with one
     * assertEquals.
     */
    private static List list(Iterator i)
    {
        List list = new ArrayList();
        while (i.hasNext())
            list.add(i.next());
        return list;
    }

    private static List names(List profiles)
    {
        List names = new ArrayList();
        for (Iterator i = profiles.iterator(); i.hasNext();)
            names.add(((NetworkProfile) i.next()).getName());
        return names;
    }

    @Test
    public void startRoutesConfigUpdateToTheStrategyUntilShutdown() throws Exception
    {
        Device device = new Device("shop-115", image(true));
        connect(device);
        assertEquals("Checking configuration...", device.getDisplay());

        // Shuts down mid-test; the @After method then calls shutdown() a second time on the same
        // Startup.
        startup.shutdown();
        assertNull(si.getExtension("ConfigManager"));
        try
        {
            // With the mapping gone, connect must refuse the path with IllegalArgumentException;
            // any other exception ends the test with an error.
            si.connect("config-update", new Device("shop-115", image(true)));
            fail("config-update is still mapped");
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    @Test
    public void pluginIsVisibleOverJmx() throws Exception
    {
        // Constructing a Plugin is enough to register its MBean; no reference is kept and nothing
        // is called on it.
        new Plugin("net.syralia.cm");
        assertTrue(ManagementFactory.getPlatformMBeanServer()
            .isRegistered(new ObjectName("net.syralia.cm:type=Plugin")));
    }

    @Test
    public void deviceWithNothingPendingIsOnlyChecked() throws Exception
    {
        Device device = new Device("shop-115", image(true));
        DeviceSession session = connect(device);

        assertEquals("Checking configuration...", device.getDisplay());
        assertEquals(-1, device.getStatus());
        // The image is compared with a freshly built one, so this check also relies on buildImage
        // giving identical bytes for identical input.
        assertArrayEquals(image(true), device.getImage());
        assertFalse(((ConfigManager) si.getExtension("ConfigManager")).wereDialingProfilesUpdated(session));
    }

    @Test
    public void pendingProfilesReplaceTheModemProfiles() throws Exception
    {
        Device device = new Device("shop-114", image(true));
        DeviceSession session = connect(device);

        assertEquals("Updating configuration...", device.getDisplay());
        assertEquals(0, device.getStatus());
        Config config = read(device.getImage());
        List profiles = list(config.getNetworkProfiles().iterator());
        // The replaced modem profile is gone, and the three ISP profiles follow the image's
        // remaining profiles in order.
        assertEquals(List.of("LAN", "Both", "Starter", "Office", "Backup"), names(profiles));
        // The old default was the removed modem profile, so the default moves to the first
        // remaining profile, LAN.
        assertEquals(profiles.get(0), config.getNetworkProfiles().getDefault());
        // The sequence keeps only LAN once its modem member is removed.
        assertEquals(List.of(profiles.get(0)), list(((SequenceProfile) profiles.get(1)).iterator()));
        // Expected Office profile built field by field from the sample ISP data; the comparison
        // below is only as strict as ModemPppProfile.equals.
        ModemPppProfile office = new ModemPppProfile("Office");
        office.setIspType(1);
        office.setLoginName("shop-114");
        office.setLoginPassword("k7Qw2");
        office.setPrimaryDns(new IPAddress("192.0.2.53"));
        office.setSecondaryDns(new IPAddress("192.0.2.54"));
        office.setCallWaitingPrefix("*70,");
        office.addToPbxPrefixSequence("9");
        // An empty entry sits between the two prefixes, so empty strings must keep their place
        // through the update.
        office.addToPbxPrefixSequence("");
        office.addToPbxPrefixSequence("8");
        office.setPrimaryNumber("5550142");
        office.addToPrimaryDialingSequence((byte) 1);
        office.addToPrimaryDialingSequence((byte) 12);
        office.setSecondaryNumber("5550143");
        office.addToSecondaryDialingSequence((byte) 2);
        assertEquals(office, profiles.get(3));
        ModemPppProfile backup = (ModemPppProfile) profiles.get(4);
        assertEquals(3, backup.getIspType());
        assertEquals("ca", backup.getModemCountryCode());
        assertEquals(new IPAddress("198.51.100.20"), backup.getAddress());
        assertTrue(backup.isExternalDial());

        // A completed update clears both the updated flag and the initial-update flag in the ISP
        // data.
        assertFalse(isp.hasUpdatedDialingProfiles("shop-114"));
        assertFalse(isp.needsInitialDialingProfileUpdate("shop-114"));
        assertTrue(((ConfigManager) si.getExtension("ConfigManager")).wereDialingProfilesUpdated(session));
    }

    @Test
    public void modemProfilesStayWhenTheImageManagesThemItself() throws Exception
    {
        Device device = new Device("shop-114", image(false));
        connect(device);

        // Status 0 as in the full update, yet the profiles are untouched and the updated flag is
        // still cleared.
        assertEquals(0, device.getStatus());
        assertEquals(List.of("Old", "LAN", "Both"),
            names(list(read(device.getImage()).getNetworkProfiles().iterator())));
        assertFalse(isp.hasUpdatedDialingProfiles("shop-114"));
    }

    @Test
    public void abortedUpdateEndsTheSessionAndWritesNothing() throws Exception
    {
        // A device holding no image: the session ends with status 11 and its image stays null.
        Device empty = new Device("shop-114", null);
        connect(empty);
        assertEquals(11, empty.getStatus());
        assertNull(empty.getImage());

        Device refusing = new Device("shop-114", image(true));
        // The device aborts the configuration exchange: status 13, the image unchanged, and the
        // ISP's updated flag left set.
        refusing.setAborting(true);
        connect(refusing);
        assertEquals(13, refusing.getStatus());
        assertArrayEquals(image(true), refusing.getImage());
        assertTrue(isp.hasUpdatedDialingProfiles("shop-114"));

        // a profile the ISP manager can't give fails the update
        File data = File.createTempFile("isp", ".properties");
        data.deleteOnExit();
        // The data names a profile, missing, that the file does not define, while marking the
        // device as updated.
        Files.writeString(data.toPath(), "device.shop-116.profiles=missing\ndevice.shop-116.updated=true\n");
        isp = new FileISPManager(data);
        // Replaces the registered ISP manager while the plug-in is running; the @After method
        // unregisters this one.
        si.registerExtension("ISPManager", isp);
        Device failing = new Device("shop-116", image(true));
        Session session = connect(failing);
        assertArrayEquals(image(true), failing.getImage());
        assertTrue(isp.hasUpdatedDialingProfiles("shop-116"));
        // A failed update leaves the image and the flag as they were and is not reported as an
        // update for the session.
        assertFalse(((ConfigManager) si.getExtension("ConfigManager")).wereDialingProfilesUpdated(session));
    }

    @Test
    public void listenerMayRemoveItselfWhenTold() throws Exception
    {
        ConfigManager cm = (ConfigManager) si.getExtension("ConfigManager");
        Session session = connect(new Device("shop-115", image(true)));
        List told = new ArrayList();
        // The listener removes itself from inside its own complete() callback, so notifying must
        // cope with the listener list changing during the call.
        cm.addListener(new Listener() {
            public void complete()
            {
                told.add("complete");
                cm.removeListener(session);
            }

            public void aborted()
            {
            }

            public Session getSession()
            {
                return session;
            }
        });

        // ConfigWriteListener is an inner class of ConfigManager, built here with cm as its
        // enclosing instance; the second call finds no listener for the session, so told records
        // one completion.
        cm.new ConfigWriteListener(session).complete();
        cm.new ConfigWriteListener(session).complete();

        assertEquals(List.of("complete"), told);
    }
}
