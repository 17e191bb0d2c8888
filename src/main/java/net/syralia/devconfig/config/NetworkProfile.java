/*
 * Holds the settings shared by every network profile (an id, two flags, a one-byte type, a name
 * and a comport) and converts them to and from a byte record whose header subclasses extend with
 * their own data. create reads the type byte at offset 4, or assumes a modem/PPP profile for
 * version 0, and builds the matching subclass. It then attaches the pool and lets readFile parse
 * the header, which records in typeDataOffset where subclass data begins. writeFile runs
 * verifySettings first and writes the header in the same order readFile consumes it: id, flags,
 * type, name, comport. equals and toString here cover only these shared fields.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;

public abstract class NetworkProfile {

// Constants:

   public static final int DEFAULT_ID = 0xf000;

   /**
    * Bits within the two-byte flags word; with both set the word is 0x8000 | 0x4000 = 0xC000.
    */
   private static final int DISPLAY_ON_DEVICE_FLAG = 0x8000;
   private static final int USE_ONLY_FLAG =          0x4000;

   /**
    * Header layout: bytes 0–1 id, 2–3 flags, 4 type, and the name and comport strings follow from
    * offset 5. readType relies on TYPE_INDEX to classify a record before any object exists.
    */
   private static final int ID_INDEX =        0;
   private static final int ID_LENGTH =       2;
   private static final int FLAGS_INDEX =     2;
   private static final int FLAGS_LENGTH =    2;
   private static final int TYPE_INDEX =      4;
   private static final int TYPE_LENGTH =     1;

   /**
    * 255, the largest value one byte holds; it caps both the type and the comport length.
    */
   private static final int ONE_BYTE_LENGTH = (1 << 8) - 1;

   public static final int MIN_NAME_LENGTH = 1;
   public static final int MAX_NAME_LENGTH = 16;
   private static final int MAX_COMPORT_LENGTH = ONE_BYTE_LENGTH;

   // The types are stored in the config files.
   static final int MODEMPPP_TYPE =          0;
   static final int ETHERNET_TYPE =          1;
   static final int W802DOT11B_TYPE =        2;
   static final int SEQUENCE_TYPE =       128;

// Fields:

   private int id;
   private boolean displayOnDevice;
   private boolean useOnly;
   private int type;
   private String name;
   private String comport;

   /**
    * Byte offset where subclass data starts, set by readFile from the header it consumed. For
    * example, name "lab" and comport "COM1" give 2 + 2 + 1 + (3 + 1) + (4 + 1) = 14. The string
    * lengths are added in encoded bytes.
    */
   int typeDataOffset;
   /**
    * Set by create before readFile and by the owning collection on add; the copy constructor
    * shares it with the source.
    */
   protected ProfilePool profilePool;

// Constructors:

   NetworkProfile() {
      // Leaves the name null, so verifySettings, and with it writeFile, throws until setName
      // supplies one.
      this((String)null);
   }
   
   NetworkProfile(String name) {
      // This constructor does not set type; unless a subclass does, it stays 0, which is
      // MODEMPPP_TYPE.
      setId(DEFAULT_ID);
      setDisplayOnDevice(true);
      setUseOnly(false);
      setName(name);
   }

   NetworkProfile(NetworkProfile profile) {
      setId(profile.id);
      setDisplayOnDevice(profile.displayOnDevice);
      setUseOnly(profile.useOnly);
      setName(profile.name);
      setType(profile.type);
      setComport(profile.comport);

      // The copy points at the same pool as the source profile.
      setProfilePool(profile.profilePool);
   }

// Static Methods:

   static NetworkProfile
   create(byte[] data, int version)
      throws Exception
   {
      return create(data, version, null);
   }
      
   static NetworkProfile create(byte[] data, int version, ProfilePool pool)
      throws Exception
   {
      NetworkProfile np = null;
      
      // Version 0 records are always read as modem/PPP profiles without consulting the type byte.
      if (version == 0) {
         np = new ModemPppProfile();
         np.setProfilePool(pool);
         np.readFile(version, data);
         return np;
      }
      // Example: a record whose byte 4 is 0x80 (128) yields a SequenceProfile; any value other
      // than 0, 1, 2 or 128 throws before any object is built.
      int type = readType(data);
      switch (type) {
         case MODEMPPP_TYPE: np = new ModemPppProfile(); break;
         case ETHERNET_TYPE: np = new EthernetProfile(); break;
         case W802DOT11B_TYPE: np = new W802Dot11BProfile(); break;
         case SEQUENCE_TYPE: np = new SequenceProfile(); break;
         default:
            throw new Exception("Profile type " + type + " is unknown.");
      }
      // The pool is attached before readFile, so anything the subclass does through profilePool
      // while reading already sees the owning collection.
      np.setProfilePool(pool);
      np.readFile(version, data);
      return np;
   }

   static int
   readType(byte[] data)
   {
      return ByteUtil.getMultiByte(data, TYPE_INDEX, TYPE_LENGTH);
   }

// Accessor Methods:

   public int getType() {
      return type;
   }

   void setType(int type) {
      // Accepts 0 to 255: 128 passes, while 256 and -1 throw.
      if ((type < 0) || (type > ONE_BYTE_LENGTH))
         throw new IllegalArgumentException("Invalid type.");
         
      this.type = type;
   }

   public int getId() {
      return id;
   }
   
   public void setId(int id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }
   
   public void setName(String name) {
      // Lengths are counted in chars, not encoded bytes. null is accepted here and only rejected
      // by verifySettings, while an empty string fails the one-char minimum.
      if ((name != null) && (name.length() > MAX_NAME_LENGTH)) {
         String msg = "The name must be at most " +
            MAX_NAME_LENGTH + " characters.";
         throw new IllegalArgumentException(msg);
      }
      if ((name != null) && (name.length() < MIN_NAME_LENGTH)) {
         String msg = "The name must be at least " +
            MIN_NAME_LENGTH + " character.";
         throw new IllegalArgumentException(msg);
      }
      this.name = name;
   }

   public String getComport() {
      return comport;
   }
   
   public void setComport(String comport) {
      // Only an upper bound of 255 chars applies; empty and null comports are both allowed.
      if ((comport != null) && (comport.length() > MAX_COMPORT_LENGTH))
         throw new IllegalArgumentException("Comport too long.");
      this.comport = comport;
   }

   public boolean isDisplayOnDevice() {
      return displayOnDevice;
   }

   public void setDisplayOnDevice(boolean displayOnDevice) {
      this.displayOnDevice = displayOnDevice;
   }

   public boolean isUseOnly() {
      return useOnly;
   }

   public void setUseOnly(boolean useOnly) {
      this.useOnly = useOnly;
   }

   byte[] writeFile(int version /* UNUSED!!! */)
      throws Exception
   {
      verifySettings();
      ByteArrayOutputStream os = new ByteArrayOutputStream();

      // Fields go out in the same order readFile reads them, so the two methods must change
      // together.
      ByteUtil.writeMultiByte(os, ID_LENGTH, id);
      // Example: displayOnDevice true and useOnly false give flags 0x8000.
      int flags = 0;
      if (displayOnDevice)
         flags |= DISPLAY_ON_DEVICE_FLAG;
      if (useOnly)
         flags |= USE_ONLY_FLAG;
      ByteUtil.writeMultiByte(os, FLAGS_LENGTH, flags);
      // ByteArrayOutputStream.write keeps only the low eight bits of type.
      os.write(type);
      // verifySettings above guarantees a non-null name; comport may still be null here.
      Util.writeString(os, 1, name);
      Util.writeString(os, 1, comport);
      return os.toByteArray();
   }

   public void verifySettings()
      throws Exception
   {
      if (name == null)
         throw new Exception("No name specified.");
   }

   void readFile(int version, byte[] data)
      throws Exception
   {
      ByteArrayInputStream input = new ByteArrayInputStream(data);
      // The offset restarts at zero on each read, so a reused object reports the layout of the
      // latest record.
      typeDataOffset = 0;
      byte[] bytes = new byte[ID_LENGTH];
      input.read(bytes);
      typeDataOffset += bytes.length;

      setId(ByteUtil.getMultiByte(bytes, 0, bytes.length));

      bytes = new byte[FLAGS_LENGTH];
      input.read(bytes);
      typeDataOffset += bytes.length;
      int flags = ByteUtil.getMultiByte(bytes, 0, bytes.length);
      setDisplayOnDevice((flags & DISPLAY_ON_DEVICE_FLAG) != 0);
      setUseOnly((flags & USE_ONLY_FLAG) != 0);

      // Assigned directly rather than through setType; read returns 0–255, or -1 if the data ended
      // earlier.
      type = input.read();
      typeDataOffset++;

      String value = Util.readString(input, 1);
      // The + 1 matches the one-byte width passed to Util.readString. getBytes uses the platform
      // charset, so a non-ASCII char can add more than one byte.
      typeDataOffset += value.getBytes().length + 1;

      // An empty stored string becomes null; for the name this also avoids setName's one-char
      // minimum.
      if (value.length() == 0)
         value = null;
      setName(value);

      value = Util.readString(input, 1);
      typeDataOffset += value.getBytes().length + 1;
      
      if (value.length() == 0)
         value = null;
      setComport(value);
   }

   void setProfilePool(ProfilePool profilePool) {
      this.profilePool = profilePool;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("ID: ");
      sb.append(id);
      sb.append("\n");
      sb.append("Flags:\n");
      sb.append("    Display on device: ");
      sb.append(displayOnDevice);
      sb.append("\n");
      sb.append("    Use only: ");
      sb.append(useOnly);
      sb.append("\n");
      sb.append("Type: ");
      switch (type) {
         case MODEMPPP_TYPE: sb.append("Modem/PPP"); break;
         case ETHERNET_TYPE: sb.append("Ethernet"); break;
         case W802DOT11B_TYPE: sb.append("802.11b"); break;
         case SEQUENCE_TYPE: sb.append("sequence"); break;
         default: sb.append("Unknown type ").append(type);
      }
      sb.append("\n");
      sb.append("Name: ");
      sb.append(name);
      sb.append("\n");
      sb.append("Comport: ");
      sb.append(comport);
      sb.append("\n");
      return sb.toString();
   }
   
   /**
    * Compares only the shared header fields and ignores profilePool, so profiles held by different
    * collections can be equal.
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof NetworkProfile))
         return false;
      NetworkProfile np1 = this;
      NetworkProfile np2 = (NetworkProfile)obj;
      if (np1.id != np2.id)
         return false;
      if (np1.displayOnDevice != np2.displayOnDevice)
         return false;
      if (np1.useOnly != np2.useOnly)
         return false;
      if (np1.type != np2.type)
         return false;
      if (!TestUtil.refEquals(np1.name, np2.name))
         return false;
      if (!TestUtil.refEquals(np1.comport, np2.comport))
         return false;
      return true;
   }
}
