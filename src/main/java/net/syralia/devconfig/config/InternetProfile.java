/*
 * Adds IP settings to a network profile: DHCP versus static addressing, the addresses, firewall
 * mode, HTTP proxy, persistent-connection flag, up to four static routes and an authentication
 * method. writeFile appends these fields after the superclass bytes in a fixed order, and readFile
 * parses them in the same order starting at typeDataOffset, then stores the offset just past them
 * so a subclass can continue from there. The format version picks the fields: firewall is present
 * from version 2, and the persistent flag, routes and auth method from version 4. Layer-2
 * subclasses such as EthernetProfile build on this and add their own checks.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.Host;
import net.syralia.util.net.IPAddress;

/**
 * A configuration profile class pertaining to IP networking. This is a common
 * superclass for layer-2-specific classes.
 *
 */
abstract public class InternetProfile
    extends NetworkProfile
{

    //
    // Statics
    //

    private static final int DEFAULT_HTTP_PROXY_PORT = 80;    // same as HTTP...

    /**
     * Firewall 0 is shown as auto-detect by toString.
     */
    private static final int DEFAULT_FIREWALL_SETTING = 0;

    private static final boolean DEFAULT_PERSISTENT_CONNECTION = false;

    /**
     * Images older than this version have no firewall byte.
     */
    private static final int VERSION_WITH_FIREWALL = 2;

    /**
     * From this version the persistent flag, the static routes and the auth method are stored.
     */
    private static final int VERSION_4 = 4;

    /**
     * Size of the routes array, and the upper bound readFile accepts for the route count.
     */
    private static final int MAX_STATIC_ROUTES = 4;

    //
    // Fields
    //

    private boolean dynamicInfo;

    private IPAddress address;

    private IPAddress netmask;

    private IPAddress gateway;

    private IPAddress primaryDns;

    private IPAddress secondaryDns;

    private int firewall;

    private Host httpProxyHost;

    private int httpProxyPort;

    private boolean httpPersistentConnection;

    /**
     * Number of routes in use; readFile, toString, equals and the copy constructor only look at
     * routes[0] through routes[numRoutes - 1].
     */
    private int numRoutes;

    private SRoute routes[];

    private int authMethod;
    
    //
    // Constructors
    //

    public InternetProfile()
        {
            init();
        }

    public InternetProfile(String name)
        {
            super(name);
            init();
        }

    //
    // Perform initialization
    //

    private void init()
        {
            // New profiles default to dynamic info, so the static fields may stay null;
            // EthernetProfile only demands them when this is false.
            dynamicInfo = true;
            address = null;
            netmask = null;
            gateway = null;
            primaryDns = null;
            secondaryDns = null;
            firewall = DEFAULT_FIREWALL_SETTING;
            httpProxyHost = null;
            httpProxyPort = DEFAULT_HTTP_PROXY_PORT;
            httpPersistentConnection = DEFAULT_PERSISTENT_CONNECTION;
            numRoutes = 0;
            // All four slots are filled with empty SRoute objects up front, so readFile and the
            // setters can use any index below MAX_STATIC_ROUTES without a null check.
            routes = new SRoute[MAX_STATIC_ROUTES];
            for (int i = 0; i < MAX_STATIC_ROUTES; i ++)
                routes[i] = new SRoute();
            authMethod = 0;
        }

    /**
     * The address and proxy fields are plain reference assignments, so the copy refers to the same
     * IPAddress and Host objects as the source.
     */
    public InternetProfile(InternetProfile profile)
        {
            super(profile);
            dynamicInfo = profile.dynamicInfo;
            address = profile.address;
            netmask = profile.netmask;
            gateway = profile.gateway;
            primaryDns = profile.primaryDns;
            secondaryDns = profile.secondaryDns;
            firewall = profile.firewall;
            httpProxyHost = profile.httpProxyHost;
            httpProxyPort = profile.httpProxyPort;
            httpPersistentConnection = profile.httpPersistentConnection;
            numRoutes = profile.numRoutes;
            // Routes get fresh SRoute objects; only the first numRoutes are filled from the source
            // through getRoute/setRoute, and the rest stay empty.
            routes = new SRoute[MAX_STATIC_ROUTES];
            for (int i = 0; i < MAX_STATIC_ROUTES; i ++)
                routes[i] = new SRoute();
            for (int i = 0; i < numRoutes; i ++) {
                routes[i].setRoute(profile.routes[i].getRoute());
            }
            authMethod = profile.authMethod;
        }

    //
    // Getters/setters
    //

    public boolean isDynamicInfo()
        { return dynamicInfo; }

    public void setDynamicInfo(boolean dynamic)
        { dynamicInfo = dynamic; }

    public IPAddress getAddress()
        { return address; }

    public void setAddress(IPAddress ip)
        { address = ip; }

    public IPAddress getNetmask()
        { return netmask; }

    public void setNetmask(IPAddress ip)
        { netmask = ip; }

    public IPAddress getGateway()
        { return gateway; }

    public void setGateway(IPAddress ip)
        { gateway = ip; }

    public IPAddress getPrimaryDns()
        { return primaryDns; }

    public void setPrimaryDns(IPAddress ip)
        { primaryDns = ip; }

    public IPAddress getSecondaryDns()
        { return secondaryDns; }

    public void setSecondaryDns(IPAddress ip)
        { secondaryDns = ip; }

    public int getFirewall()
        { return firewall; }

    public void setFirewall(int value)
        { firewall = value; }

    public Host getProxyHost()
        { return httpProxyHost; }

    public void setProxyHost(Host host)
        { httpProxyHost = host; }

    public int getProxyPort()
        { return httpProxyPort; }

    public void setProxyPort(int port)
        {
            // -1 is accepted and means "no port"; it is written as 0 and read back as -1, so an
            // explicit port of 0 also comes back as -1.
            if ((port < -1) || (port > 65535))
                throw new IllegalArgumentException("Invalid port number "
                                                   + port + ".");

            this.httpProxyPort = port;
        }

    public boolean isPersistent()
        { return httpPersistentConnection; }

    public void setPersistent(boolean persistent)
        { httpPersistentConnection = persistent; }

    //
    // Byte parsing methods
    //

    byte[] writeFile(int version)
        throws Exception
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // The superclass bytes come first, which is where readFile expects typeDataOffset to
            // point.
            byte[] b = super.writeFile(version);

            os.write(b);

            // Order here must match readFile: flag, five addresses, optional firewall, proxy host,
            // port, then the version-4 fields.
            Util.writeBoolean(os, dynamicInfo);

            Util.writeIPAddress(os, address);

            Util.writeIPAddress(os, netmask);

            Util.writeIPAddress(os, gateway);

            Util.writeIPAddress(os, primaryDns);

            Util.writeIPAddress(os, secondaryDns);

            // A single byte, so only firewall values 0 to 255 fit.
            if (version >= VERSION_WITH_FIREWALL)
                ByteUtil.writeMultiByte(os, 1, firewall);

            String httpProxyHostString = null;

            if (httpProxyHost != null)
                httpProxyHostString = httpProxyHost.toString();

            // The host string goes out with a one-byte length prefix; readFile turns an empty
            // string back into a null host.
            Util.writeString(os, 1, httpProxyHostString);

            // Two bytes; an unset port (-1) is stored as 0.
            if (httpProxyPort != -1)
                ByteUtil.writeMultiByte(os, 2, httpProxyPort);

            else
                ByteUtil.writeMultiByte(os, 2, 0);

            if (version >= VERSION_4)
                Util.writeBoolean(os, httpPersistentConnection);

            if (version >= VERSION_4) {
                // The count is written as numRoutes, but the loop writes each slot whose
                // destination is set, so the reader stays aligned only when exactly numRoutes
                // slots have one.
                ByteUtil.writeMultiByte(os, 1, numRoutes);
                if (numRoutes > 0) {
                    for (int i = 0; i < MAX_STATIC_ROUTES; i ++) {
                        if (routes[i].getDestNet() != null) {
                            Util.writeIPAddress(os, routes[i].getDestNet());
                            Util.writeIPAddress(os, routes[i].getNetmask());
                            Util.writeIPAddress(os, routes[i].getGateway());
                            // Each route takes 4 + 4 + 4 + 1 = 13 bytes, the amount readFile adds
                            // per route.
                            ByteUtil.writeMultiByte(os, 1, routes[i].getMetric());
                        }
                    }
                }
                ByteUtil.writeMultiByte(os, 1, authMethod);
            }

            return os.toByteArray();
        }

    //
    // Config data methods
    //

    public void verifySettings()
        throws Exception
        {
            super.verifySettings();
        }

    void readFile(int version, byte[] f)
        throws Exception
        {
            // The superclass parses its own part first and leaves typeDataOffset at the start of
            // this class's bytes.
            super.readFile(version, f);

            int offset = typeDataOffset;

            ByteArrayInputStream is = new ByteArrayInputStream(f);

            // The stream is moved to that start, and offset is advanced in step with every read so
            // it can be stored back at the end.
            is.skip(offset);

            dynamicInfo = Util.readBoolean(is);

            offset ++;

            address = Util.readIPAddress(is);

            netmask = Util.readIPAddress(is);

            gateway = Util.readIPAddress(is);

            primaryDns = Util.readIPAddress(is);

            secondaryDns = Util.readIPAddress(is);

            // Five IP addresses at four bytes each make 20.
            offset += 20;

            if (version >= VERSION_WITH_FIREWALL)
            {
                byte[] b = new byte[1];

                is.read(b);

                offset += 1;

                firewall = ByteUtil.getMultiByte(b, 0, 1);
            }
            else
                firewall = DEFAULT_FIREWALL_SETTING;

            String httpProxyHostString = Util.readString(is, 1);

            // One length byte plus the encoded bytes; for example, "proxy" advances offset by
            // 1 + 5 = 6.
            offset += 1 + httpProxyHostString.getBytes().length;

            // An empty host string means no proxy was set.
            if (httpProxyHostString.length() == 0)
                httpProxyHost = null;

            else
                httpProxyHost = Host.create(httpProxyHostString);

            byte[] b = new byte[2];

            is.read(b);

            offset += 2;

            httpProxyPort = ByteUtil.getMultiByte(b, 0, 2);

            // A stored 0 is turned back into -1, the "no port" value.
            if (httpProxyPort == 0)
                httpProxyPort = -1;

            if (version >= VERSION_4)
            {
                httpPersistentConnection = Util.readBoolean(is);

                offset++;
            }
            else
                httpPersistentConnection = DEFAULT_PERSISTENT_CONNECTION;

            if (version >= VERSION_4) {
                byte[] c = new byte[1];
                is.read(c);
                offset += 1;
                numRoutes = ByteUtil.getMultiByte(c, 0, 1);
                // Rejects counts above the four preallocated slots; numRoutes is set to 0 before
                // the throw so later loops over routes stay inside the array.
                if ((numRoutes < 0) || (numRoutes > MAX_STATIC_ROUTES))
                {
                    int count = numRoutes;

                    numRoutes = 0;

                    throw new Exception("Invalid number of static routes "
                                        + count + ".");
                }
                for (int i = 0; i < numRoutes; i ++) {
                    routes[i].setDestNet(Util.readIPAddress(is));
                    routes[i].setNetmask(Util.readIPAddress(is));
                    routes[i].setGateway(Util.readIPAddress(is));
                    // the metric is stored in a single byte
                    routes[i].setMetric(is.read());
                    // 4 + 4 + 4 + 1 bytes per route.
                    offset += 13;
                }
                byte[] x = new byte[1];
                is.read(x);
                offset += 1;
                authMethod = ByteUtil.getMultiByte(x, 0, 1);
            }

            // Stored back so a subclass's readFile can start right after the last byte consumed
            // here.
            typeDataOffset = offset;
        }

    //
    // Misc
    //

    public String toString()
        {
            StringBuffer sb = new StringBuffer();

            sb.append(super.toString());

            sb.append("\n");

            sb.append("Dynamic info:  ");

            sb.append(dynamicInfo);

            sb.append("\n");

            sb.append("Address:       ");

            sb.append(address);

            sb.append("\n");

            sb.append("Netmask:       ");

            sb.append(netmask);

            sb.append("\n");

            sb.append("Gateway:       ");

            sb.append(gateway);

            sb.append("\n");

            sb.append("Primary DNS:   ");

            sb.append(primaryDns);

            sb.append("\n");

            sb.append("Secondary DNS: ");

            sb.append(secondaryDns);

            sb.append("\n");

            sb.append("Firewall:      ");

            String comment = "// Illegal Value";

            // Values 0 to 4 get a label; any other value keeps the "Illegal Value" text.
            switch (firewall)
            {
                case 0:
                    comment = " // Auto-detect (default)";
                    break;

                case 1:
                    comment = " // None";
                    break;

                case 2:
                    comment = " // Allow all outgoing TCP connections";
                    break;

                case 3:
                    comment = " // Allow outgoing HTTP connections";
                    break;

                case 4:
                    comment = " // Requires explicit HTTP proxy";
                    break;
            }

            sb.append(firewall + comment);

            sb.append("\n");

            sb.append("HTTP proxy:    ");

            if (httpProxyHost == null)
                sb.append("(not specified)");

            else
            {
                sb.append(httpProxyHost);

                // The port is appended only when it is not -1, so an unset port prints only the
                // host.
                if (httpProxyPort != -1)
                {
                    sb.append(":");

                    sb.append(httpProxyPort);
                }
            }

            sb.append("\n");

            sb.append("HTTP Persistent Connection: ");

            sb.append(httpPersistentConnection);

            sb.append("\n");

            sb.append("Static Routes:\n");

            if (numRoutes > 0) {
                sb.append("Destination Network  Netmask  Gateway  Metric\n");
                for (int i = 0; i < numRoutes; i ++) {
                    sb.append(routes[i].getDestNet() + "   ");
                    sb.append(routes[i].getNetmask() + "  ");
                    sb.append(routes[i].getGateway() + "  ");
                    sb.append(routes[i].getMetric() + "\n");
                }
            }
            else
                sb.append("     None\n");

            sb.append("802.1x Authentication:\n");
            // Only whether authMethod is positive changes this part of the output.
            if (authMethod > 0) {
                sb.append("Username: \n");
                sb.append("Password: \n");
            }
            else
                sb.append("     None.\n");

            return sb.toString();
        }

    public boolean equals(Object obj)
        {
            if (!(obj instanceof InternetProfile))
                return false;

            if (!(super.equals(obj)))
                return false;

            InternetProfile ip1 = this;

            InternetProfile ip2 = (InternetProfile) obj;

            if (ip1.dynamicInfo != ip2.dynamicInfo)
                return false;

            if (!TestUtil.refEquals(ip1.address, ip2.address))
                return false;

            if (!TestUtil.refEquals(ip1.netmask, ip2.netmask))
                return false;

            if (!TestUtil.refEquals(ip1.gateway, ip2.gateway))
                return false;

            if (!TestUtil.refEquals(ip1.primaryDns, ip2.primaryDns))
                return false;

            if (!TestUtil.refEquals(ip1.secondaryDns, ip2.secondaryDns))
                return false;

            if (ip1.firewall != ip2.firewall)
                return false;

            if (!TestUtil.refEquals(ip1.httpProxyHost, ip2.httpProxyHost))
                return false;

            if (ip1.httpProxyPort != ip2.httpProxyPort)
                return false;

            if (ip1.httpPersistentConnection != ip2.httpPersistentConnection)
                return false;

            // The route counts are compared first, so the loop below uses a bound that is valid
            // for both profiles.
            if (ip1.numRoutes != ip2.numRoutes || ip1.authMethod != ip2.authMethod)
                return false;

            // Only the routes in use are compared, field by field; unused slots are ignored.
            for (int i = 0; i < numRoutes; i ++) {
                SRoute r1 = ip1.routes[i];
                SRoute r2 = ip2.routes[i];
                if (!TestUtil.refEquals(r1.getDestNet(), r2.getDestNet())
                    || !TestUtil.refEquals(r1.getNetmask(), r2.getNetmask())
                    || !TestUtil.refEquals(r1.getGateway(), r2.getGateway())
                    || r1.getMetric() != r2.getMetric())
                    return false;
            }

            return true;
        }
}
