/*
 * Checks that a Config survives being built into an image and read back, and that incomplete
 * configurations and damaged images are refused. fullConfig() sets a value in every section,
 * minimalConfig() only what the tests treat as required, and read() parses an image into a fresh
 * Config for comparison with equals. Other tests open the image as a KFileSystem and put or remove
 * single files to make older or broken images, or exercise profile removal in NetworkProfiles.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.protocol.common.DeviceID;
import net.syralia.util.comm.DataBits;
import net.syralia.util.comm.FlowControl;
import net.syralia.util.comm.Parity;
import net.syralia.util.comm.StopBits;
import net.syralia.util.net.EtherAddress;
import net.syralia.util.net.Host;
import net.syralia.util.net.IPAddress;

public class ConfigTest
{
    /**
     * Each byte is start + 31 * i cut to 8 bits, so bytes(6, 2) gives 2, 33, 64, 95, 126 and -99;
     * the values are deterministic and vary from byte to byte.
     */
    private static byte[] bytes(int length, int start)
    {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (start + 31 * i);
        return b;
    }

    private static IPAddress ip(String dotted)
    {
        return new IPAddress(dotted);
    }

    /**
     * Identity and a client-initiated URL: what every image needs.
     */
    private static Config minimalConfig() throws Exception
    {
        Config config = new Config();
        config.getIdentity().setDeviceID(new DeviceID("shop-114".getBytes()));
        config.getIdentity().setDeviceType("dialer");
        config.getConnections().addClientInitUrl(new URL("http://localhost:8080/config-update"));
        return config;
    }

    private static Config fullConfig() throws Exception
    {
        // Starts from the identity and URL of minimalConfig, then sets a value in every section so
        // the round trip covers them all.
        Config config = minimalConfig();
        config.getIdentity().setMacAddress(new EtherAddress(bytes(6, 2)));
        // A 272-byte master key with key size 16; buildImage also needs a key-generating key,
        // which it refuses to make until randomness is supplied.
        config.getSecurity().setMasterKey(bytes(272, 7));
        config.getSecurity().setKeySize(16);

        TransparentSerialPort port = new TransparentSerialPort();
        port.setEnabled(true);
        port.setSpeed(19200);
        port.setDataBits(new DataBits(7));
        port.setStopBits(new StopBits(2));
        port.setParity(Parity.EVEN);
        port.setFlowControl(FlowControl.HARDWARE);
        port.setMaxBufferSize(1024);
        // The port goes in slot 3 rather than the first one, so the slot number has to survive the
        // round trip too.
        config.getTransparentSerial().setPort(3, port);
        config.getFirmware().setNoUpdate(true);

        // The name holds a non-ASCII character, so the image's string encoding is exercised.
        ModemPppProfile modem = new ModemPppProfile("B\u00fcro");
        modem.setModemCountryCode(null);
        modem.setPrimaryNumber("5550142");
        // 200 does not fit a signed Java byte and is stored as -56, covering dialing-sequence
        // values above 127.
        modem.addToPrimaryDialingSequence((byte) 200);
        modem.addToPbxPrefixSequence("9");
        // An empty PBX prefix after another one must keep its place.
        modem.addToPbxPrefixSequence("");
        modem.setIspType(3);
        modem.setLoginName("shop");
        modem.setModemInitStr("ATZ");
        modem.setMps(1500);
        EthernetProfile lan = new EthernetProfile("LAN");
        lan.setDynamicInfo(false);
        lan.setAddress(ip("192.0.2.5"));
        lan.setNetmask(ip("255.255.255.0"));
        lan.setGateway(ip("192.0.2.1"));
        lan.setPrimaryDns(ip("192.0.2.53"));
        lan.setFirewall(4);
        lan.setProxyHost(Host.create("proxy.example"));
        lan.setProxyPort(3128);
        W802Dot11BProfile wlan = new W802Dot11BProfile("WLAN");
        wlan.setChannel(6);
        wlan.setSsid("shop");
        wlan.setUseWep(true);
        // Key 0 is 5 bytes for the 64-bit type and key 2 is 13 bytes for the 128-bit type; key 1
        // is left unset, so a gap between key slots is covered too.
        wlan.setWepType(0, W802Dot11BProfile.WEP_64_BIT);
        wlan.setWepKey(0, bytes(5, 1));
        wlan.setWepType(2, W802Dot11BProfile.WEP_128_BIT);
        wlan.setWepKey(2, bytes(13, 3));
        wlan.setDefaultWepKeyId(2);
        wlan.setProtocolMode(W802Dot11BProfile.PROTOCOL_MODE_INFRASTRUCTURE);
        SequenceProfile fallback = new SequenceProfile("Fallback", null);
        fallback.add(wlan);
        fallback.add(modem);
        NetworkProfiles nps = config.getNetworkProfiles();
        nps.add(modem);
        nps.add(lan);
        nps.add(wlan);
        nps.add(fallback);
        // Overrides the default, which would otherwise be the first profile added, the modem.
        nps.setDefault(lan);

        config.getKeepAlive().setMT_ka_rx(30);
        config.getKeepAlive().setMDH_ka_mi(5);

        Connections connections = config.getConnections();
        connections.setStartOnBootTimeout(30);
        connections.setClientInitTimeout(Connections.WAIT_FOREVER_TIMEOUT);
        connections.setServerInitStartOnBoot(true);
        connections.setServerInitLkaOn(true);
        connections.addServerInitLkaUrl(new URL("http://localhost:8080/alive"));
        connections.setTimedStartOnBoot(true);
        connections.addTimedUrl(new URL("http://localhost:8080/timed"));
        connections.setTimedPeriod(40000);
        connections.setDctipSerialStartOnBootTimeout(10);
        connections.setDctipSerialBaud(115200);
        connections.setDctipNetworkStartOnBoot(true);
        connections.setDctipNetworkEncryptedMasterKey(bytes(272, 9));

        config.getACL().setACLEnable(true);
        config.getACL().addIpAddr(ip("192.0.2.9"));
        config.getACL().addSubnet(ip("198.51.100.0"), ip("255.255.255.0"));
        // Fifty more addresses and subnets on top of the first pair, 51 of each in all.
        for (int i = 1; i <= 50; i++)
        {
            config.getACL().addIpAddr(ip("203.0.113." + i));
            config.getACL().addSubnet(ip("10." + i + ".0.0"), ip("255.255.0.0"));
        }
        config.getApplication().putParam("greeting", "hello".getBytes());
        return config;
    }

    private static Config read(byte[] image) throws Exception
    {
        Config config = new Config();
        config.readImage(image);
        return config;
    }

    private static List names(Config config)
    {
        List names = new ArrayList();
        for (Iterator i = config.getNetworkProfiles().iterator(); i.hasNext();)
            names.add(((NetworkProfile) i.next()).getName());
        return names;
    }

    @Test
    public void everySectionReadsBackFromItsImage() throws Exception
    {
        Config config = fullConfig();
        // Without randomness the build must fail with the KGK message.
        try
        {
            config.buildImage();
            fail("a KGK was made with no randomness");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("KGK needs to be supplied"));
        }
        config.getSecurity().setRandomness(bytes(30, 5));

        Config read = read(config.buildImage());

        assertEquals(config, read);
        // Security compares nothing, Connections not its DCTIP settings
        Security security = read.getSecurity();
        assertArrayEquals(config.getSecurity().getKeyEncryptingKey(), security.getKeyEncryptingKey());
        assertArrayEquals(config.getSecurity().getKeyGeneratingKey(), security.getKeyGeneratingKey());
        assertFalse(Arrays.equals(new byte[32], security.getKeyGeneratingKey()));
        assertEquals(16, security.getKeySize());
        // The original never sets a KEK flag, yet the read configuration reports true once the
        // encrypted DCTIP master key has been written.
        assertTrue(read.getConnections().getDctipNetworkKek());
        assertEquals(115200, read.getConnections().getDctipSerialBaud());
        assertEquals(Connections.WAIT_FOREVER_TIMEOUT, read.getConnections().getClientInitTimeout());
        assertArrayEquals("hello".getBytes(), read.getApplication().getParam("greeting"));
        assertEquals("LAN", read.getNetworkProfiles().getDefault().getName());

        // toString must name every section and show sample values; "Version: 4" appears although
        // fullConfig never sets a version.
        String text = read.toString();
        String[] shown = {"Security", "Identity", "TransparentSerial", "Firmware", "Network Profile",
            "KeepAlive", "Version: 4", "Connections", "AccessControlList", "Application",
            "Device ID:   shop-114", "Speed: 19200", "proxy.example:3128", "#2 WLAN",
            "http://localhost:8080/timed", "198.51.100.0 255.255.255.0", "greeting: hello"};
        for (int i = 0; i < shown.length; i++)
            assertTrue(shown[i], text.contains(shown[i]));

        ((InternetProfile) read.getNetworkProfiles().getDefault()).setProxyHost(Host.create("other.example"));
        // Changing the proxy host makes the two unequal, so equals reaches into profile fields and
        // read holds its own profile objects.
        assertFalse(config.equals(read));
        // putString writes the length in four bytes, high byte first, then the characters: "ok"
        // gives 0, 0, 0, 2, then o and k.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 'o', 'k'}, Util.putString(4, "ok"));
    }

    /**
     * A null image means the config is built; any other image is read into it. Either way the
     * error message must contain the given text.
     */
    private static void assertFails(Config config, byte[] image, String message)
    {
        try
        {
            if (image == null)
                config.buildImage();
            else
                config.readImage(image);
            fail("no error: " + message);
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void incompleteConfigurationsAndImagesAreRefused() throws Exception
    {
        Config config = minimalConfig();
        config.getIdentity().setDeviceID(null);
        assertFails(config, null, "Identity information: No device ID specified.");

        config = minimalConfig();
        config.getNetworkProfiles().add(new EthernetProfile("LAN"));
        // Opening the built image as a KFileSystem lets single files be replaced or removed before
        // it is read again.
        KFileSystem kfs = new KFileSystem(config.buildImage());
        // Overwrites the file np-def; the reader must refuse what it then holds as the default.
        kfs.putFile("np-def", new byte[] {0, 1});
        assertFails(new Config(), kfs.getImage(), "Illegal default");

        kfs = new KFileSystem(config.buildImage());
        // Without the file v, reading must fail with the version message.
        kfs.removeFile("v");
        assertFails(new Config(), kfs.getImage(), "problem with the version information");
    }

    @Test
    public void version0ProfilesReadBackWithUniqueNames() throws Exception
    {
        Config config = minimalConfig();
        // The image is built and read back at version 0.
        config.getVersion().set(0);
        // A 16-character name, which matters for the renaming checked at the end.
        ModemPppProfile home = new ModemPppProfile("Shop-main-dialer");
        home.addToPbxPrefixSequence("9");
        home.setLoginName("shop");
        home.setPrimaryDns(ip("192.0.2.53"));
        config.getNetworkProfiles().add(home);
        config.getNetworkProfiles().add(new ModemPppProfile("Backup"));
        PioObj pio = new PioObj();
        pio.setNameString("door");
        pio.setPinPatternString("0-3,5");
        pio.setEventString("1,4-6");
        config.getApplianceInterface().setPIOEnabled(true);
        config.getApplianceInterface().setPIOAssigns(new PioObj[] {pio});

        Config read = read(config.buildImage());
        assertEquals(config, read);
        assertArrayEquals(PioObj.buildPioData(new PioObj[] {pio}),
            PioObj.buildPioData(read.getApplianceInterface().getPIOAssigns()));
        // A copy made with the copy constructor must write the same dialing choice as the
        // original.
        assertArrayEquals(home.writeDialingChoice(), new ModemPppProfile(home).writeDialingChoice());
        assertEquals("0-3,5", pio.getPinPatternString());
        assertEquals("", new PioObj().getPinPatternString());
        // event 0 is deleted: the others move down one
        pio.adjustEmailIndex(new int[] {-1, 0, 1, 2, 3, 4, 5});
        // The events 1,4-6 are 1, 4, 5 and 6; the table maps each old index i to its entry at i,
        // giving 0, 3, 4 and 5.
        assertArrayEquals(new int[] {0, 3, 4, 5}, pio.getEmailIndex());

        // an older image may hold two profiles of one name
        KFileSystem kfs = new KFileSystem(config.buildImage());
        // Copies the first profile's file over the second's, so the image holds two profiles
        // called Shop-main-dialer and no Backup.
        kfs.putFile("np-p-1", kfs.getFile("np-p-0"));
        // The reader renames the duplicate by putting 2 in place of its last character, which
        // keeps the name at 16 characters.
        assertEquals(List.of("Shop-main-dialer", "Shop-main-diale2"), names(read(kfs.getImage())));
    }

    @Test
    public void removedProfilesLeaveSequencesAndTheDefault() throws Exception
    {
        Config config = minimalConfig();
        NetworkProfiles nps = config.getNetworkProfiles();
        ModemPppProfile modem = new ModemPppProfile("Dial");
        EthernetProfile lan = new EthernetProfile("LAN");
        SequenceProfile sequence = new SequenceProfile("Both", null);
        sequence.add(modem);
        sequence.add(lan);
        nps.add(modem);
        nps.add(lan);
        nps.add(sequence);

        // Removing the modem also drops it from the sequence and moves the default on to LAN.
        nps.remove(modem);

        assertSame(lan, nps.getDefault());
        Config read = read(config.buildImage());
        assertEquals(config, read);
        assertEquals(List.of("LAN", "Both"), names(read));

        nps.remove(lan);
        nps.remove(sequence);
        // With no profiles left there is no default; the next profile added becomes the default.
        assertNull(nps.getDefault());
        nps.add(modem);
        assertSame(modem, nps.getDefault());
        // A profile made without a name can be added and removed like any other.
        EthernetProfile unnamed = new EthernetProfile();
        nps.add(unnamed);
        nps.remove(unnamed);
        assertEquals(List.of("Dial"), names(config));
    }
}
