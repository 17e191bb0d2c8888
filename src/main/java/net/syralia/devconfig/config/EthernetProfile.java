package net.syralia.devconfig.config;

/**
 * A configuration profile class pertaining to networking over Ethernet.
 *
 */
public class EthernetProfile extends InternetProfile
{

    //
    // Constructors
    //

    public EthernetProfile()
        {
            super();
            // The type is set after the superclass constructor runs, so it holds for every Ethernet
            // profile, including copies.
            setType(ETHERNET_TYPE);
        }

    public EthernetProfile(String name)
        {
            super(name);
            setType(ETHERNET_TYPE);
        }

    public EthernetProfile(EthernetProfile profile)
        {
            super(profile);
            setType(ETHERNET_TYPE);
        }

    //
    // Byte parsing methods
    //

    byte[] writeFile(int version)
        throws Exception
        {

            // Adds no fields of its own: the Ethernet record layout is exactly the InternetProfile
            // layout.
            return super.writeFile(version);
        }

    //
    // Config data methods
    //

    public void verifySettings()
        throws Exception
        {

            super.verifySettings();

            // With DHCP off, address, netmask, gateway and primary DNS are all required; the
            // secondary DNS may stay null.
            if (isDynamicInfo() == false)
            {
                // we must ensure static info, else the configuration is
                // inconsistent

                String msg = null;

                if ((getAddress() == null) ||
                    (getNetmask() == null) ||
                    (getGateway() == null) ||
                    (getPrimaryDns() == null))
                {
                    msg = "The '" + getName() + "' Network Profile does not "
                            + "use DHCP. "
                            + "An IP Address, Net Mask, Gateway, and Primary "
                            + "DNS must be specified.";

                    throw new Exception(msg);
                }
            }
        }

    void readFile(int version, byte[] f)
        throws Exception
        {
            super.readFile(version, f);
        }

    //
    // Misc
    //

    public String toString()
        {
            return super.toString();
        }

    public boolean equals(Object obj)
        {
            if (!(obj instanceof EthernetProfile))
                return false;

            if (!(super.equals(obj)))
                return false;

            return true;
        }
}
