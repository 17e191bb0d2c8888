/*
 * Holds the settings of a dial-up modem PPP network profile and packs them into byte records in
 * two layouts, and unpacks them again. writeFile and readFile choose the layout by version:
 * version 0 goes to writeDialingChoice and readDialingChoice, and any other version appends this
 * class's fields after the bytes the base class produces. In that extended layout the
 * initialization string is present only from version 4 on. The private sequence helpers write a
 * one-byte count followed by the entries, and both layouts use them. The setters for the call
 * waiting prefix, numbers, login name and password reject values too long for a one-byte-width
 * string, and the readers store empty strings as null.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;

/**
 * Represents a modem network profile.
 * Version 0 is the Dialing Choice representation.
 */
public class ModemPppProfile extends InternetProfile {
	/** The currently selected modem country code */
	private String modemCountryCode;
	
	/**
	 * Default country code set by init; it is already two lowercase characters, the form
	 * setModemCountryCode stores.
	 */
	private static final String COUNTRY_CODE_US = "us";
	
	/** The obsolete country code value */
	private String v0CountryCode;
	
	/** The Modem Initialization string */
	private String modemInitStr;
	
	/** Boolean indicating the Dialtone Detection should be disabled */
	private boolean dialtoneDetectionDisabled;
	
	/** Boolean indicating that the No Dial Tone option should be enabled */
	private boolean externalDial;
	
	/** The string sent to the modem to disable Call Waiting */
	private String callWaitingPrefix;
	
	/**
	 * The sequence of strings (each of which may include blind dialing)
	 * to send to the modem prior to dialing the primary number.
	 */
	private List pbxPrefixSequence;
	
	/**
	 * The sequence of (extended Hayes command)
	 * to send to the modem prior to dialing the primary number.
	 */
	private List primaryDialingSequence;
	
	/**
	 * The primary phone number to dial.
	 */
	private String primaryNumber;
	
	/**
	 * The sequence of (extended Hayes command)
	 * to send to the modem prior to dialing the secondary number.
	 */
	private List secondaryDialingSequence;
	
	/**
	 * The secondary phone number to dial.
	 */
	private String secondaryNumber;
	
	/** The currently selected ISP type. */
	private int ispType;
	
	/** The login name to give to the ISP. */
	private String loginName;
	
	/** The login password to give to the ISP. */
	private String loginPassword;
	
	/** The maximum packet size. */
	private int mps;
	
	/** Boolean indicating that Link Quality Management is enabled. */
	private boolean lqmEnabled;
	
	/** Boolean indicating that Protocol Header Compression is enabled. */
	private boolean phcEnabled;
	
	/** The first version that includes the modem initialization string */
	private final static int VERSION_4 = 4;

	/** The version of the modem dialing choice information. */
	private final static int DC_VERSION = 0;
	
	/** The latest representation version */
	private final static int LATEST_VERSION = 1;
	
	public ModemPppProfile() {
		super();
		// Both constructors run init after the base constructor, so the modem type and every field
		// default are set before the profile is used.
		init();
	}
	
	public ModemPppProfile(String name) {
		super(name);
		init();
	}
	
	/**
	 * Initializes internal state.
	 */
	private void init() {
		setType(MODEMPPP_TYPE);
		modemCountryCode = COUNTRY_CODE_US;
		// Only the dialing-choice layout reads or writes v0CountryCode; this default is what
		// writeDialingChoice emits for a profile that was never loaded from that layout.
		v0CountryCode = "+gci=B5";
		modemInitStr = null;
		dialtoneDetectionDisabled = false;
		externalDial = false;
		callWaitingPrefix = null;
		// The three sequences start as empty lists, not null, because the write, equals and
		// toString code iterate them without null checks.
		pbxPrefixSequence = new ArrayList();
		primaryDialingSequence = new ArrayList();
		primaryNumber = null;
		secondaryDialingSequence = new ArrayList();
		secondaryNumber = null;
		ispType = 0;
		loginName = null;
		loginPassword = null;
		mps = 0;
		lqmEnabled = false;
		phcEnabled = false;
	}
	
	/**
	 * Copy constructor.
	 */
	public ModemPppProfile(ModemPppProfile other) {
		super(other);
		// The type is set again here, so the copy is a modem profile whatever the base copy
		// constructor leaves.
		setType(MODEMPPP_TYPE);
		// immutables that need no cloning
		modemCountryCode = other.modemCountryCode;
		v0CountryCode = other.v0CountryCode;
		modemInitStr = other.modemInitStr;
		dialtoneDetectionDisabled = other.dialtoneDetectionDisabled;
		externalDial = other.externalDial;
		callWaitingPrefix = other.callWaitingPrefix;
		// Each list gets a new ArrayList, so adding to or clearing a sequence on the copy leaves
		// the original unchanged; the String and Byte elements themselves are shared.
		pbxPrefixSequence = new ArrayList(other.pbxPrefixSequence);
		primaryDialingSequence = new ArrayList(other.primaryDialingSequence);
		primaryNumber = other.primaryNumber;
		secondaryDialingSequence = new ArrayList(other.secondaryDialingSequence);
		secondaryNumber = other.secondaryNumber;
		ispType = other.ispType;
		loginName = other.loginName;
		loginPassword = other.loginPassword;
		mps = other.mps;
		lqmEnabled = other.lqmEnabled;
		phcEnabled = other.phcEnabled;
	}
	
	public String getModemCountryCode() {
		return modemCountryCode;
	}
	
	public void setModemCountryCode(String code) {
		// Null is accepted and clears the code. Any other value must be two characters and is
		// lowercased, so "DE" is stored as "de" and "USA" throws.
		if ((code != null) && (code.length() != 2)) {
			String msg = "The modem country code is the incorrect length.";
			throw new IllegalArgumentException(msg);
		}
		if (code == null) {
			modemCountryCode = code;
		} else {
			modemCountryCode = code.toLowerCase();
		}
	}
	
	public String getInitStr() {
		return modemInitStr;
	}
	
	public void setModemInitStr(String initStr) {
		modemInitStr = initStr;
	}
	
	public boolean isDialtoneDetectionDisabled() {
		return dialtoneDetectionDisabled;
	}
	
	public void setDialtoneDetectionDisabled(boolean disabled) {
		dialtoneDetectionDisabled = disabled;
	}
	
	public boolean isExternalDial() {
		return externalDial;
	}
	
	public void setExternalDial(boolean dial) {
		externalDial = dial;
	}
	
	public String getCallWaitingPrefix() {
		return callWaitingPrefix;
	}
	
	public void setCallWaitingPrefix(String prefix) {
		// The limit matches the width of 1 passed to Util.writeString for this field.
		if ((prefix != null) && (prefix.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)) {
			throw new IllegalArgumentException("The call waiting prefix is too long.");
		}
		callWaitingPrefix = prefix;
	}
	
	public void addToPbxPrefixSequence(String prefix) {
		pbxPrefixSequence.add(prefix);
	}
	
	public void clearPbxPrefixSequence() {
		pbxPrefixSequence.clear();
	}
	
	public Iterator pbxPrefixSequenceIterator() {
		// Callers get an iterator over a snapshot, so removing through it does not touch the
		// profile, and changing the profile while iterating does not disturb the iterator.
		List l = new ArrayList(pbxPrefixSequence);
		return l.iterator();
	}
	
	public void addToPrimaryDialingSequence(byte value) {
		// Entries must be Byte objects because writeDialingSequence and toString cast every
		// element back to Byte.
		primaryDialingSequence.add(new Byte(value));
	}
	
	public void clearPrimaryDialingSequence() {
		primaryDialingSequence.clear();
	}
	
	public Iterator primaryDialingSequenceIterator() {
		// Same snapshot iterator as pbxPrefixSequenceIterator.
		List l = new ArrayList(primaryDialingSequence);
		return l.iterator();
	}
	
	public String getPrimaryNumber() {
		return primaryNumber;
	}
	
	public void setPrimaryNumber(String number) {
		// The same one-byte-width limit applies to both numbers, the login name and the password;
		// null skips the check and clears the value.
		if ((number != null) && (number.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)) {
			throw new IllegalArgumentException("The primary number is too long.");
		}
		primaryNumber = number;
	}
	
	public void addToSecondaryDialingSequence(byte value) {
		secondaryDialingSequence.add(new Byte(value));
	}
	
	public void clearSecondaryDialingSequence() {
		secondaryDialingSequence.clear();
	}
	
	public Iterator secondaryDialingSequenceIterator() {
		// Same snapshot iterator as pbxPrefixSequenceIterator.
		List l = new ArrayList(secondaryDialingSequence);
		return l.iterator();
	}
	
	public String getSecondaryNumber() {
		return secondaryNumber;
	}
	
	public void setSecondaryNumber(String number) {
		if ((number != null) && (number.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)) {
			throw new IllegalArgumentException("The secondary number is too long.");
		}
		secondaryNumber = number;
	}
	
	public int getIspType() {
		return ispType;
	}
	
	public void setIspType(int type) {
		ispType = type;
	}
	
	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String name) {
		if ((name != null) && (name.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)) {
			throw new IllegalArgumentException("The login name is too long.");
		}
		loginName = name;
	}
	
	public String getLoginPassword() {
		return loginPassword;
	}
	
	public void setLoginPassword(String password) {
		if ((password != null) && (password.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)) {
			throw new IllegalArgumentException("The login password is too long.");
		}
		loginPassword = password;
	}
	
	public void setMps(int value) {
		mps = value;
	}
	
	public int getMps() {
		return mps;
	}
	
	public void setLqmEnabled(boolean enabled) {
		lqmEnabled = enabled;
	}
	
	public boolean isLqmEnabled() {
		return lqmEnabled;
	}
	
	public void setPhcEnabled(boolean enabled) {
		phcEnabled = enabled;
	}
	
	public boolean isPhcEnabled() {
		return phcEnabled;
	}
	
	/**
	 * Writes the data associated with the profile and returns
	 * the packed version of the data.
	 */
	byte[] writeFile(int version)
		throws Exception
	{
		// Every version other than 0 uses the extended layout below, including versions above
		// LATEST_VERSION; the caller chooses the version.
		if (version == DC_VERSION) {
			return writeDialingChoice();
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The base class's bytes go first. readFile later skips typeDataOffset bytes to reach the
		// country code, so that offset has to equal the length of this base part.
		byte[] base = super.writeFile(version);
		os.write(base);
		// The country code is written as raw bytes with no length prefix, and readFile takes
		// exactly two bytes back. setModemCountryCode enforces a length of two for this reason;
		// a cleared code is written as two zero bytes.
		os.write(modemCountryCode == null ? new byte[2] : modemCountryCode.getBytes());
		// Versions below 4 leave the initialization string out entirely, so writing at version 1
		// drops any initialization string the profile holds.
		if (version >= VERSION_4) {
			Util.writeString(os, 1, modemInitStr);
		}
		Util.writeBoolean(os, dialtoneDetectionDisabled);
		Util.writeBoolean(os, externalDial);
		Util.writeString(os, 1, callWaitingPrefix);
		writePbxPrefixSequence(os, pbxPrefixSequence);
		writeDialingSequence(os, primaryDialingSequence);
		Util.writeString(os, 1, primaryNumber);
		writeDialingSequence(os, secondaryDialingSequence);
		Util.writeString(os, 1, secondaryNumber);
		ByteUtil.writeMultiByte(os, 2, ispType);
		// Length of the ISP-type-specific info, always written as zero. readFile skips however
		// many bytes this field announces.
		ByteUtil.writeMultiByte(os, 2, 0);
		Util.writeString(os, 1, loginName);
		Util.writeString(os, 1, loginPassword);
		ByteUtil.writeMultiByte(os, 2, mps);
		Util.writeBoolean(os, lqmEnabled);
		Util.writeBoolean(os, phcEnabled);
		return os.toByteArray();
	}
	
	byte[] writeDialingChoice()
		throws Exception
	{
		// This layout has no country code, initialization string, packet size, LQM or PHC fields.
		// They are left out on write and left untouched by readDialingChoice.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The name goes first; readDialingChoice may truncate it or make it unique when reading it
		// back.
		Util.writeString(os, 1, getName());
		Util.writeString(os, 1, v0CountryCode);
		Util.writeBoolean(os, dialtoneDetectionDisabled);
		Util.writeBoolean(os, externalDial);
		Util.writeString(os, 1, callWaitingPrefix);
		boolean autodiscoverPBXPrefix;
		String pbxPrefix;
		// The layout holds one prefix plus an autodiscover flag, so the list is folded. Empty
		// gives false and "", one entry gives false and that entry, and two or more give true and
		// "", dropping the entries. Example: ["7"] writes false,"7", while ["5","6"] writes
		// true,"" and is read back as the fixed list in readDialingChoice.
		if (pbxPrefixSequence.isEmpty()) {
			autodiscoverPBXPrefix = false;
			pbxPrefix = "";
		} else 	if (pbxPrefixSequence.size() == 1) {
			autodiscoverPBXPrefix = false;
			pbxPrefix = (String) pbxPrefixSequence.get(0);
		} else {
			autodiscoverPBXPrefix = true;
			pbxPrefix = "";
		}
		Util.writeBoolean(os, autodiscoverPBXPrefix);
		Util.writeString(os, 1, pbxPrefix);
		writeDialingSequence(os, primaryDialingSequence);
		Util.writeString(os, 1, primaryNumber);
		writeDialingSequence(os, secondaryDialingSequence);
		Util.writeString(os, 1, secondaryNumber);
		ByteUtil.writeMultiByte(os, 2, ispType);
		Util.writeString(os, 1, loginName);
		Util.writeString(os, 1, loginPassword);
		// Two zero bytes fill the slot that readDialingChoice throws away with its two single-byte
		// reads after the password.
		ByteUtil.writeMultiByte(os, 2, 0);
		// Address and DNS servers come from the base class; verifySettings requires the address
		// and primary DNS when the profile is not dynamic.
		Util.writeIPAddress(os, getAddress());
		Util.writeIPAddress(os, getPrimaryDns());
		Util.writeIPAddress(os, getSecondaryDns());
		return os.toByteArray();
	}
	
	/**
	 * Verifies that this profile data is valid for upload to or use with a device.
	 * This function will throw with an appropriate error if the
	 *	profile data is invalid for this device, and will silently return if the profile
	 *	is fine.
	 */
	public void verifySettings()
		throws Exception
	{
		super.verifySettings();
		// Only non-dynamic profiles need an address and a primary DNS; the secondary DNS stays
		// optional in every case.
		if (!isDynamicInfo()) {
			String msg = null;
			if ( (getAddress()==null) || (getPrimaryDns()==null) ) {
				msg = "The '"+getName()+"' Network Profile does not use IPCP. "
					+"An IP Address and Primary DNS must be specified.";
				throw new Exception(msg);
			}
		}
	}
	
	@Override
    void readFile(int version, byte[] data)
		throws Exception
	{
		if (version == DC_VERSION) {
			readDialingChoice(data);
			return;
		}
		// super.readFile is given the whole record. This method then opens its own stream at the
		// start of data and reads its fields from typeDataOffset onward.
		super.readFile(version, data);
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		is.skip(typeDataOffset);
		byte[] buf = new byte[2];
		is.read(buf);
		// A zero first byte means writeFile had a null code and wrote two zero bytes. Otherwise
		// both bytes become the code, so the bytes 'u','s' give "us".
		modemCountryCode = buf[0] == 0 ? null : new String(buf);
		// Below version 4 there is no initialization string in the record, and modemInitStr keeps
		// whatever value it had before the call.
		if (version >= VERSION_4) {
			modemInitStr = Util.readString(is, 1);
			// Empty strings are stored as null here and for the other optional strings below, so
			// callers see null rather than "" for an absent value.
			if (modemInitStr.length() == 0) {
				modemInitStr = null;
			}
		}
		dialtoneDetectionDisabled = Util.readBoolean(is);
		externalDial = Util.readBoolean(is);
		callWaitingPrefix = Util.readString(is, 1);
		if (callWaitingPrefix.length() == 0) {
			callWaitingPrefix = null;
		}
		// PBX prefixes are kept exactly as read, so empty entries stay "" rather than becoming
		// null.
		pbxPrefixSequence = readPbxPrefixSequence(is);
		primaryDialingSequence = readDialingSequence(is);
		primaryNumber = Util.readString(is, 1);
		if (primaryNumber.length() == 0) {
			primaryNumber = null;
		}
		secondaryDialingSequence = readDialingSequence(is);
		secondaryNumber = Util.readString(is, 1);
		if (secondaryNumber.length() == 0) {
			secondaryNumber = null;
		}
		buf = new byte[2];
		is.read(buf);
		ispType = ByteUtil.getMultiByte(buf, 0, 2);
		buf = new byte[2];
		is.read(buf);
		int ispTypeSpecificInfoLength = ByteUtil.getMultiByte(buf, 0, 2);
		// Skipping by the announced length keeps the login fields aligned even when a record
		// carries a nonzero ISP-specific block.
		is.skip(ispTypeSpecificInfoLength); // this data is not used
		loginName = Util.readString(is, 1);
		if (loginName.length() == 0) {
			loginName = null;
		}
		loginPassword = Util.readString(is, 1);
		if (loginPassword.length() == 0) {
			loginPassword = null;
		}
		buf = new byte[2];
		is.read(buf);
		mps = ByteUtil.getMultiByte(buf, 0, 2);
		lqmEnabled = Util.readBoolean(is);
		phcEnabled = Util.readBoolean(is);
	}
	
	private void readDialingChoice(byte[] data)
		throws Exception
	{
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		String s = Util.readString(is, 1);
		// Names longer than MAX_NAME_LENGTH are cut first, so the uniqueness loop works on a name
		// the profile can hold.
		if (s.length() > MAX_NAME_LENGTH) {
			s = s.substring(0, MAX_NAME_LENGTH);
		}
		// When a pool of existing names is known, each name already taken is added to c and
		// uniqify is asked for another. This repeats until the pool does not contain the name.
		// With no pool, the name is used as read.
		if (profilePool != null) {
			Collection c = new HashSet();
			while (profilePool.contains(s)) {
				c.add(s);
				s = StringUtil.uniqify(s, c, MAX_NAME_LENGTH);
			}
		}
		setName(s);
		v0CountryCode = Util.readString(is, 1);
		dialtoneDetectionDisabled = Util.readBoolean(is);
		externalDial = Util.readBoolean(is);
		callWaitingPrefix = Util.readString(is, 1);
		if (callWaitingPrefix.length() == 0) {
			callWaitingPrefix = null;
		}
		boolean autodiscoverPBXPrefix = Util.readBoolean(is);
		String pbxPrefix = Util.readString(is, 1);
		clearPbxPrefixSequence();
		// The autodiscover flag expands to the fixed sequence "9", "8", "" and ignores pbxPrefix.
		// Without the flag, an empty prefix means no sequence at all. Example: false with "" gives
		// an empty list, and a single stored "" prefix therefore does not survive a round trip.
		if (autodiscoverPBXPrefix) {
			addToPbxPrefixSequence("9");
			addToPbxPrefixSequence("8");
			addToPbxPrefixSequence("");
		} else {
			if (pbxPrefix.length() != 0) {
				addToPbxPrefixSequence(pbxPrefix);
			}
		}
		primaryDialingSequence = readDialingSequence(is);
		primaryNumber = Util.readString(is, 1);
		if (primaryNumber.length() == 0) {
			primaryNumber = null;
		}
		secondaryDialingSequence = readDialingSequence(is);
		secondaryNumber = Util.readString(is, 1);
		if (secondaryNumber.length() == 0) {
			secondaryNumber = null;
		}
		byte[] b = new byte[2];
		is.read(b);
		ispType = ByteUtil.getMultiByte(b, 0, 2);
		loginName = Util.readString(is, 1);
		if (loginName.length() == 0) {
			loginName = null;
		}
		loginPassword = Util.readString(is, 1);
		if (loginPassword.length() == 0) {
			loginPassword = null;
		}
		// Two bytes are dropped here, matching the zero field writeDialingChoice writes after the
		// password.
		is.read();
		is.read();
		setAddress(Util.readIPAddress(is));
		setPrimaryDns(Util.readIPAddress(is));
		setSecondaryDns(Util.readIPAddress(is));
	}
	
	private void writeDialingSequence(ByteArrayOutputStream os, List seq)
		throws Exception
	{
		// The count is a single byte, because ByteArrayOutputStream.write keeps only the low eight
		// bits. A sequence must therefore hold at most 255 entries to read back intact.
		os.write(seq.size());
		Iterator it = seq.iterator();
		while (it.hasNext()) {
			Byte byteObject = (Byte) it.next();
			byte b = byteObject.byteValue();
			os.write(b);
		}
	}
	
	private List readDialingSequence(ByteArrayInputStream is)
		throws Exception
	{
		List l = new ArrayList();
		// A missing count or a missing entry byte throws EOFException instead of returning a short
		// list. Each value of 0 to 255 from read() is cast to byte, so 200 is stored as -56.
		int len = is.read();
		if (len == -1) {
			throw new EOFException();
		}
		for (int i = 0; i < len; ++i) {
			int value = is.read();
			if (value == -1) {
				throw new EOFException();
			}
			l.add(new Byte((byte) value));
		}
        return l;
	}
	
	private void writePbxPrefixSequence(ByteArrayOutputStream os, List seq)
		throws Exception
	{
		// Same one-byte count as writeDialingSequence, followed by each prefix as a string of
		// width 1.
		os.write(seq.size());
		Iterator it = seq.iterator();
		while (it.hasNext()) {
			String prefix = (String) it.next();
			Util.writeString(os, 1, prefix);
		}
	}
	
	private List readPbxPrefixSequence(ByteArrayInputStream is)
		throws Exception
	{
		List l = new ArrayList();
		// Only the count byte is checked for end of stream here; reading each prefix is left to
		// Util.readString.
		int len = is.read();
		if (len == -1) {
			throw new EOFException();
		}
		for (int i = 0; i < len; ++i) {
			String prefix = Util.readString(is, 1);
			l.add(prefix);
		}
		return l;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("\n");
		sb.append("Modem country code:          ");
		sb.append(modemCountryCode);
		sb.append("\n");
		sb.append("Modem Initialization String: ");
		sb.append(modemInitStr);
		sb.append("\n");
		sb.append("Dialtone detection disabled: ");
		sb.append(dialtoneDetectionDisabled);
		sb.append("\n");
		sb.append("External dial:               ");
		sb.append(externalDial);
		sb.append("\n");
		sb.append("Call waiting prefix:         ");
		sb.append(callWaitingPrefix);
		sb.append("\n");
		
		// PBX prefix sequence
		sb.append("PBX prefix sequence:         ");
		// Entries are joined with ", " and closed with a period, so an empty sequence prints just
		// ".".
		Iterator it = pbxPrefixSequence.iterator();
		while (it.hasNext()) {
			String s = (String) it.next();
			sb.append(s);
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(".\n");
		
		// Primary dialing sequence
		sb.append("Primary dialing sequence:    ");
		Iterator primaryIt = primaryDialingSequence.iterator();
		while (primaryIt.hasNext()) {
			Byte byteObject = (Byte) primaryIt.next();
			byte b = byteObject.byteValue();
			// Bytes are appended as signed numbers, so an entry read as 200 prints as -56.
			sb.append(b);
			if (primaryIt.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(".\n");
		
		// Primary number
		sb.append("Primary number:              ");
		sb.append(primaryNumber);
		sb.append("\n");
		
		// Secondary dialing sequence
		sb.append("Secondary dialing sequence:  ");
		Iterator secondaryIt = secondaryDialingSequence.iterator();
		while (secondaryIt.hasNext()) {
			Byte byteObject = (Byte) secondaryIt.next();
			byte b = byteObject.byteValue();
			sb.append(b);
			if (secondaryIt.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(".\n");
		
		// Secondary number
		sb.append("Secondary number:            ");
		sb.append(secondaryNumber);
		sb.append("\n");
		
		// ISP type
		sb.append("ISP type:                    ");
		sb.append(ispType);
		sb.append("\n");
		// ISP type specific info
		sb.append("ISP type specific info:      none\n");
		
		// Login name
		sb.append("Login name:                  ");
		sb.append(loginName);
		sb.append("\n");
		
		// Login password
		sb.append("Login password:              ");
		sb.append(loginPassword);
		sb.append("\n");
		
		// MPS
		sb.append("Maximum Packet Size:         ");
		sb.append(mps);
		sb.append("\n");
		
		// LQM
		sb.append("LQM enabled:                 ");
		sb.append(lqmEnabled);
		sb.append("\n");
		
		// PHC
		sb.append("PHC enabled:                 ");
		sb.append(phcEnabled);
		sb.append("\n");
		
		// return the StringBuffer text
		return sb.toString();
	}
	
	public boolean equals(Object obj) {
		// The instanceof test returns false for null and for objects that are not modem profiles
		// before super.equals runs.
		if (!(obj instanceof ModemPppProfile)) {
			return false;
		} else if (!super.equals(obj)) {
			return false;
		}
		// so obj is also a ModemPppProfile
		ModemPppProfile self = this;
		ModemPppProfile other = (ModemPppProfile) obj;
		// v0CountryCode is not compared, so two profiles that differ only in it are equal.
		if (!TestUtil.refEquals(self.modemCountryCode, other.modemCountryCode)) {
			return false;
		} else if (!TestUtil.refEquals(self.modemInitStr, other.modemInitStr)) {
			return false;
		} else if (self.dialtoneDetectionDisabled != other.dialtoneDetectionDisabled) {
			return false;
		} else if (self.externalDial != other.externalDial) {
			return false;
		} else if (!TestUtil.refEquals(self.callWaitingPrefix, other.callWaitingPrefix)) {
			return false;
		} else if (!self.pbxPrefixSequence.equals(other.pbxPrefixSequence)) {
			return false;
		} else if (!self.primaryDialingSequence.equals(other.primaryDialingSequence)) {
			return false;
		} else if (!TestUtil.refEquals(self.primaryNumber, other.primaryNumber)) {
			return false;
		} else if (!self.secondaryDialingSequence.equals(other.secondaryDialingSequence)) {
			return false;
		} else if (!TestUtil.refEquals(self.secondaryNumber, other.secondaryNumber)) {
			return false;
		} else if (self.ispType != other.ispType) {
			return false;
		} else if (!TestUtil.refEquals(self.loginName, other.loginName)) {
			return false;
		} else if (!TestUtil.refEquals(self.loginPassword, other.loginPassword)) {
			return false;
		} else if (self.mps != other.mps) {
			return false;
		} else if (self.lqmEnabled != other.lqmEnabled) {
			return false;
		} else if (self.phcEnabled != other.phcEnabled) {
			return false;
		} else {
			return true;
		}
	} // equals
}
