/*
 * Holds one WEP key slot: a type code and key bytes whose length must match that type, 5 bytes for
 * 64-bit and 13 for 128-bit, with any length allowed for other types. Key bytes are copied both
 * when stored and when returned, so callers never share the stored array.
 */
package net.syralia.devconfig.config;

/*
 * A single 802.11b WEP key and its type.
 */
public class W802Dot11BWepKey {
	public static final int WEP_64_BIT = 0;
	public static final int WEP_128_BIT = 1;
	/**
	 * Marks an empty slot; the profile writes it as the slot's type byte and reads it back with a
	 * null key.
	 */
	public static final int WEP_KEY_TYPE_UNDEFINED = 255;

	// INTENT:  Key length in bytes for each WEP type, indexed by WEP_64_BIT and WEP_128_BIT.
	private static final int WEP_KEY_LENGTH_64_BIT = 5;
	private static final int WEP_KEY_LENGTH_128_BIT = 13;
	private static final int[] WEP_KEY_LENGTH = { WEP_KEY_LENGTH_64_BIT, WEP_KEY_LENGTH_128_BIT };

	private int wepType;
	private byte[] wepKey;

	/*
	 * INTENT:  Create a default instance.
	 */
	public W802Dot11BWepKey() {
		setWepType(WEP_KEY_TYPE_UNDEFINED);
		setWepKey(null);
	}

	/**
	 * No check happens here; the profile runs validateWepType before calling.
	 */
	public void setWepType(int wepType) {
		this.wepType = wepType;
	}

	public int getWepType() {
		return this.wepType;
	}

	public void setWepKey(byte[] wepKey) {
		if (wepKey == null) {
			this.wepKey = null;

			return;
		}

		// The check uses the type currently stored, so set the type first.
		validateWepKey(wepKey, this.wepType);

		this.wepKey = new byte[wepKey.length];
		System.arraycopy(wepKey, 0, this.wepKey, 0, wepKey.length);
	}

	public byte[] getWepKey() {
		if (this.wepKey == null) {
			return null;
		}

		byte[] copyOfWepKey = new byte[this.wepKey.length];
		System.arraycopy(this.wepKey, 0, copyOfWepKey, 0, this.wepKey.length);

		return copyOfWepKey;
	}

	public static void validateWepType(int newWepType) {
		if ((newWepType != WEP_64_BIT) && (newWepType != WEP_128_BIT) && (newWepType != WEP_KEY_TYPE_UNDEFINED)) {
			throw new IllegalArgumentException("Bad WEP type.");
		}
	}

	/**
	 * Only types 0 and 1 constrain the length, and for 255 or any other value every length passes.
	 * wepKey.length is read only for types 0 and 1, so a null key throws NullPointerException
	 * there.
	 */
	public static void validateWepKey(byte[] wepKey, int wepType) {
		if ((wepType == WEP_64_BIT) && (wepKey.length != WEP_KEY_LENGTH[WEP_64_BIT])) {
			String message = new StringBuffer("Bad key length '").append(wepKey.length).append("' - for 64-bit WEP key length ").append("must be ").append(WEP_KEY_LENGTH[WEP_64_BIT]).append(".").toString();

			throw new IllegalArgumentException(message);
		}
		else if ((wepType == WEP_128_BIT) && (wepKey.length != WEP_KEY_LENGTH[WEP_128_BIT])) {
			String message = new StringBuffer("Bad key length '").append(wepKey.length).append("' - for 128-bit WEP key length ").append("must be ").append(WEP_KEY_LENGTH[WEP_128_BIT]).append(".").toString();

			throw new IllegalArgumentException(message);
		}
	}
}
