/*
 * Keeps the device's identity (device ID, device type and an optional MAC address) and stores each
 * in its own file, "id", "dt" and "mac", in the configuration file system. Writing and reading
 * both require the ID and type and throw an Exception when either is missing, while the MAC file
 * is written and read only when present. Config shares one Identity instance with its Security and
 * Connections sections.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.protocol.common.DeviceID;
import net.syralia.util.TestUtil;
import net.syralia.util.net.EtherAddress;

/**
 * A class to handle configuration data related to identity.
 *
 */
public class Identity extends ConfigItem
{

    //
    // Statics
    //

    private static final String DEVICE_ID_FILENAME = "id";

    private static final String DEVICE_TYPE_FILENAME = "dt";

    private static final String MAC_FILENAME = "mac";

    //
    // Fields
    //

    private DeviceID deviceId;

    private String deviceType;

    private EtherAddress mac;

    //
    // Constructors
    //

    public Identity()
        {
            super("Identity");
        }

    /**
     * Builds the identity straight from an image; it throws if the "id" or "dt" file is missing.
     */
    protected Identity(KFileSystem kfs)
        throws Exception
        {
            super("Identity");

            readItemsFromFileSys(kfs);
        }

    //
    // Getters/setters
    //

    public DeviceID getDeviceID()
        { return deviceId; }

    public void setDeviceID(DeviceID id)
        { deviceId = id; }

    public String getDeviceType()
        { return deviceType; }

    public void setDeviceType(String type)
        { deviceType = type; }

    public EtherAddress getMacAddress()
        { return mac; }

    public void setMacAddress(EtherAddress address)
        { mac = address; }

    //
    // I/O
    //

    void addItemsToFileSys(KFileSystem kfs)
        throws Exception
        {
            // Checked before any file is written, so a missing ID leaves the file system
            // untouched.
            if (deviceId == null)
                throw new Exception("No device ID specified.");

            kfs.putFile(DEVICE_ID_FILENAME, deviceId.getBytes());

            // When only the type is missing, the "id" file has already been put before this
            // throws.
            if (deviceType == null)
                throw new Exception("No device type specified.");

            kfs.putFile(DEVICE_TYPE_FILENAME, deviceType.getBytes());

            // The MAC is optional; when it is null no "mac" file is written at all.
            if (mac != null)
                kfs.putFile(MAC_FILENAME, mac.getBytes());
        }

    void readItemsFromFileSys(KFileSystem kfs)
        throws Exception
        {
            // The ID is required; an image without an "id" file fails here, before the type is
            // looked at.
            byte[] idBytes = kfs.getFile(DEVICE_ID_FILENAME);

            if (idBytes == null)
                throw new Exception("No device ID specified.");

            deviceId = new DeviceID(idBytes);

            byte[] dtBytes = kfs.getFile(DEVICE_TYPE_FILENAME);

            if (dtBytes == null)
                throw new Exception("No device type specified.");

            // Decodes with the platform default charset, the same one getBytes() uses when
            // writing.
            deviceType = new String(dtBytes);

            byte[] macBytes = kfs.getFile(MAC_FILENAME);

            // When the image has no "mac" file, mac keeps whatever value it already had instead of
            // being reset to null.
            if (macBytes != null)
                mac = new EtherAddress(macBytes);
        }

    //
    // Misc
    //

    public boolean equals(Object obj)
        {
            if (!(obj instanceof Identity))
                return false;

            Identity i1 = this;

            Identity i2 = (Identity) obj;

            // Each of the three fields is compared with TestUtil.refEquals; any mismatch makes the
            // identities unequal.
            if (!TestUtil.refEquals(i1.deviceId, i2.deviceId))
                return false;

            if (!TestUtil.refEquals(i1.deviceType, i2.deviceType))
                return false;

            if (!TestUtil.refEquals(i1.mac, i2.mac))
                return false;

            return true;
        }

    public String toString()
        {
            StringBuffer sb = new StringBuffer();

            sb.append("Device ID:   ");

            sb.append(deviceId);

            sb.append("\n");

            sb.append("Device type: ");

            sb.append(deviceType);

            sb.append("\n");

            sb.append("MAC address: ");

            sb.append(mac);

            return sb.toString();
        }
}
