/*
 * Holds the whole device configuration as a fixed set of sections and converts it to and from a
 * KFileSystem image. The constructor creates each section, wires the shared Identity into Security
 * and Connections, and hands every section the same Version object. buildImage asks each section
 * in list order to write its files into a new file system and returns the image. readImage parses
 * an image and has each section read its files back, with Version read first. Any failure in a
 * section is rethrown as a plain Exception whose message names that section.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.devconfig.fs.KFileSystemImageException;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.lang.ThrowableUtil;

/**
 * The root of all things configuration.
 *
 */
public class Config extends ConfigItem
{
    //
    // Statics
    //

    private static final int SIZE_DEFAULT = 64 * 1024;

    //
    // Fields
    //

    // section objects

    private Security security = new Security();

    private Identity identity = new Identity();

    private ApplianceInterface applianceInterface = new ApplianceInterface();

    private TransparentSerial transparentSerial = new TransparentSerial();

    private Firmware firmware = new Firmware();

    private NetworkProfiles networkProfiles = new NetworkProfiles();

    private KeepAlive keepAlive = new KeepAlive();

    private Version version = new Version();

    private Connections connections = new Connections();

    /**
     * Unlike the other sections, this one is created in the constructor, before it is added to
     * configItems.
     */
    private AccessControlList acl;

    private Application application = new Application();

    /**
     * Holds every section in a fixed order, which sets the order of writing, reading, the toString
     * sections and the equals comparison.
     */
    private List configItems;

    //
    // Constructor
    //

    public Config()
        {
            // some references

            acl = new AccessControlList();

            // Security and Connections get the same Identity instance that getIdentity() returns,
            // so changes made through either path are seen by both.
            security.setIdentity(identity);

            connections.setIdentity(identity);

            // initialize list of configItems

            configItems = new ArrayList();

            // Eleven sections are added here; changing this order changes the order in which files
            // are written and in which read errors are reported.
            configItems.add(security);
            configItems.add(identity);
            configItems.add(applianceInterface);
            configItems.add(transparentSerial);
            configItems.add(firmware);
            configItems.add(networkProfiles);
            configItems.add(keepAlive);
            configItems.add(version);
            configItems.add(connections);
            configItems.add(acl);
            configItems.add(application);

            // give the Version object to every ConfigItem

            Iterator i = configItems.iterator();

            // Every section, Version included, gets the same Version reference, so a version read
            // in readItemsFromFileSys is visible to all sections through their inherited version
            // field.
            while (i.hasNext())
            {
                ConfigItem configItem = (ConfigItem) i.next();

                configItem.setVersion(version);
            }
        }

    //
    // Getter methods for configuration sections
    //

    public Security getSecurity()
        { return security; }

    public Identity getIdentity()
        { return identity; }

    public ApplianceInterface getApplianceInterface()
        { return applianceInterface; }

    public TransparentSerial getTransparentSerial()
        { return transparentSerial; }

    public Firmware getFirmware()
        { return firmware; }

    public NetworkProfiles getNetworkProfiles()
        { return networkProfiles; }

    public Version getVersion()
        { return version; }

    public KeepAlive getKeepAlive()
        { return keepAlive; }

    public Connections getConnections()
        { return connections; }

    public AccessControlList getACL()
        { return acl; }

    public Application getApplication()
        { return application; }

    //
    // Building and parsing Filesystem representation
    //

    public byte[] buildImage()
        throws Exception
        {
            // Creates an empty file system with SIZE_DEFAULT capacity, which is 64 * 1024 = 65536.
            KFileSystem kfs = new KFileSystem(SIZE_DEFAULT);

            addItemsToFileSys(kfs);

            return kfs.getImage();
        }

    public void readImage(byte[] fsData)
        throws Exception
        {
            KFileSystem kfs;

            try
            {
                // Parsing the raw bytes can fail with KFileSystemImageException; only its message
                // is kept in the plain Exception thrown below.
                kfs = new KFileSystem(fsData);
            }
            catch (KFileSystemImageException e)
            {
                throw new Exception("Couldn't read image: "
                                    + e.getMessage());
            }

            // Only reached once the image has parsed, so the sections always see a complete file
            // system.
            readItemsFromFileSys(kfs);
        }

    void addItemsToFileSys(KFileSystem kfs)
        throws Exception
        {
            Iterator i = configItems.iterator();

            while (i.hasNext())
            {
                ConfigItem configItem = (ConfigItem) i.next();

                // The following code wraps exception messages with a string
                // stating the name of the ConfigItem which had a problem. 

                try
                {
                    configItem.addItemsToFileSys(kfs);
                }
                catch (Exception e)
                {
                    // For example, a failure in Firmware with message "bad" becomes "There is a
                    // problem with the Firmware information: bad", and a null message gives "...
                    // Firmware information." instead.
                    String msg = "There is a problem with the "
                            + configItem.getName() + " information";

                    String eMsg = e.getMessage();

                    if (eMsg != null)
                        msg += ": " + eMsg;

                    else
                        msg += ".";

                    throw new Exception(msg);
                }
            }
        }

    void readItemsFromFileSys(KFileSystem kfs)
        throws Exception
        {
            // special handling for version

            try
            {
                // Version is read before the loop so version.get() holds the image's value when a
                // later section fails and its message is built.
                version.readItemsFromFileSys(kfs);
            }
            catch (Exception e)
            {
                String msg = "There is a problem with the version information:\n"
                             + StringUtil.wrapWords(e.getMessage(), 70, "     ");

                throw new Exception(msg);
            }

            // the rest

            Iterator i = configItems.iterator();

            // Version is also in configItems, so the loop reads it again in its list position.
            while (i.hasNext())
            {
                ConfigItem configItem = (ConfigItem) i.next();

                // we wrap exception messages with a string stating the name
                // ConfigItem which had a problem

                try
                {
                    configItem.readItemsFromFileSys(kfs);
                }
                catch (Exception e)
                {
                    String eMsg = e.getMessage();

                    // Falls back to toString() so the message is never "null" when the exception
                    // carries no message.
                    if (eMsg == null)
                        eMsg = e.toString();

                    // The message is the section name and version, the cause wrapped at 70 columns
                    // with a five-space indent, then the full stack trace after a "Details:"
                    // heading.
                    String msg = "There is a problem with the "
                                 + configItem.getName()
                                 + " information in this version "
                                 + version.get() + " configuration:\n"
                                 + StringUtil.wrapWords(eMsg, 70, "     ")
                                 + "\n\nDetails:\n"
                                 + ThrowableUtil.getStackTrace(e);

                    throw new Exception(msg);
                }
            }
        }

    //
    // Misc
    //

    public String toString()
        {
            StringBuffer sb = new StringBuffer();

            sb.append("Config\n");
            sb.append("======\n");

            Iterator i = configItems.iterator();

            while (i.hasNext())
            {
                ConfigItem configItem = (ConfigItem) i.next();

                sb.append("\n");
                sb.append(configItem.getName());
                sb.append("\n");
                sb.append("----------------------------------------\n");
                sb.append(configItem.toString());
                sb.append("\n");
            }

            return sb.toString();
        }

    public boolean equals(Object obj)
        {
            if (!(obj instanceof Config))
                return false;

            Config c1 = this;

            Config c2 = (Config) obj;

            // List.equals compares the two lists element by element in order, so the result
            // depends on each section's own equals.
            if (!c1.configItems.equals(c2.configItems))
                return false;

            return true;
        }
}
