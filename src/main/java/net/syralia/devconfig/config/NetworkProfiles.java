/*
 * Keeps the ordered list of network profiles for one configuration, along with a set of their
 * names that blocks duplicates, a default profile and a server-managed flag, and stores them as
 * files in a KFileSystem. Each added profile receives profilePool, an anonymous view onto the live
 * list and name set through which profiles can look up others by index or name. addItemsToFileSys
 * writes an info file with the count and flag, one file per profile named by its list index, and a
 * file holding the default's index. readItemsFromFileSys reverses this, creating non-sequence
 * profiles before sequence profiles so that references resolve.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.lang.exception.DuplicateException;
import net.syralia.util.lang.exception.OverflowException;

public class NetworkProfiles extends ConfigItem {

// Constants:

	private final static int DEFAULT_VERSION = 1;
	private final static int LATEST_VERSION = 2;

	private static final String NETWORK_PROFILES_FILENAME_PREFIX = "np-";
	/**
	 * np-info holds the profile count and the server-managed flag, np-def holds the default's
	 * index, and np-p-<n> holds the record of the profile at list index n.
	 */
	private static final String INFO_FILENAME = "np-info";
	private static final String DEFAULT_FILENAME = "np-def";
	private static final String PROFILE_FILENAME_PREFIX = "np-p-";

	/**
	 * 65536; add refuses a profile once the list holds this many.
	 */
	private static final int MAX_NUMBER_OF_PROFILES = 1 << 16;

	private static final int NUMBER_OF_PROFILES_INDEX = 0;
	private static final int NUMBER_OF_PROFILES_LENGTH = 2;
	private static final int SERVER_MANAGED_PROFILES_INDEX = 2;
	private static final int SERVER_MANAGED_PROFILES_LENGTH = 1;

	/**
	 * 3 bytes: a two-byte count at offset 0 followed by one boolean byte at offset 2.
	 */
	private static final int INFO_LENGTH =
		SERVER_MANAGED_PROFILES_INDEX + SERVER_MANAGED_PROFILES_LENGTH;

	private static final int DEFAULT_INDEX = 0;
	private static final int DEFAULT_LENGTH = 2;

// Fields:
	List networkProfiles = new ArrayList();

	// Names of all profiles, used for duplicate name checking.
	Set networkProfileNames = new HashSet();
	
	/**
	 * Set to the first profile added; remove hands it to the first remaining profile, clear nulls
	 * it, and setDefault only accepts a member.
	 */
	private NetworkProfile defaultProfile = null;

	/**
	 * Each method reads the enclosing instance's current list and set, so get and getIndex follow
	 * the present order; after reorder or remove, a profile's index can change.
	 */
	private ProfilePool profilePool =
		new ProfilePool() {
			public boolean contains(NetworkProfile np) {
				return networkProfiles.contains(np);
			}
			public boolean contains(String n) {
				return networkProfileNames.contains(n);
			}
			public NetworkProfile get(int index) {
				return (NetworkProfile)networkProfiles.get(index);
			}
			public int getIndex(NetworkProfile np) {
				return networkProfiles.indexOf(np);
			}
		};
	
	private boolean serverManagedProfiles = true;

// Constructors:
	
	public NetworkProfiles() {
		super("Network Profile");
	}

// Methods:

	public void
	add(NetworkProfile np)
	{
	// The size check comes before the null check, so a full list reports overflow even for a null
	// argument.
	if (networkProfiles.size() == MAX_NUMBER_OF_PROFILES)
	throw new OverflowException("Too many network profiles.");
	if (np == null)
	throw new NullPointerException("Network profile may not be null.");
	// The name is checked as it is at add time; a null name counts as one entry, so only one
	// nameless profile can be added.
	if (networkProfileNames.contains(np.getName()))
	throw new DuplicateException("There is already a network profile" +
	" with \"" + np.getName() + "\" as its name.");
	networkProfiles.add(np);
		networkProfileNames.add(np.getName());
	// Makes the first profile added the default, so a non-empty collection built through add
	// always has one.
	if (networkProfiles.size() == 1)
	defaultProfile = np;
	// The pool is attached only after every check passes, so a rejected profile keeps whatever
	// pool it had.
	np.setProfilePool(profilePool);
	}

	/**
	 * Returns true only if the name set holds exactly this string.
	 */
	public boolean getNetworkProfileNames(String name){
		if (networkProfileNames.contains(name))
			return true;
		return false;
	}

	public void
	remove(NetworkProfile np)
	{
	if (np == null)
	throw new NullPointerException("Network profile may not be null.");
	// Membership and removal use equals, so a different object with equal header fields is treated
	// as the stored one.
	if (!networkProfiles.contains(np))
	throw new NoSuchElementException("Network profile is not in" +
	" the list of network profiles.");
	networkProfiles.remove(np);
		// The name removed is the argument's, which matches the stored profile's because equals
		// compares names.
		networkProfileNames.remove(np.getName());
	np.setProfilePool(null);
	// Sequences drop the removed profile, and a removed default passes to the first profile left.
	Iterator i = networkProfiles.iterator();
	while(i.hasNext()){
	Object o = i.next();
	if (o instanceof SequenceProfile)
	((SequenceProfile) o).removed(np);
	}
	// Example: removing the default A from [A, B, C] makes B the default; removing the last
	// profile leaves null.
	if (!networkProfiles.contains(defaultProfile))
	defaultProfile = networkProfiles.isEmpty() ? null : (NetworkProfile) networkProfiles.get(0);
	}

	/**
	 * Removes all of the elements from this list.  The list
	 * will be empty after this call returns.
	 */
	public void
	clear()
	{
	// Each profile is detached from the pool before the list empties, so none keeps a view of the
	// cleared collection.
	Iterator i = networkProfiles.iterator();
	while(i.hasNext()){
	NetworkProfile np = (NetworkProfile) i.next();
	np.setProfilePool(null);
	}
	networkProfiles.clear();
		networkProfileNames.clear();
	defaultProfile = null;
	}

	/**
	 * Reorders the elements in the profile pool.  The newOrder
	 * list must be the same size as the list of NetworkProfiles,
	 * and must contain the same elements (possibly in a different
	 * order).
	 */
	public void
	reorder(List newOrder)
	{
	if (newOrder == null)
	throw new NullPointerException("New order may not be null.");
	// Together the size check and the set comparison reject duplicates: for [A, B], the order [A,
	// A] has the right size but its set {A} differs from {A, B}.
	if (newOrder.size() != networkProfiles.size())
	throw new IllegalArgumentException("New order is a different " +
	"length than the old order.");

	Set newOrderSet = new HashSet(newOrder);
	Set oldOrderSet = new HashSet(networkProfiles);
	if (!newOrderSet.equals(oldOrderSet))
	throw new IllegalArgumentException("New order contains " +
	"different network profiles than the old order.");

	// Only the list changes; the name set and the default refer to the same objects and stay
	// valid.
	networkProfiles.clear();
	networkProfiles.addAll(newOrder);
	}

	/**
	 * Returns an iterator over the list in proper sequence.
	 * <p>This iterator is a "snapshot" iterator and will never throw
	 * <tt>ConcurrentModificationException</tt>.  The iteration would
	 * operate on the list as it was this method was called.
	 *
	 * @return an iterator of Network Profile elements of the
	 * ProfilePool.
	 */
	public Iterator
	iterator()
	{
	List copy = new ArrayList(networkProfiles);
	return copy.iterator();
	}

	public int
	size()
	{
	return networkProfiles.size();
	}

	public int
	maxSize()
	{
	return MAX_NUMBER_OF_PROFILES;
	}

	public NetworkProfile
	getDefault()
	{
		return defaultProfile;
	}

	public void
	setDefault(NetworkProfile np)
	{
		if (np == null)
			throw new NullPointerException("Default may not be null.");
		if (!networkProfiles.contains(np))
			throw new NoSuchElementException("Default is not in the" +
				" list of network profiles.");
		defaultProfile = np;
	}

	public boolean
	isServerManagedProfiles()
	{
		return serverManagedProfiles;
	}

	public void
	setServerManagedProfiles(boolean serverManagedProfiles)
	{
		this.serverManagedProfiles = serverManagedProfiles;
	}

	void
	addItemsToFileSys(KFileSystem kfs)
	throws Exception
	{
	byte[] infoData = new byte[INFO_LENGTH];
		ByteUtil.setMultiByte(infoData, NUMBER_OF_PROFILES_INDEX,
			NUMBER_OF_PROFILES_LENGTH, networkProfiles.size());
		Util.setBoolean(infoData, SERVER_MANAGED_PROFILES_INDEX,
			serverManagedProfiles);
	kfs.putFile(INFO_FILENAME, infoData);

	int j = 0;
	Iterator i = networkProfiles.iterator();
	while(i.hasNext()){
	NetworkProfile np = (NetworkProfile) i.next();
	// File names use the list position, so the saved order is the list order and np-def can refer
	// to a profile by that number.
	kfs.putFile(PROFILE_FILENAME_PREFIX + j,
    np.writeFile(version.get()));
	// Matched with equals. With no profiles nothing is written to np-def, which reading does not
	// require when the count is 0.
	if (np.equals(defaultProfile)){
	byte[] defaultData = new byte[DEFAULT_LENGTH];
			ByteUtil.setMultiByte(defaultData, DEFAULT_INDEX,
				DEFAULT_LENGTH, j);
	kfs.putFile(DEFAULT_FILENAME, defaultData);
	}
	j++;
	}
	}

	void
	readItemsFromFileSys(KFileSystem kfs)
	throws Exception
	{
	byte[] infoData = kfs.getFile(INFO_FILENAME);
	if (infoData == null)
	throw new Exception("File " + INFO_FILENAME +
	" missing from file system.");

		final int numberOfProfiles = ByteUtil.getMultiByte(infoData,
			NUMBER_OF_PROFILES_INDEX, NUMBER_OF_PROFILES_LENGTH);

	if (numberOfProfiles > MAX_NUMBER_OF_PROFILES)
	throw new Exception("Too many network profiles (" +
	numberOfProfiles + ").");

		serverManagedProfiles = Util.getBoolean(infoData,
			SERVER_MANAGED_PROFILES_INDEX);

		// The list is pre-filled with nulls so each profile can be stored at its file index j in
		// whichever pass creates it. The pool reads these fields through the enclosing instance,
		// so it sees the new objects.
		networkProfiles = new ArrayList(Collections.nCopies(numberOfProfiles,
			null));
		networkProfileNames = new HashSet();

		// We need to create all of the non-Sequence profiles before we create
		// the Sequence profiles because a Sequence profile cannot be created
		// until all of the profiles it references have been created.
		int j;
		// Every file is fetched in both passes and the condition decides which pass creates it, so
		// each slot is filled once.
		for (j = 0; j < numberOfProfiles; j++) {
			readProfile(kfs, PROFILE_FILENAME_PREFIX, j,
				new Condition() {
					public boolean eval(byte[] npData) {
						return NetworkProfile.readType(npData) !=
							NetworkProfile.SEQUENCE_TYPE;
					}
				});
		}

		// Now read the sequence profiles.
		for (j = 0; j < numberOfProfiles; j++) {
			readProfile(kfs, PROFILE_FILENAME_PREFIX, j,
				new Condition() {
					public boolean eval(byte[] npData) {
						return NetworkProfile.readType(npData) ==
							NetworkProfile.SEQUENCE_TYPE;
					}
				});
		}

		if (numberOfProfiles > 0) {
			byte[] defaultData = kfs.getFile(DEFAULT_FILENAME);
			if (defaultData == null)
				throw new Exception("No default profile is specified.");
			// Example: with 3 profiles the stored index must be 0, 1 or 2; a stored 3 throws.
			final int defaultIndex = ByteUtil.getMultiByte(defaultData,
				DEFAULT_INDEX, DEFAULT_LENGTH);
			if ((defaultIndex < 0) || (defaultIndex >= networkProfiles.size()))
				throw new Exception("Illegal default specificiation.");
			defaultProfile = (NetworkProfile)networkProfiles.get(defaultIndex);
		}
	}
	
	/**
	 * Throws on a missing file even in the pass whose condition would skip it, because that check
	 * comes first.
	 */
	private void
	readProfile(KFileSystem kfs, String prefix, int j, Condition condition)
		throws Exception
	{
		byte[] npData = kfs.getFile(prefix + j);
		if (npData == null) {
			throw new Exception("Couldn't find profile " + j + ".");
		}
		if (condition.eval(npData)) {
			NetworkProfile np = null;
			try {
				np =  NetworkProfile.create(npData, version.get(),
					profilePool);
			}
			catch (Exception e) {
				// Wraps any creation failure in a plain Exception whose message adds the profile
				// number.
				throw new Exception("Could not create profile #" + j +
					": " + e.getMessage());
			}
			// This check sits outside the try, so a duplicate name propagates as
			// DuplicateException rather than being wrapped.
			if (networkProfileNames.contains(np.getName()))
				throw new DuplicateException("There is already a network" +
					" profile with \"" + np.getName() + "\" as its name.");
			networkProfiles.set(j, np);
			networkProfileNames.add(np.getName());
		}
	}

	void
	verifySettings()
	throws Exception
	{
		// Stops at the first profile whose check throws, leaving later profiles unchecked.
		Iterator i = iterator();
		while (i.hasNext()) {
			NetworkProfile np = (NetworkProfile)i.next();
			np.verifySettings();
		}
	}
	
	public boolean
	contains(NetworkProfile np)
	{
	// True only for member profiles that are not sequences. For null, contains is false unless the
	// list holds a null, and && then skips getType.
	return networkProfiles.contains(np) && np.getType()!=NetworkProfile.SEQUENCE_TYPE;
	}

	public String
	toString()
	{
	StringBuffer sb = new StringBuffer();
	sb.append("Server managed profiles: ");
	sb.append(serverManagedProfiles);
	sb.append("\nDefault: ");
	// Prints the default as a list index, or -1 when there is none.
	sb.append(networkProfiles.indexOf(defaultProfile));
	int j = 0;
	Iterator i = iterator();
	while (i.hasNext()) {
		NetworkProfile np = (NetworkProfile)i.next();
		sb.append("\n");
		sb.append("Network Profile #");
		sb.append(j);
		sb.append("\n");
		sb.append(StringUtil.wrapLines(np.toString(),
			Integer.MAX_VALUE, "    "));
		j++;
	}
	return sb.toString();
	}

	public boolean
	equals(Object obj)
	{
	if (!(obj instanceof NetworkProfiles))
	return false;
	NetworkProfiles nps1 = this;
	NetworkProfiles nps2 = (NetworkProfiles)obj;
	// Compares the flag, the default, and the lists element by element in order, so [A, B] differs
	// from [B, A]; the name sets and pools are not compared.
	if (nps1.serverManagedProfiles != nps2.serverManagedProfiles)
	return false;
	if (!TestUtil.refEquals(nps1.defaultProfile, nps2.defaultProfile))
	return false;
	if (!nps1.networkProfiles.equals(nps2.networkProfiles))
	return false;
	return true;
	}

	/**
	 * Filter applied to raw record bytes before a profile is created, letting readItemsFromFileSys
	 * pick sequence or non-sequence records in each pass.
	 */
	interface Condition {
		boolean eval(byte[] data);
	}
}
