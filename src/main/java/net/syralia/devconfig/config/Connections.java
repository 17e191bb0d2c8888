package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.security.KeyMgmt;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.lang.exception.OverflowException;
import net.syralia.util.security.KeyHelper;

/**
 * Connection settings stored as a set of small files in a KFileSystem. The files written and read
 * depend on version.get(): "dests" only for version 0, server-init, timed and client-init files
 * from version 1, the reconnect timeout from 2, and the DCTIP serial and network files from 3.
 */
public class Connections extends ConfigItem
{

    //=======================================================================
    //
    // Constants which define version parameters.
    //
    //=======================================================================

    private final boolean Debug = false;

    // Version of this config file which introduced the server init parameters.
    //
    // We now call this our default version.
    //

    private static final int DESTS_VERSION   = 0;
    private static final int DEFAULT_VERSION = 1;

    public static final int VERSION_WITH_RECONNECT_TIMEOUT = 2;

    public static final int VERSION_WITH_DCTIP = 3;

    //=======================================================================
    //
    // The filenames.
    //
    //=======================================================================

    //
    // File name prefix.
    //

    private static final String FILENAME_PREFIX = "c-";

    //
    // Connections timeout.
    //

    private static final String START_ON_BOOT_TIMEOUT_FILENAME
                                        = "c-sob-to";

    //
    // All server-initiated filenames start with this prefix.
    //

    private static final String SERVER_INIT_PREFIX = "c-si-";

    //
    // Server-initiated settings.
    //
    // These include:
    //
    // One start on boot flag.
    //
    // One on/off flag for LKA.
    //

    private static final String SERVER_INIT_START_ON_BOOT_FILENAME
                                        = "c-si-sob";
    private static final String SERVER_INIT_LKA_ON_FILENAME
                                        = "c-si-lka-on";

    //
    // A sequence of LKA URLs.
    //

    private static final String SERVER_INIT_LKA_URLS_FILENAME
                                        = "c-si-lka-urls";

    //
    // All timed filenames begin with this prefix.
    //

    private static final String TIMED_PREFIX = "c-t-";

    //
    // The filenames for timed parameters.
    //

    private static final String TIMED_START_ON_BOOT_FILENAME
                                        = "c-t-sob";
    private static final String TIMED_URLS_FILENAME
                                        = "c-t-urls";
    private static final String TIMED_PERIOD_FILENAME
                                        = "c-t-p";
    private static final String TIMED_OFFSET_FILENAME
                                        = "c-t-o";

    //
    // Client-initiated settings.
    //
    // These include:
    //
    // One start on boot flag.
    //
    // One timeout value.
    //

    //
    // All client-initiated filenames begin with this prefix.
    //

    private static final String CLIENT_INIT_PREFIX        = "c-ci-";

    //
    // Client-initiated parameters.
    //

    private static final String CLIENT_INIT_START_ON_BOOT_FILENAME
                                                          = "c-ci-sob";
    private static final String CLIENT_INIT_URLS_FILENAME = "c-ci-urls";
    private static final String CLIENT_INIT_TIMEOUT_FILENAME
                                                          = "c-ci-to";

    //
    // Version 2, add reconnection timeout.
    //

    private static final String CLIENT_RECONNECT_TIMEOUT_FILENAME = "c-ci-r-to";

    //
    // The URL sequence file used by version 0.
    //

    private static final String CONNECTIONS_FILENAME      = "dests";

    //
    // Filename Prefixes used to store several different
    // 'Configure a Connection' parameters.
    //

    private static final String DCTIP_SERIAL_PREFIX       = "c-dcts-";
    private static final String DCTIP_NETWORK_PREFIX      = "c-dctip-";

    //
    // 'DCT-Over-Serial Connector' Parameters
    //

    //
    // If this file doesn't exist, it means the connector is disabled
    //

    private static final String DCTIP_SERIAL_START_ON_BOOT_TIMEOUT_FILENAME
                                                          = "c-dcts-to";

    //
    // If one of these 2 files doesn't exist, it means the default
    // values are specified to be used.
    //

    private static final String DCTIP_SERIAL_PORT_FILENAME
                                                          = "c-dcts-p";
    private static final String DCTIP_SERIAL_BAUD_FILENAME
                                                          = "c-dcts-b";

    //
    // 'DCT-Over-Network Connector' Parameters
    //

    private static final String DCTIP_NETWORK_START_ON_BOOT_FILENAME
                                                          = "c-dctip-to";

    //
    // KEK, KGK, and Seed are derived when a master key gets set.
    // The KEK, KGK, and Seed are stored in this file, not the master key.
    //

    private static final String DCTIP_NETWORK_KEY_FILENAME
                                                          = "c-dctip-keys";

    //
    // Byte length of the stored timeout values.
    //

    private static final int TIMEOUT_LENGTH  = 2;

    //
    // Byte length of the length prefix of each stored URL.
    //

    private static final int URL_LEN_LENGTH = 2;

    //
    // Byte lengths of the stored timed period and offset values.
    //

    private static final int TIMED_PERIOD_LENGTH = 2;
    private static final int TIMED_OFFSET_LENGTH = 1;

    //
    // Definitions for DCTIP network configuration file
    //

    // Lengths

    private static final int DCTIP_NETWORK_KEY_LENGTH = 32; // 256 bits

    private static final int DCTIP_NETWORK_SEED_LENGTH   = 16;   // 128 bits
    private static final int DCTIP_NETWORK_MASTER_ENCRYPT_KEY_LENGTH = 272;

    // Indices

    private static final int DCTIP_NETWORK_KEK_INDEX = 0;
    /**
     * The keys file layout is KEK at bytes 0-31, KGK at 32-63 and Seed at 64-79. That makes
     * DCTIP_NETWORK_KEYS_LENGTH 32 + 32 + 16 = 80 bytes. Reads and writes both use these indices,
     * so changing a length moves every later field.
     */
    private static final int DCTIP_NETWORK_KGK_INDEX =
                         DCTIP_NETWORK_KEK_INDEX + DCTIP_NETWORK_KEY_LENGTH;
    private static final int DCTIP_NETWORK_SEED_INDEX =
                         DCTIP_NETWORK_KGK_INDEX + DCTIP_NETWORK_KEY_LENGTH;
    /**
     * A stored keys file must be exactly this many bytes (80), or the read fails.
     */
    private static final int DCTIP_NETWORK_KEYS_LENGTH =
                         DCTIP_NETWORK_SEED_INDEX + DCTIP_NETWORK_SEED_LENGTH;



    //=======================================================================
    //
    // End of constants for the file system.
    //
    //=======================================================================

    //
    // This value indicates we want to wait forever for a connection.
    //

    public static final int WAIT_FOREVER_TIMEOUT = -32768;

    //
    // Timeout limits.
    //

    private static final int MIN_TIMEOUT = 0;
    private static final int MAX_TIMEOUT = 32767;

    //
    // Default timeout values.
    //

    private static final int DEFAULT_START_ON_BOOT_TIMEOUT = -32768;

    private static final int DEFAULT_CLIENT_INIT_TIMEOUT = -32768;

    private static final int DEFAULT_CLIENT_RECONNECT_TIMEOUT = -32768;

    //
    // Period limits.
    //

    private static final int MIN_PERIOD = 0;
    private static final int MAX_PERIOD = (1 << 16) - 1;

    //
    // The valued defined for our offset modes.
    //

    public static final int TIMED_OFFSET_NONE   = 0;
    public static final int TIMED_OFFSET_PERIOD = 1;
    public static final int TIMED_OFFSET_RANDOM = 2;

    //
    // Maximum number of URLs in each of our URL lists.
    //

    private static final int MAX_URLS = 10;

    //
    // The index of the integer which specifies the number of URLs.
    //

    private static final int NUMBER_OF_URLS_INDEX = 0;

    //
    // The maximum number of bytes we will allow in a URL.
    //

    private static final int MAX_URL_LENGTH = 255;

    // ======================================================================
    //
    // Definitions for the default serial configure connection parameters.
    //

    public static final int DCTIP_SERIAL_DEFAULT_BAUD                   = 9600;
    public static final int DCTIP_SERIAL_DEFAULT_PORT                   = 0;
    public static final int DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED   = -1;

    //
    // All our instance variables.
    //

    private int startOnBootTimeout;

    private boolean serverInitStartOnBoot;
    private boolean serverInitLkaOn;

    //
    // Our LKA URLs.
    //
    // A list of URL objects.
    //

    private List serverInitLkaUrls;

    private boolean timedStartOnBoot;

    //
    // Our timed URLs are held in a list of URL objects.
    //

    private List timedUrls;

    private int timedPeriod;
    private int timedOffset;

    private boolean clientInitStartOnBoot;

    //
    // Our client-initiated URLs are held in a list of URL objects.
    //

    private List clientInitUrls;

    private int clientInitTimeout;

    // Version 2

    private int clientInitReconnectTimeout;

    // Version 3
    // Serial configure Connection parameters:  If an SOB time-out value is
    // set, then connection will be enabled.
    private int dctipSerialStartOnBootTimeout
                            = DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED;
    private int dctipSerialPort = DCTIP_SERIAL_DEFAULT_PORT;

    private int dctipSerialBaud = DCTIP_SERIAL_DEFAULT_BAUD;

    // Network configure Connection parameters:
    private boolean dctipNetworkStartOnBoot = false;

    private boolean dctipKekSet = false;
    private byte[]  dctipKek = new byte[0];
    private byte[]  dctipKgk = new byte[0];
    private byte[]  dctipSeed = new byte[0];

    // We need to make this reference to our identity in order to get
    // the ID for the stratified key function.
    private Identity identity;

    // ========  Constructors. ========

    public Connections()
    {
        super("Connections");
        init();
    }

    /**
     * Fields start at their defaults and are then overwritten from the files. Any file read
     * failure propagates out of the constructor.
     */
    protected Connections(KFileSystem kfs) throws Exception
    {
        super("Connections");
        init();
        readItemsFromFileSys(kfs);
    }

    // ========  Public methods. ========

    private void init()
    {
        // The DCTIP fields are not reset here. They keep their field initializers: serial disabled
        // at -1, port 0, baud 9600, no network keys.
        startOnBootTimeout = DEFAULT_START_ON_BOOT_TIMEOUT;

        serverInitStartOnBoot = false;
        serverInitLkaOn = false;
        serverInitLkaUrls = new ArrayList();

        timedStartOnBoot = false;
        timedUrls = new ArrayList();
        timedPeriod = 5;
        timedOffset = TIMED_OFFSET_RANDOM;

        // Client-init start-on-boot defaults to true with an empty URL list. verifySettings
        // therefore rejects a fresh instance until a client URL is added or the flag is cleared.
        clientInitStartOnBoot = true;
        clientInitUrls = new ArrayList();
        clientInitTimeout = DEFAULT_CLIENT_INIT_TIMEOUT;

        clientInitReconnectTimeout = DEFAULT_CLIENT_RECONNECT_TIMEOUT;
    }

    //
    // Get and set the boot connection timeout value.
    //

    public void setStartOnBootTimeout(int timeout)
    {
        // Valid values are 0 to 32767 seconds, or exactly -32768 for wait forever. Anything from
        // -1 to -32767 is rejected. Every accepted value fits the signed two-byte field written to
        // the file.
        if(timeout != WAIT_FOREVER_TIMEOUT)
        {
            if((timeout < MIN_TIMEOUT) || (timeout > MAX_TIMEOUT))
                throw new IllegalArgumentException("Bad timeout.");
        }
        startOnBootTimeout = timeout;
    }

    public int getStartOnBootTimeout()
    {
        return startOnBootTimeout;
    }

    //
    // Get and set the server init start on boot flag.
    //

    public void setServerInitStartOnBoot(boolean b)
    {
        serverInitStartOnBoot = b;
    }

    public boolean isServerInitStartOnBoot()
    {
        return serverInitStartOnBoot;
    }

    //
    // Get and set the server init LKA on flag.
    //

    public void setServerInitLkaOn(boolean b)
    {
        serverInitLkaOn = b;
    }

    public boolean isServerInitLkaOn()
    {
        return serverInitLkaOn;
    }

    //
    // Add an LKA URL.
    //

    public void addServerInitLkaUrl(URL u)
    {
        if(u == null)
        {
           String msg =  "URL must not be null.";
           throw new NullPointerException(msg);
        }
        // The list is capped at MAX_URLS so its count fits the single count byte written to the
        // file. The length check counts the characters of the string form against 255.
        if(serverInitLkaUrls.size() == MAX_URLS)
        {
           String msg = "Too many URLs.";
           throw new OverflowException(msg);
        }
        String str = u.toString();
        if(str.length() > MAX_URL_LENGTH)
        {
           String msg = "URL is too long.";
           throw new IllegalArgumentException(msg);
        }
        serverInitLkaUrls.add(u);
    }

    public void clearServerInitLkaUrls()
    {
        serverInitLkaUrls.clear();
    }

    public URL getServerInitLkaUrl(int i)
    {
        return (URL) serverInitLkaUrls.get(i);
    }

    public Iterator serverInitLkaUrlsIterator()
    {
        return serverInitLkaUrls.iterator();
    }

    public int getServerInitLkaUrlsSize()
    {
        return serverInitLkaUrls.size();
    }

    //
    // Get and set the timed start on boot flag.
    //

    public void setTimedStartOnBoot(boolean b)
    {
        timedStartOnBoot = b;
    }

    public boolean isTimedStartOnBoot()
    {
        return timedStartOnBoot;
    }

    //
    // Add a timed URL.
    //

    public void addTimedUrl(URL u)
    {
        if(u == null)
        {
           String msg =  "URL must not be null.";
           throw new NullPointerException(msg);
        }
        // The same count and length limits as the LKA URLs.
        if(timedUrls.size() == MAX_URLS)
        {
           String msg = "Too many URLs.";
           throw new OverflowException(msg);
        }
        String str = u.toString();
        if(str.length() > MAX_URL_LENGTH)
        {
           String msg = "URL is too long.";
           throw new IllegalArgumentException(msg);
        }
        timedUrls.add(u);
    }

    public void clearTimedUrls()
    {
        timedUrls.clear();
    }

    public URL getTimedUrl(int i)
    {
        return (URL) timedUrls.get(i);
    }

    public Iterator timedUrlsIterator()
    {
        return timedUrls.iterator();
    }

    public int getTimedUrlsSize()
    {
        return timedUrls.size();
    }

    //
    // Get and set the timed period.
    //

    public void setTimedPeriod(int period)
    {
        // The range is 0 to 65535, the full unsigned range of the two-byte period field.
        if((period < MIN_PERIOD) || (period > MAX_PERIOD))
            throw new IllegalArgumentException("Bad period.");
        timedPeriod = period;
    }

    public int getTimedPeriod()
    {
        return timedPeriod;
    }

    //
    // Get and set the timed offset.
    //

    public void setTimedOffset(int offset)
    {
        // Only the three TIMED_OFFSET_* values are allowed. Each fits the one-byte field written
        // to the file.
        if((offset != TIMED_OFFSET_NONE)
            && (offset != TIMED_OFFSET_PERIOD)
            && (offset != TIMED_OFFSET_RANDOM))
        {
            throw new IllegalArgumentException("Bad offset.");
        }
        timedOffset = offset;
    }

    public int getTimedOffset()
    {
        return timedOffset;
    }

    //
    // Get and set the client-init start on boot flag.
    //

    public void setClientInitStartOnBoot(boolean b)
    {
        clientInitStartOnBoot = b;
    }

    public boolean isClientInitStartOnBoot()
    {
        return clientInitStartOnBoot;
    }

    //
    // Add a client-init URL.
    //

    public void addClientInitUrl(URL u)
    {
        if(u == null)
        {
           String msg =  "URL must not be null.";
           throw new NullPointerException(msg);
        }
        // The same count and length limits as the LKA URLs.
        if(clientInitUrls.size() == MAX_URLS)
        {
           String msg = "Too many URLs.";
           throw new OverflowException(msg);
        }
        String str = u.toString();
        if(str.length() > MAX_URL_LENGTH)
        {
           String msg = "URL is too long.";
           throw new IllegalArgumentException(msg);
        }
        clientInitUrls.add(u);
    }

    public void clearClientInitUrls()
    {
        clientInitUrls.clear();
    }

    public URL getClientInitUrl(int i)
    {
        return (URL) clientInitUrls.get(i);
    }

    public Iterator clientInitUrlsIterator()
    {
        return clientInitUrls.iterator();
    }

    public int getClientInitUrlsSize()
    {
        return clientInitUrls.size();
    }

    //
    // Get and set the client-init timeout.
    //

    public void setClientInitTimeout(int timeout)
    {
        // The same rule as the start-on-boot timeout: 0 to 32767, or -32768.
        if(timeout != WAIT_FOREVER_TIMEOUT)
        {
            if((timeout < MIN_TIMEOUT) || (timeout > MAX_TIMEOUT))
                throw new IllegalArgumentException("Bad timeout.");
        }
        clientInitTimeout = timeout;
    }

    public int getClientInitTimeout()
    {
        return clientInitTimeout;
    }

    //
    // Get and set the client-init reconnect timeout.
    //

    public void setClientInitReconnectTimeout(int timeout)
    {
        // The same rule as the start-on-boot timeout: 0 to 32767, or -32768.
        if(timeout != WAIT_FOREVER_TIMEOUT)
        {
            if((timeout < MIN_TIMEOUT) || (timeout > MAX_TIMEOUT))
                throw new IllegalArgumentException("Bad reconnect timeout.");
        }
        clientInitReconnectTimeout = timeout;
    }

    public int getClientInitReconnectTimeout()
    {
        return clientInitReconnectTimeout;
    }

    //
    // Get and set the serial start-on-boot timeout.
    //

    public void setDctipSerialStartOnBootTimeout(int timeout)
    {
        // Any non-negative value enables the serial connector. Negative values can only be set
        // through disableDctipSerialStartOnBootTimeout, which uses -1.
        if(timeout < 0)
        {
            throw new IllegalArgumentException("Bad timeout.");
        }
        dctipSerialStartOnBootTimeout = timeout;
    }

    public void disableDctipSerialStartOnBootTimeout()
    {
        dctipSerialStartOnBootTimeout = DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED;
    }

    //
    // Get serial start-on-boot timeout
    // Returns a negative value if disabled
    //

    public int getDctipSerialStartOnBootTimeout()
    {
        return dctipSerialStartOnBootTimeout;
    }

    //
    // Get and set the serial port of the serial connector.
    //

    public void setDctipSerialPort(int port)
    {
        if(port < 0)
        {
            throw new IllegalArgumentException("Bad port specified (" + port +
                                                        ")");
        }

        dctipSerialPort = port;
    }

    public int getDctipSerialPort()
    {
        return dctipSerialPort;
    }

    //
    // Get and set the serial baud rate of the serial connector.
    //

    public void setDctipSerialBaud(int baud)
    {
        if(baud < 0)
        {
            throw new IllegalArgumentException("Bad baud specified (" + baud +
                                                        ")");
        }

        dctipSerialBaud = baud;
    }

    public int getDctipSerialBaud()
    {
        return dctipSerialBaud;
    }

    //
    // Get and set the start on boot flag of the network DCT connector.
    //

    public void setDctipNetworkStartOnBoot(boolean tf)
    {
        dctipNetworkStartOnBoot = tf;
    }

    public boolean getDctipNetworkStartOnBoot()
    {
        return dctipNetworkStartOnBoot;
    }

    //
    // Get whether we are currently using security with our network connector.
    //

    public boolean getDctipNetworkKek()
    {
        // Reports whether a master key has been set or loaded. It does not return the key bytes.
        return dctipKekSet;
    }

    //
    // Set the encrypted master key used for DCTIP connections.
    //

    public void setDctipNetworkEncryptedMasterKey(byte[] emk)
    {
        if(emk == null)
        {
            setDctipNetworkMasterKey(null);
            return;
        }

        //
        // Reject a key of the wrong length.
        //

        if(emk.length != DCTIP_NETWORK_MASTER_ENCRYPT_KEY_LENGTH)
        {
            String msg =  "Encrypted master key is incorrect length.";
            throw new IllegalArgumentException(msg);
        }

        //
        // Decrypt the key.
        //

        byte[] mk = KeyMgmt.decryptMasterKey(emk);

        //
        // Set the master key in our KEK, KGK, and Seed values.
        //

        setDctipNetworkMasterKey(mk);
    }

    //
    // Set the master key used for DCTIP connections.
    //

    public void setDctipNetworkMasterKey(byte[] mk)
    {
        // A null key clears all three values and marks security as off. The arrays go back to
        // length 0, which the writer and toString use as the "no security" test.
        if(mk == null)
        {
            dctipKekSet     = false;
            dctipKek        = new byte[0];
            dctipKgk        = new byte[0];
            dctipSeed       = new byte[0];
            return;
        }

        //
        // Calculate a stratified key based on the master key.
        //

        byte[] id = identity.getDeviceID().getBytes();
        // This dereferences identity, so setIdentity must have been called before a non-null
        // master key is set. The KEK is taken from the first 32 bytes of the stratified key, so
        // the same master key and device ID always give the same KEK.
        byte[] sk = KeyHelper.getStratifiedKey(mk, id);

        //
        // Pick off the KEK.
        //

        dctipKek = new byte[DCTIP_NETWORK_KEY_LENGTH];
        System.arraycopy(sk, 0, dctipKek, 0, dctipKek.length);

        //
        // Pick off two random values from a cryptographic random source.
        // WARNING: We are not taking steps to guarantee the uniqueness
        // of these two values.
        //

        SecureRandom rng = new SecureRandom();

        // The KGK and Seed are fresh random bytes on every call. Setting the same master key twice
        // keeps the KEK but replaces the KGK and Seed.
        dctipKgk = new byte[DCTIP_NETWORK_KEY_LENGTH];
        rng.nextBytes(dctipKgk);

        dctipSeed = new byte[DCTIP_NETWORK_SEED_LENGTH];
        rng.nextBytes(dctipSeed);

        dctipKekSet = true;
    }

    // ======== ConfigItem methods. ========

    public int getMaxSize()
    {
        // The same limit as the per-list URL cap.
        return MAX_URLS;
    }

    public void addItemsToFileSys(KFileSystem kfs)
                                throws Exception
    {
        //
        // If version is DESTS_VERSION, we only support having a client-init
        // sequence.
        //

        if(version.get() == DESTS_VERSION)
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            writeUrlSequence(os, clientInitUrls);
            kfs.putFile(CONNECTIONS_FILENAME, os.toByteArray());
            return;
        }

        //
        // Make sure we can save these settings.
        //

        verifySettings();

        byte[] data;

        //
        // Start on boot timeout.
        //

        data = new byte[TIMEOUT_LENGTH];
        ByteUtil.setMultiByte(data, 0, TIMEOUT_LENGTH, startOnBootTimeout);
        kfs.putFile(START_ON_BOOT_TIMEOUT_FILENAME, data);

        //
        // Server-init settings.
        //

        putBoolean(kfs, SERVER_INIT_START_ON_BOOT_FILENAME,
                                    serverInitStartOnBoot);
        putBoolean(kfs, SERVER_INIT_LKA_ON_FILENAME, serverInitLkaOn);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        writeUrlSequence(os, serverInitLkaUrls);
        kfs.putFile(SERVER_INIT_LKA_URLS_FILENAME, os.toByteArray());

        //
        // Timed settings.
        //

        putBoolean(kfs, TIMED_START_ON_BOOT_FILENAME, timedStartOnBoot);

        os = new ByteArrayOutputStream();
        writeUrlSequence(os, timedUrls);
        kfs.putFile(TIMED_URLS_FILENAME, os.toByteArray());

        data = new byte[TIMED_PERIOD_LENGTH];
        ByteUtil.setMultiByte(data, 0, TIMED_PERIOD_LENGTH, timedPeriod);
        kfs.putFile(TIMED_PERIOD_FILENAME, data);

        data = new byte[TIMED_OFFSET_LENGTH];
        ByteUtil.setMultiByte(data, 0, TIMED_OFFSET_LENGTH, timedOffset);
        kfs.putFile(TIMED_OFFSET_FILENAME, data);

        //
        // Client-initiated settings.
        //

        putBoolean(kfs, CLIENT_INIT_START_ON_BOOT_FILENAME,
                                    clientInitStartOnBoot);

        os = new ByteArrayOutputStream();
        writeUrlSequence(os, clientInitUrls);
        kfs.putFile(CLIENT_INIT_URLS_FILENAME, os.toByteArray());

        data = new byte[TIMEOUT_LENGTH];
        ByteUtil.setMultiByte(data, 0, TIMEOUT_LENGTH, clientInitTimeout);
        kfs.putFile(CLIENT_INIT_TIMEOUT_FILENAME, data);

        //
        // Version 2 settings.
        //

        if(version.get() >= VERSION_WITH_RECONNECT_TIMEOUT)
        {
            data = new byte[TIMEOUT_LENGTH];
            ByteUtil.setMultiByte(data, 0, TIMEOUT_LENGTH,
                                   clientInitReconnectTimeout);
            kfs.putFile(CLIENT_RECONNECT_TIMEOUT_FILENAME, data);
        }

        // Parameters introduced in VERSION 3

        if(version.get() >= VERSION_WITH_DCTIP)
        {
            //
            // Add items to the file system for serial connector.
            // They are only written when the connector is enabled.
            //

            if (dctipSerialStartOnBootTimeout !=
                                DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED)
            {
                data = new byte[TIMEOUT_LENGTH];
                ByteUtil.setMultiByte(data, 0, TIMEOUT_LENGTH,
                                            dctipSerialStartOnBootTimeout);
                kfs.putFile(DCTIP_SERIAL_START_ON_BOOT_TIMEOUT_FILENAME, data);

                // The port is stored in one byte (TIMED_OFFSET_LENGTH) and read back with the same
                // width.
                data = new byte[TIMED_OFFSET_LENGTH];
                ByteUtil.setMultiByte(data, 0, TIMED_OFFSET_LENGTH,
                                            dctipSerialPort);
                kfs.putFile(DCTIP_SERIAL_PORT_FILENAME, data);

                // The baud rate is stored in four bytes, so 9600 and higher rates fit.
                data = new byte[4];
                ByteUtil.setMultiByte(data, 0, 4,
                                            dctipSerialBaud);
                kfs.putFile(DCTIP_SERIAL_BAUD_FILENAME, data);
            }

            //
            // Add items to the file system for network DCT connector.
            //

            if (dctipNetworkStartOnBoot)
            {
                putBoolean(kfs, DCTIP_NETWORK_START_ON_BOOT_FILENAME,
                                        dctipNetworkStartOnBoot);

                // A zero-length KEK means no master key is set, so no keys file is written.
                if (dctipKek.length != 0)
                {
                    byte[] keysData = new byte[DCTIP_NETWORK_KEYS_LENGTH];
                    System.arraycopy(dctipKek, 0, keysData, DCTIP_NETWORK_KEK_INDEX, DCTIP_NETWORK_KEY_LENGTH);
                    System.arraycopy(dctipKgk, 0, keysData, DCTIP_NETWORK_KGK_INDEX, DCTIP_NETWORK_KEY_LENGTH);
                    System.arraycopy(dctipSeed, 0, keysData, DCTIP_NETWORK_SEED_INDEX, DCTIP_NETWORK_SEED_LENGTH);

                    kfs.putFile(DCTIP_NETWORK_KEY_FILENAME, keysData);
                }
            }
        }
    }

    public void readItemsFromFileSys(KFileSystem kfs)
                                    throws Exception
    {
        //
        // Version DESTS_VERSION only has the client-init URL sequence.
        //

        if(version.get() == DESTS_VERSION)
        {
            byte[] data = kfs.getFile(CONNECTIONS_FILENAME);
            clientInitUrls = getUrlSequence(data);
            return;
        }

        byte[] data;

        //
        // Read the connections timeout file.  If this file is missing
        // we cannot continue.
        //

        data = kfs.getFile(START_ON_BOOT_TIMEOUT_FILENAME);
        // Of all the files in this format, only this one and the LKA URL file are checked for
        // absence with a specific message.
        if(data == null)
            throw new Exception("Start on boot timeout file is missing.");

        // The cast to short restores the sign of the two stored bytes: the -32768 written for
        // WAIT_FOREVER_TIMEOUT reads back as a 16-bit pattern of 32768, and the cast turns that
        // into -32768. Dropping the cast would turn "wait forever" into an out-of-range positive
        // timeout.
        startOnBootTimeout = (short) ByteUtil.getMultiByte(data, 0,
                                                TIMEOUT_LENGTH);

        //
        // Read the server-init files.
        //

        serverInitStartOnBoot = getBoolean(kfs, SERVER_INIT_START_ON_BOOT_FILENAME);
        serverInitLkaOn = getBoolean(kfs, SERVER_INIT_LKA_ON_FILENAME);

        //
        // A missing LKA URLs file means an unsupported configuration
        // file, which we should not read.
        //

        data = kfs.getFile(SERVER_INIT_LKA_URLS_FILENAME);
        // A missing LKA URL file is treated as an unsupported configuration and stops the read.
        if(data == null)
        {
            throw new Exception("c-sob-to file is missing."
                                    + " Unsupported configuration file.");
        }
        serverInitLkaUrls = getUrlSequence(data);

        //
        // Read the timed files.
        //

        timedStartOnBoot = getBoolean(kfs, TIMED_START_ON_BOOT_FILENAME);

        data = kfs.getFile(TIMED_URLS_FILENAME);
        timedUrls = getUrlSequence(data);

        data = kfs.getFile(TIMED_PERIOD_FILENAME);
        // No short cast here: the period range is 0 to 65535, which fills two unsigned bytes. For
        // example, 40000 is stored and read back as 40000.
        timedPeriod = ByteUtil.getMultiByte(data, 0,
                                        TIMED_PERIOD_LENGTH);

        data = kfs.getFile(TIMED_OFFSET_FILENAME);
        timedOffset = ByteUtil.getMultiByte(data, 0,
                                        TIMED_OFFSET_LENGTH);

        //
        // Read the client-init files.
        //

        clientInitStartOnBoot = getBoolean(kfs, CLIENT_INIT_START_ON_BOOT_FILENAME);

        data = kfs.getFile(CLIENT_INIT_URLS_FILENAME);
        clientInitUrls = getUrlSequence(data);

        data = kfs.getFile(CLIENT_INIT_TIMEOUT_FILENAME);
        // Same sign-restoring cast as the start-on-boot timeout, so -32768 round-trips as
        // WAIT_FOREVER_TIMEOUT.
        clientInitTimeout = (short) ByteUtil.getMultiByte(data, 0,
                                                TIMEOUT_LENGTH);

        //
        // Read the reconnect timeout introduced in VERSION 2.
        //

        if(version.get() >= VERSION_WITH_RECONNECT_TIMEOUT)
        {
            data = kfs.getFile(CLIENT_RECONNECT_TIMEOUT_FILENAME);
            // Same sign-restoring cast, so -32768 round-trips as WAIT_FOREVER_TIMEOUT.
            clientInitReconnectTimeout = (short)
                                            ByteUtil.getMultiByte(data, 0,
                                                    TIMEOUT_LENGTH);
        }
        else
            clientInitReconnectTimeout = DEFAULT_CLIENT_RECONNECT_TIMEOUT;

        // Parameters introduced in VERSION 3

        if(version.get() >= VERSION_WITH_DCTIP)
        {
            // Attempt to read values for 'Configure a Connection' parameters.
            // If a file doesn't exist yet, then store the default value.
            //

            //
            // For Start on boot timeout:
            //

            data = kfs.getFile(DCTIP_SERIAL_START_ON_BOOT_TIMEOUT_FILENAME);

            // A missing file means the connector is disabled.
            if (data == null)
            {
                dctipSerialStartOnBootTimeout =
                                DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED;
            }
            else
            {
                // Two bytes, the same width used when writing, then the same sign-restoring short
                // cast as the other timeouts.
                dctipSerialStartOnBootTimeout = (short)
                                        ByteUtil.getMultiByte(data, 0,
                                                    TIMEOUT_LENGTH);
            }

            //
            // For Serial Port number:
            //

            data = kfs.getFile(DCTIP_SERIAL_PORT_FILENAME);

            // A missing port or baud file falls back to the default value.
            if (data == null)
                dctipSerialPort = DCTIP_SERIAL_DEFAULT_PORT;
            else
            {
                dctipSerialPort = ByteUtil.getMultiByte(data, 0,
                                                TIMED_OFFSET_LENGTH);
            }

            //
            // For Serial Baud rate:
            //

            data = kfs.getFile(DCTIP_SERIAL_BAUD_FILENAME);

            if (data == null)
                dctipSerialBaud = DCTIP_SERIAL_DEFAULT_BAUD;
            else
            {
                dctipSerialBaud = ByteUtil.getMultiByte(data, 0, 4);
            }


            // Any failure here counts as "not enabled": a missing file, a wrong length or a byte
            // other than 0 or 1. The file is only written when the flag is true, so its absence is
            // the normal off state.
            try
            {
                dctipNetworkStartOnBoot = getBoolean(kfs,
                                  DCTIP_NETWORK_START_ON_BOOT_FILENAME);
            }
            // Any exception means it wasn't set.
            catch(Exception ex)
            {
                dctipNetworkStartOnBoot = false;
            }

            // The keys file is read whether or not start-on-boot is set. When present, it marks
            // security as on.
            byte[] keysData = kfs.getFile(DCTIP_NETWORK_KEY_FILENAME);

            if (keysData != null)
            {
                // Perform a quick validity check for the keys file.
                if (keysData.length != DCTIP_NETWORK_KEYS_LENGTH)
                {
                    throw new Exception("Configuration connections security keys file is incorrect length.");
                }
                dctipKek = new byte[DCTIP_NETWORK_KEY_LENGTH];
                System.arraycopy(keysData, DCTIP_NETWORK_KEK_INDEX, dctipKek, 0, DCTIP_NETWORK_KEY_LENGTH);
                dctipKgk = new byte[DCTIP_NETWORK_KEY_LENGTH];
                System.arraycopy(keysData, DCTIP_NETWORK_KGK_INDEX, dctipKgk, 0, DCTIP_NETWORK_KEY_LENGTH);
                dctipSeed = new byte[DCTIP_NETWORK_SEED_LENGTH];
                System.arraycopy(keysData, DCTIP_NETWORK_SEED_INDEX, dctipSeed, 0, DCTIP_NETWORK_SEED_LENGTH);
                dctipKekSet = true;
            }
            else
            {
                dctipKek    = new byte[0];
                dctipKgk    = new byte[0];
                dctipSeed   = new byte[0];
                dctipKekSet = false;
            }
        }
    }

    void verifySettings() throws Exception
    {
        //
        // If we are only version DESTS_VERSION, then we only
        // need check that we have valid client-init settings.
        //

        if(version.get() == DESTS_VERSION)
        {
            if(clientInitStartOnBoot && clientInitUrls.isEmpty())
                throw new Exception("No client-initiated URLs are defined.");
            return;
        }

        //
        // First of all, make sure the server-init settings are okay.
        //

        if(serverInitStartOnBoot && serverInitLkaOn)
        {
            if(serverInitLkaUrls.isEmpty())
            {
                throw new Exception("No server-initiated LKA URLs"
                                            + " are defined.");
            }
        }

        //
        // Next, make sure the timed settings are okay.
        //

        if(timedStartOnBoot && timedUrls.isEmpty())
            throw new Exception("No timed URLs are defined.");

        //
        // Finally, make sure the client-init settings are okay.
        //

        if(clientInitStartOnBoot && clientInitUrls.isEmpty())
            throw new Exception("No client-initiated URLs are defined.");
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Start on boot - timeout: ");
        sb.append(startOnBootTimeout);

        if(startOnBootTimeout == MIN_TIMEOUT)
            sb.append(" // Don't wait");
        else if(startOnBootTimeout > MIN_TIMEOUT)
            sb.append(" // Wait for X seconds");
        else if(startOnBootTimeout == WAIT_FOREVER_TIMEOUT)
            sb.append(" // Wait forever");
        else
            sb.append(" // Illegal value");

        sb.append("\n");

        sb.append("\n");
        sb.append("Server-initiated...\n");
        sb.append("Start on boot:           ");
        sb.append(serverInitStartOnBoot);
        sb.append("\n");
        sb.append("LKA on:                  ");
        sb.append(serverInitLkaOn);
        sb.append("\n");
        sb.append("LKA URLs:\n");
        appendUrlSequence(sb, serverInitLkaUrls);

        sb.append("\n");
        sb.append("Timed...\n");
        sb.append("Start on boot:           ");
        sb.append(timedStartOnBoot);
        sb.append("\n");
        sb.append("URLs:\n");
        appendUrlSequence(sb, timedUrls);
        sb.append("Period:                  ");
        sb.append(timedPeriod);
        sb.append("\n");

        sb.append("Offset:                  ");
        sb.append(timedOffset);

        if(timedOffset == TIMED_OFFSET_NONE)
            sb.append(" // Connect right away");
        else if(timedOffset == TIMED_OFFSET_PERIOD)
            sb.append(" // Wait for one period to pass");
        else if(timedOffset == TIMED_OFFSET_RANDOM)
            sb.append(" // Wait for a random amount of time (0 - period)");
        else
            sb.append(" // Illegal value");

        sb.append("\n");

        sb.append("\n");
        sb.append("Client-initiated...\n");
        sb.append("Start on boot:           ");
        sb.append(clientInitStartOnBoot);
        sb.append("\n");
        sb.append("URLs:\n");
        appendUrlSequence(sb, clientInitUrls);
        sb.append("Timeout:                 ");
        sb.append(clientInitTimeout);

        if(clientInitTimeout == MIN_TIMEOUT)
            sb.append(" // Don't wait");
        else if(clientInitTimeout > MIN_TIMEOUT)
            sb.append(" // Wait for X seconds");
        else if(clientInitTimeout == WAIT_FOREVER_TIMEOUT)
            sb.append(" // Wait forever");
        else
            sb.append(" // Illegal value");

        sb.append("\n");

        //
        // Parameters introduced in Version 2.
        //

        sb.append("\n// Parameters introduced in Version 2");
        sb.append("\n");
        sb.append("Reconnect Timeout:       ");
        sb.append(clientInitReconnectTimeout);

        if(clientInitReconnectTimeout == 0)
            sb.append(" // Reconnect Immediately (Don't wait)");
        else if(clientInitReconnectTimeout > 0)
            sb.append(" // Wait for X seconds");
        else if(clientInitReconnectTimeout == WAIT_FOREVER_TIMEOUT)
            sb.append(" // Don't reconnect (Wait forever)");
        else
            sb.append(" // Illegal value");

        sb.append("\n");

        //
        // Parameters introduced in Version 3.
        //

        sb.append("\n// Parameters introduced in Version 3");
        sb.append("\n");
        sb.append("Configure Connection (DCT over serial): ");
        // Any negative value counts as disabled, matching the -1 set by
        // disableDctipSerialStartOnBootTimeout.
        if (dctipSerialStartOnBootTimeout < 0)
            sb.append(" Disabled\n");
        else
        {
            sb.append(" Enabled\n");
            sb.append("Start on boot timeout: ");
            sb.append(dctipSerialStartOnBootTimeout);
            sb.append("\n");
            sb.append("Serial port:           ");
            sb.append(dctipSerialPort);
            sb.append("\n");
            sb.append("Serial baud rate:      ");
            sb.append(dctipSerialBaud);
            sb.append("\n");
        }

        sb.append("Configure Connection (DCT over Network): ");
        if (!dctipNetworkStartOnBoot)
            sb.append(" Disabled\n");
        else
        {
            sb.append(" Enabled, Start on boot\n");

            // A zero-length KEK is the "no security" state set by a null master key or a missing
            // keys file.
            if (dctipKek.length == 0)
                sb.append(" Security: No Security\n");
            else
            {
                sb.append(" Security: Using Security\n");

                sb.append("Key Encryption Key:\n");
                sb.append(StringUtil.wrapLines(ByteUtil.dump(dctipKek),
                                               Integer.MAX_VALUE, "  "));
                sb.append("\n");
                sb.append("Key Generating Key:\n");
                sb.append(StringUtil.wrapLines(ByteUtil.dump(dctipKgk),
                                               Integer.MAX_VALUE, "  "));
                sb.append("\n");
                sb.append("Seed:\n");
                sb.append(StringUtil.wrapLines(ByteUtil.dump(dctipSeed),
                                               Integer.MAX_VALUE, "  "));
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    public boolean equals(Object obj)
    {
        if(!(obj instanceof Connections))
            return false;
        Connections c = (Connections) obj;
        if(startOnBootTimeout != c.startOnBootTimeout)
            return false;
        if(serverInitStartOnBoot != c.serverInitStartOnBoot)
            return false;
        if(serverInitLkaOn != c.serverInitLkaOn)
            return false;
        // The URL lists compare element by element and in order, so the same URLs added in a
        // different order make the objects unequal.
        if(!serverInitLkaUrls.equals(c.serverInitLkaUrls))
            return false;
        if(timedStartOnBoot != c.timedStartOnBoot)
            return false;
        if(!timedUrls.equals(c.timedUrls))
            return false;
        if(timedPeriod != c.timedPeriod)
            return false;
        if(timedOffset != c.timedOffset)
            return false;
        if(clientInitStartOnBoot != c.clientInitStartOnBoot)
            return false;
        if(!clientInitUrls.equals(c.clientInitUrls))
            return false;
        if(clientInitTimeout != c.clientInitTimeout)
            return false;
        if(clientInitReconnectTimeout != c.clientInitReconnectTimeout)
            return false;
        if(dctipSerialStartOnBootTimeout != c.dctipSerialStartOnBootTimeout
           || dctipSerialPort != c.dctipSerialPort || dctipSerialBaud != c.dctipSerialBaud
           || dctipNetworkStartOnBoot != c.dctipNetworkStartOnBoot)
            return false;
        return true;
    }

    // ========  Private methods. ========

    private void putBoolean(KFileSystem kfs, String filename, boolean b)
    {
        // Writes a one-byte flag file: 0 for false, 1 for true.
        final byte[] falseByteArray = new byte[] {0};
        final byte[] trueByteArray = new byte[] {1};
        if(b)
            kfs.putFile(filename, trueByteArray);
        else
            kfs.putFile(filename, falseByteArray);
    }

    private boolean getBoolean(KFileSystem kfs, String filename) throws Exception
    {
        byte[] data = kfs.getFile(filename);
        if(data == null)
        {
            throw new Exception("File \"" + filename
                                    + "\" not found.");
        }
        // A stored flag must be exactly one byte holding 0 or 1. putBoolean writes only those two
        // values.
        if(data.length != 1)
        {
            throw new Exception("File \"" + filename
                                    + "\" is wrong length.");
        }
        if(data[0] == 0)
            return false;
        else if(data[0] == 1)
            return true;
        else
        {
            throw new Exception("File \"" + filename
                                    + "\" has a bad value.");
        }
    }

    private void writeUrlSequence(ByteArrayOutputStream os, List l)
                        throws Exception
    {
        // The URL count is written as a single byte; write(int) keeps only the low 8 bits. That is
        // enough because no list can hold more than MAX_URLS (10).
        os.write(l.size());
        Iterator i = l.iterator();
        while(i.hasNext())
        {
            URL u = (URL) i.next();
            String s = u.toString();
            // Each URL is written as its string form with a URL_LEN_LENGTH-byte length prefix.
            // readUrlSequence expects exactly this layout.
            Util.writeString(os, URL_LEN_LENGTH, s);
        }
    }

    private List getUrlSequence(byte[] data) throws Exception
    {
        // data must not be null; the URL list files are not checked for absence before this call.
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        try
        {
            return readUrlSequence(is);
        }
        catch(EOFException e)
        {
            // An end-of-data condition is rethrown as an unchecked ArrayIndexOutOfBoundsException
            // carrying the same message. Callers of the read see that type for an empty file, not
            // EOFException.
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    private List readUrlSequence(ByteArrayInputStream is) throws Exception
    {
        List l = new ArrayList();
        // An empty file gives -1 here and is reported as end of data. A count of 0 gives an empty
        // list.
        int len = is.read();
        if(len == -1)
            throw new EOFException();
        for(int i = 0; i < len; i ++)
        {
            // Reads one length-prefixed string per count entry, mirroring writeUrlSequence.
            String s = Util.readString(is, URL_LEN_LENGTH);
            // Each stored string must parse as a URL again, or the read fails with the URL
            // constructor's exception.
            l.add(new URL(s));
        }
        return l;
    }

    private void appendUrlSequence(StringBuffer sb, List l)
    {
        Iterator i = l.iterator();
        while(i.hasNext())
        {
            URL u = (URL) i.next();
            String s = u.toString();
            sb.append("    ");
            sb.append(s);
            sb.append("\n");
        }
    }

    public void setIdentity(Identity id)
    {
        identity = id;
    }

    public Identity getIdentity()
    {
        return identity;
    }
}
