/*
 * Keeps an ordered list of network profiles, drawn from a profile pool, as a network profile of
 * the sequence type. When a pool is set, both adding a profile and assigning the pool check that
 * each listed profile is in it. writeFile and readFile store the list after the superclass data as
 * a 2-byte count plus one 2-byte pool index per entry. Reading it back therefore needs a pool that
 * holds the same profiles at the same indexes.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.syralia.util.lang.ByteUtil;

public class SequenceProfile
	extends NetworkProfile
{
	protected static final int SEQUENCE_SIZE_LENGTH = 2;
	protected static final int PROFILE_INDEX_LENGTH = 2;

	/**
	 * Ordered and may hold the same profile more than once; entries are the profile objects
	 * themselves, not their indexes.
	 */
	private List sequence;

	public SequenceProfile() {
		init(null);
	}

	public SequenceProfile(String name, ProfilePool pool) {
		super(name);
		init(pool);
	}

	/**
	 * Type and list are set before setProfilePool, so its membership check walks an empty list and
	 * passes.
	 */
	private void init(ProfilePool pool) {
		setType(SEQUENCE_TYPE);
		sequence = new ArrayList();
		setProfilePool(pool);
	}

	public SequenceProfile(SequenceProfile p) {
		super(p);
		setType(SEQUENCE_TYPE);
		// Copies the list but shares the profile objects it refers to.
		sequence = new ArrayList(p.sequence);
	}

	/**
	 * Checks run before the superclass call, so a pool missing any listed profile throws
	 * NoSuchElementException and is not passed up; a null pool skips the check.
	 */
	void setProfilePool(ProfilePool profilePool) {
		// check each profile to make sure each is in the profile pool.
		if (profilePool != null && sequence != null) {
			Iterator i = sequence.iterator();
			while (i.hasNext()) {
				NetworkProfile np = (NetworkProfile) i.next();
				if (profilePool.contains(np) == false) {
					String msg = "This sequence profile contains a profile" +
						     " not in the profile pool.";
					throw new NoSuchElementException(msg);
				}
			}
		}
		super.setProfilePool(profilePool);
	}

	/**
	 * With no pool set, any non-null profile is accepted; duplicates are never rejected.
	 */
	public void add(NetworkProfile np) {
		if (np == null) throw new NullPointerException();
		if (profilePool != null) {
			if (profilePool.contains(np) == false) {
				throw new NoSuchElementException("The network profile is " +
					"not available to be added to this sequence.");
			}
		}
		sequence.add(np);
	}

	/**
	 * Removes only the first occurrence of a profile listed more than once.
	 */
	public void remove(NetworkProfile np) {
		sequence.remove(np);
	}

	/**
	 * Iterates a copy, so changing the sequence during iteration, or calling remove on the
	 * returned iterator, does not affect the other.
	 */
	public Iterator iterator() {
		List l = new ArrayList(sequence);
		return(l.iterator());
	}

	void removed(NetworkProfile np) {
		sequence.remove(np);
	}

	byte[] writeFile(int version) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte[] b = super.writeFile(version);
		os.write(b);

		// Example: three entries at pool indexes 5, 0 and 5 add 2 + 3*2 = 8 bytes after the
		// superclass bytes.
		ByteUtil.writeMultiByte(os, SEQUENCE_SIZE_LENGTH, sequence.size());

		Iterator i = sequence.iterator();
		while (i.hasNext()) {
			NetworkProfile np = (NetworkProfile) i.next();
			int index = profilePool.getIndex(np);
			ByteUtil.writeMultiByte(os, PROFILE_INDEX_LENGTH, index);
		}

		return(os.toByteArray());
	}

	public void verifySettings() throws Exception {
	}

	void readFile(int version, byte[] f) throws Exception
	{
		super.readFile(version, f);

		// typeDataOffset is an inherited field that marks where this type's data starts in f once
		// super.readFile has run.
		int offset = typeDataOffset;
		int length = ByteUtil.getMultiByte(f, offset, SEQUENCE_SIZE_LENGTH);
		offset += SEQUENCE_SIZE_LENGTH;

		for (int i = 0; i < length; i++) {
			int np = ByteUtil.getMultiByte(f, offset, PROFILE_INDEX_LENGTH);
			offset += PROFILE_INDEX_LENGTH;
			// Each index goes through add, so the resolved profile is checked against the pool
			// again; entries are appended to the existing list.
			add(profilePool.get(np));
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(super.toString());
		sb.append("\n");
		sb.append("Sequence:");

		Iterator i = sequence.iterator();
		while (i.hasNext()) {
			NetworkProfile np = (NetworkProfile) i.next();
			sb.append("\n  ");
			sb.append("#");
			// -1 is printed in place of an index when no pool is set.
			sb.append(profilePool == null ? -1 : profilePool.getIndex(np));
			sb.append(" ");
			sb.append(np.getName());
		}
		return(sb.toString());
	}

	public boolean equals(Object obj) {
		if ((obj instanceof SequenceProfile) == false) return(false);

		if (super.equals(obj) == false) return(false);

		SequenceProfile sp1 = this;
		SequenceProfile sp2 = (SequenceProfile) obj;

		// Order and repeats matter: the same profiles in another order are not equal.
		return(sp1.sequence.equals(sp2.sequence));
	}
}
