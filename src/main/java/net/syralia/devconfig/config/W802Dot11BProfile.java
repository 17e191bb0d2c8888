/*
 * Holds the settings of an 802.11b interface profile and serializes them after the parent
 * profile's bytes. The settings are channel, SSID, protocol mode, WEP on or off, a default key id,
 * and four W802Dot11BWepKey slots that every constructor creates. writeFile appends these fields
 * to the output of super.writeFile, and readFile skips the parent's part and reads them back in
 * the same order. The layout depends on the file version: below 2 a single key padded to 13 bytes,
 * from 2 four typed keys, and from 3 also the protocol mode. Setters and readFile share the static
 * validate methods, and the WEP accessors without a key id act on slot 0.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;

/*
 * Network profile for an 802.11b wireless interface.
 */
public class W802Dot11BProfile extends InternetProfile {
	// INTENT:  File format version that holds multiple WEP keys.
	public static final int VERSION_WITH_MULTIPLE_WEP_KEYS = 2;

	// INTENT:  File format version that holds the 'protocolMode' member.
	public static final int VERSION_WITH_PROTOCOL_MODE = 3;

	/**
	 * 0 lies outside the real range of 1 to 14 and means no fixed channel; validateChannel accepts
	 * it alongside that range, and toString prints it as Any.
	 */
	public static final int ANY_CHANNEL = 0;
	private static final int CHANNEL_MIN = 1, CHANNEL_MAX = 14; // Inclusive.
	private static final int CHANNEL_LENGTH = 2;
	private static final int DEFAULT_CHANNEL = ANY_CHANNEL;

	private static final int MAX_SSID_LENGTH = 32;
	private static final String DEFAULT_SSID = "";

	public static final int MAX_NUM_WEP_KEYS = 4;

	public static final int DEFAULT_WEP_KEY_ID = 0;

	public static final int WEP_64_BIT = W802Dot11BWepKey.WEP_64_BIT;
	public static final int WEP_128_BIT = W802Dot11BWepKey.WEP_128_BIT;
	public static final int WEP_KEY_TYPE_UNDEFINED = W802Dot11BWepKey.WEP_KEY_TYPE_UNDEFINED;

	private static final boolean DEFAULT_USE_WEP = false;

	// INTENT:  Key length in bytes for each WEP type, indexed by WEP_64_BIT and WEP_128_BIT.
	private static final int WEP_KEY_LENGTH_64_BIT = 5;
	private static final int WEP_KEY_LENGTH_128_BIT = 13;
	/**
	 * Only indexes 0 and 1 exist, matching WEP_64_BIT and WEP_128_BIT, so lookups happen only
	 * after the type is known to be one of those two; WEP_KEY_TYPE_UNDEFINED (255) would be out of
	 * bounds.
	 */
	private static final int[] WEP_KEY_LENGTH = { WEP_KEY_LENGTH_64_BIT, WEP_KEY_LENGTH_128_BIT };

	private static final int PROTOCOL_MODE_MIN = 0;
	private static final int PROTOCOL_MODE_MAX = 2; // Inclusive.

	// INTENT:  Network type: Ad Hoc or Infrastructure.
	public static final int PROTOCOL_MODE_AD_HOC = 0;
	public static final int PROTOCOL_MODE_INFRASTRUCTURE = 1;
	public static final int PROTOCOL_MODE_AD_HOC_NO_GROUP = 2;

	private int channel;

	private String ssid;
	/**
	 * The constructors that call init leave this at Java's default 0, which equals
	 * PROTOCOL_MODE_AD_HOC, while readFile sets PROTOCOL_MODE_INFRASTRUCTURE for files older than
	 * version 3.
	 */
	private int protocolMode; // INTENT:  Introduced in version 3.

	private boolean useWep;
	private int defaultWepKeyId;
	/**
	 * Holds exactly MAX_NUM_WEP_KEYS entries once constructed, and no code reassigns it
	 * afterwards; callers pass ids through validateWepKeyIndex before any get.
	 */
	private List wepKeys; // INTENT:  Of type W802Dot11BWepKey.

	/*
	 * INTENT:  Create a default instance.
	 */
	public W802Dot11BProfile() {
		setType(W802DOT11B_TYPE);
		init();
	}

	public W802Dot11BProfile(String newName) {
		super(newName);
		setType(W802DOT11B_TYPE);
		init();
	}

	private void init() {
		channel = DEFAULT_CHANNEL;
		ssid = DEFAULT_SSID;

		useWep = DEFAULT_USE_WEP;

		defaultWepKeyId = DEFAULT_WEP_KEY_ID;

		wepKeys = new ArrayList();

		// Each slot starts with an undefined type and a null key, and loops elsewhere index 0 to 3
		// without checking the size.
		for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
			wepKeys.add(new W802Dot11BWepKey());
		}
	}

	public W802Dot11BProfile(W802Dot11BProfile that) {
		super(that);

		setType(W802DOT11B_TYPE);

		this.channel = that.channel;

		this.ssid = that.ssid;
		this.protocolMode = that.protocolMode;

		this.useWep = that.useWep;
		this.defaultWepKeyId = that.defaultWepKeyId;

		// Each slot is rebuilt rather than shared, and getWepKey and setWepKey copy the bytes, so
		// a later change to a key in one profile leaves the other unaffected.
		this.wepKeys = new ArrayList();

		for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
			W802Dot11BWepKey bWepKey = new W802Dot11BWepKey();
			W802Dot11BWepKey aWepKey = (W802Dot11BWepKey) that.wepKeys.get(i);

			// The type goes first so that setWepKey checks the key length against the copied type.
			bWepKey.setWepType(aWepKey.getWepType());
			bWepKey.setWepKey(aWepKey.getWepKey());

			this.wepKeys.add(bWepKey);
		}
	}

	public void setChannel(int newChannel) {
		validateChannel(newChannel);
		this.channel = newChannel;
	}

	public int getChannel() {
		return this.channel;
	}

	public void setUseWep(boolean newUseWep) {
		this.useWep = newUseWep;
	}

	public boolean isUseWep() {
		return this.useWep;
	}

	public void setDefaultWepKeyId(int newWepKeyId) {
		validateDefaultWepKeyId(newWepKeyId);
		this.defaultWepKeyId = newWepKeyId;
	}

	public int getDefaultWepKeyId() {
		return this.defaultWepKeyId;
	}

	/**
	 * The forms without a key id act on slot 0, the only slot that files before version 2 hold.
	 */
	public void setWepType(int newWepType) {
		setWepType(0, newWepType);
	}

	public void setWepType(int keyId, int newWepType) {
		validateWepKeyIndex(keyId);

		W802Dot11BWepKey wepKey = (W802Dot11BWepKey) this.wepKeys.get(keyId);

		validateWepType(newWepType);

		wepKey.setWepType(newWepType);
	}

	public int getWepType() {
		return getWepType(0);
	}

	public int getWepType(int keyId) {
		validateWepKeyIndex(keyId);

		W802Dot11BWepKey wepKey = (W802Dot11BWepKey) this.wepKeys.get(keyId);

		return wepKey.getWepType();
	}

	public void setWepKey(byte[] newWepKey) {
		setWepKey(0, newWepKey);
	}

	public void setWepKey(int keyId, byte[] newWepKey) {
		validateWepKeyIndex(keyId);

		W802Dot11BWepKey wepKey = (W802Dot11BWepKey) this.wepKeys.get(keyId);

		// The length is checked against the type already stored in the slot, so set the type
		// first: with WEP_64_BIT a 13-byte key throws, and with an undefined type any length
		// passes.
		validateWepKey(newWepKey, wepKey.getWepType());

		wepKey.setWepKey(newWepKey);
	}

	public byte[] getWepKey() {
		return getWepKey(0);
	}

	public byte[] getWepKey(int keyId) {
		validateWepKeyIndex(keyId);

		W802Dot11BWepKey wepKey = (W802Dot11BWepKey) this.wepKeys.get(keyId);

		return wepKey.getWepKey();
	}

	public void setSsid(String newSsid) {
		// validateSsid calls length() on its argument, so a null reaching it would end in a
		// NullPointerException instead of this message.
		if (newSsid == null) {
			throw new IllegalArgumentException("SSID must not be null.");
		}

		validateSsid(newSsid);

		this.ssid = newSsid;
	}

	public String getSsid() {
		return this.ssid;
	}

	public void setProtocolMode(int newProtocolMode) {
		validateProtocolMode(newProtocolMode);

		this.protocolMode = newProtocolMode;
	}

	public int getProtocolMode() {
		return this.protocolMode;
	}

	/**
	 * The output is the parent's bytes followed by this type's fields, and readFile must consume
	 * the same fields in the same order for the same version.
	 */
	byte[] writeFile(int version) throws Exception {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		byte[] data = super.writeFile(version);

		bOut.write(data);

		// write(int) keeps only the low 8 bits, and channels 0 to 14 fit in one byte.
		bOut.write(this.channel);

		Util.writeString(bOut, 1, this.ssid);

		Util.writeBoolean(bOut, this.useWep);

		// From version 2 the layout is the default key id byte, then for each slot a type byte
		// followed by 5 or 13 key bytes, or none for an undefined slot. For example, a 64-bit slot
		// 0 and three undefined slots give 1 + (1 + 5) + 3 = 10 bytes.
		if (version >= VERSION_WITH_MULTIPLE_WEP_KEYS) {
			bOut.write(this.defaultWepKeyId);

			for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
				W802Dot11BWepKey wepKey = (W802Dot11BWepKey) this.wepKeys.get(i);

				int wepType = wepKey.getWepType();
				byte[] wepKeyValue = wepKey.getWepKey();

				bOut.write(wepType);

				if ((wepType == WEP_64_BIT) || (wepType == WEP_128_BIT)) {
					bOut.write(wepKeyValue);
				}
			}

			// The mode byte exists only from version 3, so version 2 readers stop before it.
			if (version >= VERSION_WITH_PROTOCOL_MODE) {
				bOut.write(this.protocolMode);
			}
		}
		else {
			// INTENT:  Older versions hold a single key, always padded to 13 bytes.
			bOut.write(getWepType());

			// Without a key, 13 zero bytes keep the field the same size. A 64-bit key gets 8 zero
			// bytes after its 5, and a 128-bit key fills all 13.
			if (getWepKey() == null) {
				byte[] extra = new byte[WEP_KEY_LENGTH_128_BIT];

				bOut.write(extra);
			}
			else {
				if (getWepType() == W802Dot11BWepKey.WEP_64_BIT) {
					byte[] extra = new byte[WEP_KEY_LENGTH_128_BIT - WEP_KEY_LENGTH_64_BIT];

					bOut.write(getWepKey());
					bOut.write(extra);
				}
				else {
					bOut.write(getWepKey());
				}
			}
		}

		return bOut.toByteArray();
	}

	/**
	 * The parent checks run first. When isDynamicInfo() is false, all four static addresses must
	 * be present, and any null one raises an Exception that names the profile.
	 */
	public void verifySettings() throws Exception {
		super.verifySettings();

		if (isDynamicInfo() == false) {
			String errMessage = null;

			if (getAddress() == null || getNetmask() == null || getGateway() == null || getPrimaryDns() == null) {
				errMessage = new StringBuffer("The '").append(getName()).append("' Network Profile does not use DHCP. ")
								   .append("An IP Address, Net Mask, Gateway, and Primary DNS must be specified.").toString();

				throw new Exception(errMessage);
			}
		}
	}

	void readFile(int version, byte[] data) throws Exception {
		// The parent readFile runs first on the same data, and the reads below follow the order
		// that writeFile uses for each version.
		super.readFile(version, data);

		ByteArrayInputStream bIn = new ByteArrayInputStream(data);

		// The stream starts at the beginning of data, so it skips typeDataOffset bytes to reach
		// the fields written after the parent's bytes.
		bIn.skip(this.typeDataOffset);

		this.channel = bIn.read();

		this.ssid = Util.readString(bIn, 1);
		validateSsid(this.ssid);

		this.useWep = Util.readBoolean(bIn);

		if (version >= VERSION_WITH_MULTIPLE_WEP_KEYS) {
			// read() returns -1 at end of stream, which validateDefaultWepKeyId rejects like any
			// id outside 0 to 3.
			this.defaultWepKeyId = bIn.read();
			validateDefaultWepKeyId(this.defaultWepKeyId);

			for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
				W802Dot11BWepKey wepKey = (W802Dot11BWepKey) this.wepKeys.get(i);

				int wepType = WEP_KEY_TYPE_UNDEFINED;
				byte[] wepKeyValue = new byte[WEP_KEY_LENGTH[WEP_64_BIT]];

				wepType = bIn.read();
				validateWepType(wepType);

				// The type is stored before the key so that setWepKey checks the key length
				// against it; an undefined slot carries no key bytes and gets a null key.
				wepKey.setWepType(wepType);

				if (wepType == WEP_64_BIT) {
					wepKeyValue = new byte[WEP_KEY_LENGTH[WEP_64_BIT]];

					bIn.read(wepKeyValue);

					wepKey.setWepKey(wepKeyValue);
				}
				else if (wepType == WEP_128_BIT) {
					wepKeyValue = new byte[WEP_KEY_LENGTH[WEP_128_BIT]];

					bIn.read(wepKeyValue);

					wepKey.setWepKey(wepKeyValue);
				}
				else if (wepType == WEP_KEY_TYPE_UNDEFINED) {
					wepKey.setWepKey(null);
				}
				else {
					throw new IllegalArgumentException("Bad WEP type.");
				}
			}

			if (version >= VERSION_WITH_PROTOCOL_MODE) {
				this.protocolMode = bIn.read();
				validateProtocolMode(this.protocolMode);
			}
			else {
				// Version 2 files have no mode byte, so infrastructure mode is assumed.
				this.protocolMode = PROTOCOL_MODE_INFRASTRUCTURE; // INTENT:  Use default, unchanged mode.
			}
		}
		else {
			// A file below version 2 fills only slot 0 with one type byte and its key bytes, and
			// slots 1 to 3 keep whatever they already held.
			setDefaultWepKeyId(DEFAULT_WEP_KEY_ID);

			int wepType = WEP_KEY_TYPE_UNDEFINED;
			byte[] wepKeyValue = new byte[WEP_KEY_LENGTH[WEP_64_BIT]];

			wepType = bIn.read();
			validateWepType(wepType);

			setWepType(wepType);

			// Here only 64-bit and 128-bit are accepted. For a 64-bit key just its 5 bytes are
			// read, and the 8 padding bytes that writeFile adds remain in the stream, which is not
			// read further.
			if (wepType == WEP_64_BIT) {
				wepKeyValue = new byte[WEP_KEY_LENGTH[WEP_64_BIT]];
			}
			else if (wepType == WEP_128_BIT) {
				wepKeyValue = new byte[WEP_KEY_LENGTH[WEP_128_BIT]];
			}
			else {
				throw new IllegalArgumentException("Bad WEP type.");
			}

			bIn.read(wepKeyValue);

			setWepKey(wepKeyValue);

			this.protocolMode = PROTOCOL_MODE_INFRASTRUCTURE; // INTENT:  For older versions, use this default.
		}
	}

	/**
	 * Accepts 0 or 1 through 14; for example, 14 passes and 15 throws with a message that names
	 * the bounds.
	 */
	private static void validateChannel(int channel) {
		if (channel == ANY_CHANNEL || (channel >= CHANNEL_MIN && channel <= CHANNEL_MAX)) {
			// INTENT:  User set the channel to ANY_CHANNEL or it's in the valid range; we're good to go.
		}
		else {
			String errMsg = new StringBuffer("Bad channel value '").append(channel)
								   .append("' - channel must be ANY_CHANNEL, or between ").append(CHANNEL_MIN)
								   .append(" and ").append(CHANNEL_MAX).append(" inclusive.").toString();

			throw new IllegalArgumentException(errMsg);
		}
	}

	private static void validateSsid(String ssid) {
		// Counts String characters, not encoded bytes, so 32 characters pass and 33 throw.
		if (ssid.length() > MAX_SSID_LENGTH) {
			String errMsg = new StringBuffer("Bad SSID length '").append(ssid.length())
								   .append("' - SSID length must be less than or equal to ").append(MAX_SSID_LENGTH)
								   .append(".").toString();

			throw new IllegalArgumentException(errMsg);
		}
	}

	private static void validateDefaultWepKeyId(int defaultWepKeyId) {
		// Same 0 to 3 range as validateWepKeyIndex, with its own message.
		if (defaultWepKeyId < 0 || defaultWepKeyId > MAX_NUM_WEP_KEYS-1) {
			throw new IllegalArgumentException("Bad Default WEP Key ID.");
		}
	}

	private static void validateWepKeyIndex(int keyIndex) {
		if (keyIndex < 0 || keyIndex > MAX_NUM_WEP_KEYS-1) {
			throw new IllegalArgumentException("Bad WEP Key Index.");
		}
	}

	private static void validateWepType(int type) {
		W802Dot11BWepKey.validateWepType(type);
	}

	private static void validateWepKey(byte[] wepKey, int wepType) {
		W802Dot11BWepKey.validateWepKey(wepKey, wepType);
	}

	private static void validateProtocolMode(int newProtocolMode) {
		// Accepts 0, 1 and 2, the three PROTOCOL_MODE constants.
		if (newProtocolMode < PROTOCOL_MODE_MIN || newProtocolMode > PROTOCOL_MODE_MAX) {
			String message = new StringBuffer("Bad protocol mode value '").append(newProtocolMode)
									.append("' - protocol mode must be between ").append(PROTOCOL_MODE_MIN)
									.append(" and ").append(PROTOCOL_MODE_MAX).append(" inclusive.").toString();

			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Lists each field on its own line after the parent's text, with headings marking the fields
	 * added in version 2 (key 1 onward) and version 3. Key bytes go through ByteUtil.dump, and a
	 * null key prints only its type label.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(super.toString());

		sb.append("\n");

		sb.append("Channel:  ");
		if (this.channel == ANY_CHANNEL) {
			sb.append("Any");
		}
		else {
			sb.append(this.channel);
		}
		sb.append("\n");

		sb.append("SSID:     ").append("\"").append(this.ssid).append("\"\n");

		sb.append("Use WEP:  ");
		sb.append(this.useWep);
		sb.append("\n");

		sb.append("Default WEP Key ID:  ");
		sb.append(this.defaultWepKeyId);
		sb.append("\n");

		for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
			W802Dot11BWepKey wepKey = (W802Dot11BWepKey) this.wepKeys.get(i);

			int wepType = wepKey.getWepType();
			byte[] wepKeyValue = wepKey.getWepKey();

			if (i == 1) {
				sb.append("\n");
				sb.append("// Parameters introduced in Version 2");
				sb.append("\n");
			}

			sb.append("WEP Key ").append(i).append(": ");

			if (wepType == WEP_64_BIT) {
				sb.append("64-bit:  ");
			}
			else if (wepType == WEP_128_BIT) {
				sb.append("128-bit: ");
			}
			else {
				sb.append("Undefined key");
			}

			if (wepKeyValue != null) {
				sb.append(ByteUtil.dump(wepKeyValue));
			}

			sb.append("\n");
		}

		sb.append("\n");
		sb.append("// Parameters introduced in Version 3");
		sb.append("\n");

		sb.append("Protocol Mode:  ");
		sb.append(this.protocolMode);

		if (this.protocolMode == PROTOCOL_MODE_AD_HOC) {
			sb.append(" // Join or Create an Ad Hoc Group (IBSS)");
		}
		else if (this.protocolMode == PROTOCOL_MODE_INFRASTRUCTURE) {
			sb.append(" // Join a network in Infrastructure mode");
		}
		else if (this.protocolMode == PROTOCOL_MODE_AD_HOC_NO_GROUP) {
			sb.append(" // Only join an Ad Hoc group, don't create group");
		}
		else {
			sb.append(" // Illegal value");
		}

		sb.append("\n");

		return sb.toString();
	}

	public boolean equals(Object that) {
		if ((that instanceof W802Dot11BProfile) == false) {
			return false;
		}

		// The instanceof check comes first so that the cast below cannot fail; the parent's equals
		// then decides the shared fields.
		if (super.equals(that) == false) {
			return false;
		}

		W802Dot11BProfile bProfile = this;
		W802Dot11BProfile aProfile = (W802Dot11BProfile) that;

		if (bProfile.channel != aProfile.channel) {
			return false;
		}

		if (TestUtil.refEquals(bProfile.ssid, aProfile.ssid) == false) {
			return false;
		}

		if (bProfile.protocolMode != aProfile.protocolMode) {
			return false;
		}

		if (bProfile.useWep != aProfile.useWep) {
			return false;
		}

		// Only slot 0's type is compared here, while the loop below compares the key bytes of all
		// four slots.
		int bWepType = bProfile.getWepType();
		int aWepType = aProfile.getWepType();

		if (bWepType != aWepType) {
			return false;
		}

		for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
			W802Dot11BWepKey bWepKey = (W802Dot11BWepKey) bProfile.wepKeys.get(i);
			W802Dot11BWepKey aWepKey = (W802Dot11BWepKey) aProfile.wepKeys.get(i);

			byte[] bWepKeyValue = bWepKey.getWepKey();
			byte[] aWepKeyValue = aWepKey.getWepKey();

			// Two null keys count as equal, one null and one non-null differ, and otherwise the
			// byte contents decide.
			if ((bWepKeyValue == null) && (aWepKeyValue != null)) {
				return false;
			}
			else if ((bWepKeyValue != null) && (aWepKeyValue == null)) {
				return false;
			}
			else if ((bWepKeyValue != null) && (aWepKeyValue != null) && (TestUtil.byteArraysEqual(bWepKeyValue, aWepKeyValue) == false)) {
				return false;
			}
		}

		return true;
	}
}
