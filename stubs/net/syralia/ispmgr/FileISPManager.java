package net.syralia.ispmgr;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import net.syralia.util.net.IPAddress;

/**
 * Stand-in for the maker's ISP manager: a small working one whose data is one properties file
 * (stubs/isp.properties is a sample that describes the keys). It holds the ISP options, the dialing
 * profiles, an optional initial profile, and per device its profiles and its pending "updated
 * profiles" and "initial update" flags. The reset calls clear a flag in memory, not in the file.
 */
public class FileISPManager implements ISPManager
{
    private final Properties data = new Properties();

    public FileISPManager(File file) throws IOException
    {
        try (Reader in = new FileReader(file))
        {
            data.load(in);
        }
    }

    public boolean hasUpdatedDialingProfiles(String deviceId)
    {
        return Boolean.parseBoolean(data.getProperty("device." + deviceId + ".updated"));
    }

    public boolean needsInitialDialingProfileUpdate(String deviceId)
    {
        return Boolean.parseBoolean(data.getProperty("device." + deviceId + ".initial"));
    }

    public void resetUpdatedDialingProfiles(String deviceId)
    {
        data.remove("device." + deviceId + ".updated");
    }

    public void resetInitialDialingProfileUpdate(String deviceId)
    {
        data.remove("device." + deviceId + ".initial");
    }

    public DialingProfile getInitialDialingProfile(boolean refresh) throws ISPManagerException
    {
        String key = data.getProperty("initial");
        return key == null ? null : getProfile(key);
    }

    public Collection getDialingProfiles(String deviceId) throws ISPManagerException
    {
        List profiles = new ArrayList();
        StringTokenizer st = new StringTokenizer(data.getProperty("device." + deviceId + ".profiles", ""));
        while (st.hasMoreTokens())
            profiles.add(getProfile(st.nextToken()));
        return profiles;
    }

    public ISPOption getISPOption(Object isp) throws ISPManagerException
    {
        String type = data.getProperty("isp." + isp + ".type");
        if (type == null)
            throw new ISPManagerException("Unknown ISP \"" + isp + "\".");
        int ispType = Integer.parseInt(type);
        return () -> ispType;
    }

    private DialingProfile getProfile(String key) throws ISPManagerException
    {
        if (data.getProperty("profile." + key + ".name") == null)
            throw new ISPManagerException("Unknown dialing profile \"" + key + "\".");
        return new Profile("profile." + key + ".");
    }

    /**
     * A dialing profile read from the keys that start with its prefix.
     */
    private class Profile implements DialingProfile
    {
        private final String prefix;

        Profile(String prefix)
        {
            this.prefix = prefix;
        }

        private String get(String field)
        {
            return data.getProperty(prefix + field);
        }

        public String getName()
        {
            return get("name");
        }

        public String getCallWaitingPrefix()
        {
            return get("callwaiting");
        }

        public String getPbxPrefixSequence()
        {
            return data.getProperty(prefix + "pbx", "");
        }

        public Object getISP()
        {
            return get("isp");
        }

        public String getLoginName()
        {
            return get("login");
        }

        public String getLoginPassword()
        {
            return get("password");
        }

        public IPAddress getIPAddress()
        {
            return get("address") == null ? null : new IPAddress(get("address"));
        }

        public List getDNS()
        {
            ArrayList dns = new ArrayList();
            StringTokenizer st = new StringTokenizer(data.getProperty(prefix + "dns", ""));
            for (int i = 0; i < 2; i++)
                dns.add(st.hasMoreTokens() ? new IPAddress(st.nextToken()) : null);
            return dns;
        }

        public String getModemCountryCode()
        {
            return data.getProperty(prefix + "country", "us");
        }

        public boolean isDialtoneDetectionDisabled()
        {
            return Boolean.parseBoolean(get("no-dialtone-detection"));
        }

        public boolean isExternalDial()
        {
            return Boolean.parseBoolean(get("external-dial"));
        }

        public List getNumbers()
        {
            ArrayList numbers = new ArrayList();
            for (int i = 1; i <= 2; i++)
                numbers.add(get("number" + i) == null ? null
                    : new Number(get("number" + i), data.getProperty(prefix + "sequence" + i, "")));
            return numbers;
        }
    }

    private static class Number implements PhoneNumber
    {
        private final String number;

        private final List sequence = new ArrayList();

        /**
         * @param sequence the dialing sequence: byte values separated by white space
         */
        Number(String number, String sequence)
        {
            this.number = number;
            StringTokenizer st = new StringTokenizer(sequence);
            while (st.hasMoreTokens())
                this.sequence.add(Byte.valueOf((byte) Integer.parseInt(st.nextToken())));
        }

        public String getNumber()
        {
            return number;
        }

        public List getDialingSequenceList()
        {
            return sequence;
        }
    }
}
