package net.syralia.cm.example;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import net.syralia.cm.ConfigManager;
import net.syralia.cm.main.Plugin;
import net.syralia.cm.main.Startup;
import net.syralia.devconfig.config.Config;
import net.syralia.devconfig.config.EthernetProfile;
import net.syralia.devconfig.config.ModemPppProfile;
import net.syralia.dp.apicomp.Device;
import net.syralia.dp.apicomp.DeviceSession;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.ispmgr.FileISPManager;
import net.syralia.protocol.common.DeviceID;

/**
 * Does the appliance server's part for one device, with the stand-ins of stubs/: registers the
 * ISP manager, loads the plug-in as the server does, connects the device on "config-update",
 * waits for its session to end and saves the device's configuration image.
 * <p>
 * Arguments: the ISP data file, the device identifier and the device's image file. When the image
 * file does not exist, the device starts with a configuration built here.
 */
public class ServerExample
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 3)
        {
            System.err.println("Arguments: <ISP data file> <device identifier> <device image file>");
            return;
        }
        File imageFile = new File(args[2]);
        byte[] image = imageFile.exists() ? Files.readAllBytes(imageFile.toPath()) : startingImage(args[1]);

        ServerInfo si = ServerInfo.getInstance();
        si.registerExtension("ISPManager", new FileISPManager(new File(args[0])));
        Startup startup = new Startup();
        startup.start();
        new Plugin("net.syralia.cm");

        Device device = new Device(args[1], image);
        System.out.println("Network profiles before:\n" + readProfiles(device.getImage()) + "\n");
        DeviceSession session = si.connect("config-update", device);
        if (!session.awaitDone(10000))
            System.out.println("The session has not ended.");
        System.out.println("\nNetwork profiles after:\n" + readProfiles(device.getImage()));
        ConfigManager cm = (ConfigManager) si.getExtension("ConfigManager");
        System.out.println("\nDialing profiles updated: " + cm.wereDialingProfilesUpdated(session));

        Files.write(imageFile.toPath(), device.getImage());
        System.out.println("Saved the device's image in " + imageFile);
        startup.shutdown();
    }

    /**
     * Identity, an Ethernet profile and a modem profile, and the URL the device calls the server at.
     */
    private static byte[] startingImage(String deviceId) throws Exception
    {
        Config config = new Config();
        config.getIdentity().setDeviceID(new DeviceID(deviceId.getBytes()));
        config.getIdentity().setDeviceType("dialer");
        config.getNetworkProfiles().add(new EthernetProfile("LAN"));
        ModemPppProfile modem = new ModemPppProfile("Dial-up");
        modem.setPrimaryNumber("5550100");
        config.getNetworkProfiles().add(modem);
        config.getConnections().addClientInitUrl(new URL("http://localhost:8080/config-update"));
        return config.buildImage();
    }

    /**
     * The network profiles that an image holds.
     */
    private static String readProfiles(byte[] image) throws Exception
    {
        Config config = new Config();
        config.readImage(image);
        return config.getNetworkProfiles().toString();
    }
}
