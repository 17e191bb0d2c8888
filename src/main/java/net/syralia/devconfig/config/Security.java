package net.syralia.devconfig.config;

import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;

/** 
Configuration management of generic security related items.
*/
public class Security extends ConfigItem {

	private static final int LATEST_VERSION = 1;

	private static final String FLAT_LOCAL_VERSION_FILENAME = "secver";
	private static final String FLAT_OPTIONS_FILENAME = "secopts";
	private static final String FLAT_KEYS_FILENAME = "keys";

	private static final String FILENAME_PREFIX = "sec-";
	private static final String OPTIONS_FILENAME = FILENAME_PREFIX + "opts";
	private static final String KEYS_FILENAME = FILENAME_PREFIX + "keys";
	private static final String KEYSIZE_FILENAME = FILENAME_PREFIX + "key-size";

	private static final int DEFAULT_LOCAL_VERSION = 0;

	private static final int DEFAULT_IVF  = 0;
	private static final int DEFAULT_DFCS = 0;
	private static final int DEFAULT_MPCS = 0;
	/**
	 * Options file is three single bytes: IVF, DFCS and MPCS in that order.
	 */
	private static final int IVF_INDEX    = 0;
	private static final int DFCS_INDEX   = 1;
	private static final int MPCS_INDEX   = 2;
	private static final int OPTIONS_LENGTH = 3;

	/**
	 * Keys file layout: KEK at 0 and KGK at 32, 32 bytes each, then the 16-byte seed at 64, 80
	 * bytes in all.
	 */
	private static final int KEY_LENGTH    = 32;
	private static final int SEED_LENGTH   = 16;
	private static final int MASTER_KEY_LENGTH = 272;
	private static final int KEK_INDEX     = 0;
	private static final int KGK_INDEX     = 32;
	private static final int SEED_INDEX    = 64;
	private static final int KEYS_LENGTH   = 80;

	private static final int MIN_RANDOMNESS_LENGTH = 30;

	private static final int KEYSIZE_LENGTH = 1;
	private static final int KEYSIZE_INDEX  = 0;

	int  ivf  = DEFAULT_IVF;
	int  dfcs = DEFAULT_DFCS;
	int  mpcs = DEFAULT_MPCS;

	private byte[] kek;
	private byte[] kgk;
	private byte[] seed;

	/**
	 * Starts true, so the KEK comes from the master key until readItemsFromFileSys clears this.
	 */
	private boolean useMK = true;
	private byte[]  mk;

	private Identity identity;

	private int keySize;


	/**
	Constructs a new object.
	*/
	public Security()
	{
		super("Security");
	}

	/**
	Sets the identity stuff (not to be used for anything persistent).
	 *
	 * @param id
	 *                 Identity object.
	*/
	public void setIdentity(Identity id)
	{
		// Needed before getKeyEncryptingKey runs with a master key in use, since that path reads
		// the device ID from it.
		identity = id;
	}

	/**
	Sets the Identity Verification Form.
	 *
	 * @param form
	 *                 New IVF as defined by the state system.
	*/
	public void setIdentityVerificationForm(int form)
	{
		// IVF accepts 0 or 1; both coding schemes accept 0 to 2.
		if ((form < 0) || (form > 1))
			throw new IllegalArgumentException("Invalid form.");
		ivf = form;
	}

	/**
	Gets the Identity Verification Form.
	 *
	 * @return IVF as defined by the state system.
	*/
	public int getIdentityVerificationForm()
	{
		return ivf;
	}

	/**
	Sets the Discovery/Facility Coding Scheme.
	 *
	 * @param cs
	 *                 DFCS as defined by the state system.
	*/
	public void setDiscoveryFacilityCodingScheme(int cs)
	{
		if ((cs < 0) || (cs > 2))
			throw new IllegalArgumentException("Invalid coding scheme.");
		dfcs = cs;
	}

	/**
	Gets the Discovery/Facility Coding Scheme.
	 *
	 * @return DFCS as defined by the state system.
	*/
	public int getDiscoveryFacilityCodingScheme()
	{
		return dfcs;
	}

	/**
	Sets the Message Passing Coding Scheme.
	 *
	 * @param cs
	 *                 MPCS as defined by the state system.
	*/
	public void setMessagePassingCodingScheme(int cs)
	{
		if ((cs < 0) || (cs > 2))
			throw new IllegalArgumentException("Invalid coding scheme.");
		mpcs = cs;
	}

	/**
	Gets the Message Passing Coding Scheme.
	 *
	 * @return MPCS as defined by the state system.
	*/
	public int getMessagePassingCodingScheme()
	{
		return mpcs;
	}

	/**
	Set whether to use a master key.
	 *
	 * @param b
	 *                 True if a master key is used.
	*/
	public void setUseMasterKey(boolean b)
	{
		useMK = b;
	}

	/**
	Get whether to use a master key.
	 *
	 * @return True if a master key is used.
	*/
	public boolean isUseMasterKey()
	{
		return useMK;
	}

	private static final int MAX_ENCR_KEY_BYTES = 272;


	/**
	Set the master key.
	 *
	 * @param emk
	 *                 Encrypted master key.
	*/
	public void setMasterKey(byte[] emk)
	{
		if (emk == null)
		{
			mk = null;
			return;
		}

		if (emk.length != MASTER_KEY_LENGTH)
		{
			String msg = "Encrypted master key is incorrect length.";
			throw new IllegalArgumentException(msg);
		}

		// The master key is kept in decrypted form.
		mk = net.syralia.security.KeyMgmt.decryptMasterKey(emk);
	}

	/**
	Whether the master key is set.
	 *
	 * @return True if the master key is set.
	*/
	public boolean isMasterKeySet()
	{
		return mk != null;
	}

	/**
	Set the Key Encrypting Key.
	 *
	 * @param k
	 *                 KEK.
	*/
	public void setKeyEncryptingKey(byte[] k)
	{
		if ((k != null) && (k.length != KEY_LENGTH))
		{
			throw new IllegalArgumentException("Key must be " + KEY_LENGTH + " bytes (not " + k.length + " bytes).");
		}

		kek = k;
	}

	/**
	Get the Key Encrypting Key.
	 *
	 * @return KEK.
	*/
	public byte[] getKeyEncryptingKey()
	{
		// With a master key in use the KEK is re-derived from it and the device ID on every call,
		// replacing any value given to setKeyEncryptingKey; with no master key set, null is
		// returned even if a KEK was set.
		if (useMK)
		{
			if (mk == null)
				return null;

			byte []id = identity.getDeviceID().getBytes();
			byte []sk = net.syralia.util.security.KeyHelper.getStratifiedKey(mk, id);

			kek = new byte[KEY_LENGTH];
			// Only the first 32 bytes of the stratified key are kept.
			System.arraycopy(sk, 0, kek, 0, kek.length);
		}

		return kek;
	}

	/**
	Set the device's randomness.
	 *
	 * @param r
	 *                 Randomness (and a lot of it).
	*/
	public void setRandomness(byte[] r)
	{
		// r must not be null.
		if (r.length < MIN_RANDOMNESS_LENGTH)
		{
			String msg = "Randomness must be at least "
				+ MIN_RANDOMNESS_LENGTH + " bytes long.";

			throw new IllegalArgumentException(msg);
		}

		// Seeds the shared generator that addItemsToFileSys draws on to fill a missing KGK or
		// seed.
		byte[] kseed = net.syralia.security.Random.genKseed(r);
		net.syralia.security.Random.seedSr(kseed, null);
	}

	/**
	Set the Key Generating Key.
	 *
	 * @param k
	 *                 KGK.
	*/
	public void setKeyGeneratingKey(byte[] k)
	{
		if ((k != null) && (k.length != KEY_LENGTH))
		{
			throw new IllegalArgumentException("Key must be " + KEY_LENGTH + " bytes (not " + k.length + " bytes).");
		}

		kgk = k;
	}

	/**
	Get the Key Generating Key.
	 *
	 * @return KGK.
	*/
	public byte[] getKeyGeneratingKey()
	{
		return kgk;
	}

	/**
	Set the initial PRNG seed.
	 *
	 * @param s
	 *                 Seed.
	*/
	public void setInitialPRNGSeed(byte[] s)
	{
		if ((s != null) && (s.length != SEED_LENGTH))
		{
			throw new IllegalArgumentException("Seed must be " + SEED_LENGTH + " bytes (not " + s.length + " bytes).");
		}

		seed = s;
	}

	/**
	Get the initial PRNG seed.
	 *
	 * @return Seed.
	*/
	public byte[] getInitialPRNGSeed()
	{
		return seed;
	}

	/**
	 * Set the encryption key size.
	 *
	 * @param eks
	 *                Key size.
	 */
	public void setKeySize(int eks) {
		if ((eks != 0) && (eks != 16) && (eks != 24) && (eks != 32)) {
			throw new IllegalArgumentException("Encryption Key Size must be 0, 16, 24, or 32 (not " + Integer.toString(eks) + ")");
		}
		keySize = eks;
	}

	/**
	 * Get the encryption key size.
	 *
	 * @return Key size.
	 */
	public int getKeySize() {
		return keySize;
	}


	void addItemsToFileSys(net.syralia.devconfig.fs.KFileSystem kfs) throws Exception
	{
		validateOptions();

		byte[] optionsData = new byte[OPTIONS_LENGTH];

		ByteUtil.setMultiByte(optionsData, IVF_INDEX, 1, ivf);
		ByteUtil.setMultiByte(optionsData, DFCS_INDEX, 1, dfcs);
		ByteUtil.setMultiByte(optionsData, MPCS_INDEX, 1, mpcs);

		// The options file is always written, even when the keys below are skipped.
		kfs.putFile(getOptionsFilename(), optionsData);

		// With IVF 0 and no KEK, neither the keys file nor the key-size file is written.
		if ((ivf == 0)
				&& (getKeyEncryptingKey() == null))
		{
			return;
		}

		// Brief sanity check 
		if (getKeyEncryptingKey() == null)
		{
			throw new Exception("KEK (or master key) is needed.");
		}

		if (kgk == null)
		{
			// A generated KGK stays in the field, so later calls reuse it instead of drawing new
			// bytes.
			kgk = new byte[KEY_LENGTH];

			try
			{
				net.syralia.security.Random.nextBytes(kgk);
			}
			catch (IllegalStateException e)
			{
				// An IllegalStateException from the generator is reported as needing either a
				// supplied value or prior randomness. The unfilled key is dropped so a later build
				// generates it.
				kgk = null;
				String msg = "Either KGK needs to be supplied or " +
							 "randomness provided to generate it.";

				throw new Exception(msg);
			}
		}

		if (seed == null)
		{
			seed = new byte[SEED_LENGTH];

			try
			{
				net.syralia.security.Random.nextBytes(seed);
			}
			catch (IllegalStateException e)
			{
				seed = null;
				String msg = "Either the seed needs to be supplied or " +
							 "randomness provided to generate it.";

				throw new Exception(msg);
			}
		}

		byte[] keysData = new byte[KEYS_LENGTH];
		System.arraycopy(getKeyEncryptingKey(), 0, keysData, KEK_INDEX,  KEY_LENGTH);
		System.arraycopy(getKeyGeneratingKey(),         0, keysData, KGK_INDEX,  KEY_LENGTH);
		System.arraycopy(getInitialPRNGSeed(),        0, keysData, SEED_INDEX, SEED_LENGTH);

		kfs.putFile(getKeysFilename(), keysData);

		byte[] keySizeData = new byte[KEYSIZE_LENGTH];
		ByteUtil.setMultiByte(keySizeData, KEYSIZE_INDEX, 1, keySize);
		// One byte holds every accepted key size.
		kfs.putFile(KEYSIZE_FILENAME, keySizeData);
	}

	void readItemsFromFileSys(net.syralia.devconfig.fs.KFileSystem kfs) throws Exception
	{
		byte[] optionsData = kfs.getFile(getOptionsFilename());

		if (optionsData == null)
		{
			throw new Exception("Options file not present.");
		}

		// Exactly three bytes are required; value ranges are checked afterwards by
		// validateOptions.
		if (optionsData.length != OPTIONS_LENGTH)
		{
			throw new Exception("Options file is incorrect length.");
		}

		ivf  = ByteUtil.getMultiByte(optionsData, IVF_INDEX,  1);
		dfcs = ByteUtil.getMultiByte(optionsData, DFCS_INDEX, 1);
		mpcs = ByteUtil.getMultiByte(optionsData, MPCS_INDEX, 1);

		validateOptions();

		byte[] keysData = kfs.getFile(getKeysFilename());

		if (keysData == null)
		{
			// A missing keys file is allowed only with IVF 0; the key fields then keep whatever
			// they held before this call.
			if (ivf == 0)
			{
			}
			else
			{
				throw new Exception("Keys file needed and not present.");
			}
		}
		else
		{
			if (keysData.length != KEYS_LENGTH)
			{
				throw new Exception("Keys file is incorrect length.");
			}

			kek = new byte[KEY_LENGTH];
			System.arraycopy(keysData, KEK_INDEX,  kek, 0, KEY_LENGTH);
			kgk = new byte[KEY_LENGTH];
			System.arraycopy(keysData, KGK_INDEX,  kgk, 0, KEY_LENGTH);
			seed = new byte[SEED_LENGTH];
			System.arraycopy(keysData, SEED_INDEX, seed, 0, SEED_LENGTH);
		}

		//keys read from the file system are used directly
		useMK = false;

		// The key-size file is read only when the stored version is at least 4; older versions and
		// a missing file both give 0.
		Version thisVer = new Version(kfs);
		if (thisVer.get() >= 4 )
		{
			byte[] keySizeData = kfs.getFile(KEYSIZE_FILENAME);
			if (keySizeData != null)
			{
				keySize = ByteUtil.getMultiByte(keySizeData, KEYSIZE_INDEX, 1);
			}
			else
			{
				keySize = 0;
			}
		}
		else
		{
			keySize = 0;
		}
	}

	/**
	Pretty printer.
	 *
	 * @return Description of this object.
	*/
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Identity Verification Form:       ");
		sb.append(ivf);
		sb.append("\n");
		sb.append("Discovery/Facility Coding Scheme: ");
		sb.append(dfcs);
		sb.append("\n");
		sb.append("Message Passing Coding Scheme:    ");
		sb.append(mpcs);
		sb.append("\n");
		sb.append("Client Key Size:                  ");
		sb.append(keySize);
		sb.append("\n");
		sb.append("Key Encrypting Key:               ");
		if (kek == null)
		{
			sb.append("(empty)");
		}
		else
		{
			sb.append("\n");
			sb.append(StringUtil.wrapLines(
						ByteUtil.dump(kek), Integer.MAX_VALUE, "  "));
		}

		sb.append("\n");
		sb.append("Key Generating Key:               ");
		if (kgk == null)
		{
			sb.append("(empty)");
		}
		else
		{
			sb.append("\n");
			sb.append(StringUtil.wrapLines(
						ByteUtil.dump(kgk), Integer.MAX_VALUE, "  "));
		}

		sb.append("\n");
		sb.append("Seed:                             ");
		if (seed == null)
		{
			sb.append("(empty)");
		}
		else
		{
			sb.append("\n");
			sb.append(StringUtil.wrapLines(
						ByteUtil.dump(seed), Integer.MAX_VALUE, "  "));
		}

		sb.append("\n");
		sb.append("Use Master Key:                   ");
		sb.append(useMK);

		sb.append("\n");
		sb.append("Master Key:                       ");
		if (mk == null)
		{
			sb.append("(empty)");
		}
		else
		{
			sb.append("\n");
			sb.append(StringUtil.wrapLines(
						ByteUtil.dump(mk), Integer.MAX_VALUE, "  "));
		}

		sb.append("\n");

		return sb.toString();
	}

	private String getOptionsFilename()
	{
		return OPTIONS_FILENAME;
	}

	private String getKeysFilename()
	{
		return KEYS_FILENAME;
	}

	private void validateOptions() throws Exception
	{
		// IVF 0 allows only scheme 0 for both DFCS and MPCS; checked on both write and read.
		if ((ivf == 0)
						&& ((dfcs != 0)
							|| (mpcs != 0)))
		{
			String msg = "Illegal combination of options: Identity " +
						 "verification is set to simple, but a " +
						 "coding scheme other than 'none' has " +
						 "been used.";

			throw new Exception(msg);
		}
	}
}
