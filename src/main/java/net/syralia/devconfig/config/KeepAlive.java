/*
 * Holds keep-alive settings for two links, MT and MDH, each with a receive interval, a transmit
 * interval and a missed-interval count. Setters reject values outside the range for that link, and
 * getters return a default when the stored value is below the minimum. addItemsToFileSys packs
 * each group into a six-byte file of three two-byte fields (rx, tx, mi), and readItemsFromFileSys
 * unpacks the same layout. Both files are written only from version 4 on, and both must exist when
 * reading from version 4 on.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;

public class KeepAlive extends ConfigItem {

	private static final String  MT_KEEPALIVE_FILENAME = "c-mt-ka";
	private static final String MDH_KEEPALIVE_FILENAME = "c-mdh-ka";
	
	/**
	 * Three entries of KEEPALIVE_ENTRY_SIZE bytes each, so 3 * 2 = 6 bytes per file.
	 */
	private static final int KEEPALIVE_SIZE = 6;
	private static final int KEEPALIVE_ENTRY_SIZE = 2;
	
	private static final int MIN_MDH_KA = 30;
	private static final int MAX_MDH_KA = 7200;
	private static final int MIN_MDH_MI = 2;
	private static final int MAX_MDH_MI = 64;
	private static final int DEF_MDH_KA = 90;
	private static final int DEF_MDH_MI = 3;
	
	private static final int MIN_MT_KA = 5;
	private static final int MAX_MT_KA = 7200;
	private static final int MIN_MT_MI = 2;
	private static final int MAX_MT_MI = 64;
	private static final int DEF_MT_KA = 60;
	private static final int DEF_MT_MI = 3;
	
	private static final int VERSION_4 = 4;
	
	// Private members
	private int mt_ka_rx = 0;
	/**
	 * The six fields start at 0, which every getter treats as unset because 0 is below each
	 * minimum.
	 */
	private int mt_ka_tx = 0;
	private int mt_ka_mi = 0;
	private int mdh_ka_rx = 0;
	private int mdh_ka_tx = 0;
	private int mdh_ka_mi = 0;
	
	// Constructor
	public KeepAlive() {
		super("KeepAlive");
	}
	
	/**
	 * Loads both groups at once and throws if a file is missing on version 4 or later.
	 */
	protected KeepAlive (KFileSystem kfs) throws Exception {
		super("KeepAlive");
		readItemsFromFileSys(kfs);
	}

	// MDH rx keep alive
	public void setMDH_ka_rx(int mka) {
		// For example, setMDH_ka_rx(20) throws because 20 < 30, and the field keeps its previous
		// value.
		if (mka < MIN_MDH_KA || mka > MAX_MDH_KA) {
			throw new IllegalArgumentException ("MDH RX Keep Alive value out of range (" + MIN_MDH_KA + "-" + MAX_MDH_KA + ")");
		}
		mdh_ka_rx = mka;
	}
	public int getMDH_ka_rx() {
		// Values read from a file bypass the setter check, so a stored 10 returns 90 here, while a
		// stored 9000 above the maximum is returned unchanged.
		if (mdh_ka_rx < MIN_MDH_KA)
			return DEF_MDH_KA;
		return mdh_ka_rx;
	}

	// MDH tx keep alive
	public void setMDH_ka_tx(int mka) {
		if (mka < MIN_MDH_KA || mka > MAX_MDH_KA) {
			throw new IllegalArgumentException ("MDH TX Keep Alive value out of range (" + MIN_MDH_KA + "-" + MAX_MDH_KA + ")");
		}
		mdh_ka_tx = mka;
	}
	public int getMDH_ka_tx() {
		if (mdh_ka_tx < MIN_MDH_KA)
			return DEF_MDH_KA;
		return mdh_ka_tx;
	}

	// MDH wait count keep alive
	public void setMDH_ka_mi(int mka) {
		if (mka < MIN_MDH_MI || mka > MAX_MDH_MI) {
			throw new IllegalArgumentException ("MDH Keep Alive Wait count value out of range (" + MIN_MDH_MI + "-" + MAX_MDH_MI + ")");
		}
		mdh_ka_mi = mka;
	}
	public int getMDH_ka_mi() {
		if (mdh_ka_mi < MIN_MDH_MI)
			return DEF_MDH_MI;
		return mdh_ka_mi;
	}

	// MT rx keep alive
	public void setMT_ka_rx(int mka) {
		if (mka < MIN_MT_KA || mka > MAX_MT_KA) {
			throw new IllegalArgumentException ("MT RX Keep Alive value out of range (" + MIN_MT_KA + "-" + MAX_MT_KA + ")");
		}
		mt_ka_rx = mka;
	}
	public int getMT_ka_rx() {
		// The MT minimum is 5, lower than the MDH minimum of 30, so a stored 4 returns 60 and a
		// stored 5 returns 5.
		if (mt_ka_rx < MIN_MT_KA)
			return DEF_MT_KA;
		return mt_ka_rx;
	}

	// MT tx keep alive
	public void setMT_ka_tx(int mka) {
		if (mka < MIN_MT_KA || mka > MAX_MT_KA) {
			throw new IllegalArgumentException ("MT TX Keep Alive value out of range (" + MIN_MT_KA + "-" + MAX_MT_KA + ")");
		}
		mt_ka_tx = mka;
	}
	public int getMT_ka_tx() {
		if (mt_ka_tx < MIN_MT_KA)
			return DEF_MT_KA;
		return mt_ka_tx;
	}

	// MT wait count keep alive
	public void setMT_ka_mi(int mka) {
		if (mka < MIN_MT_MI || mka > MAX_MT_MI) {
			throw new IllegalArgumentException ("MT Keep Alive Wait count value out of range (" + MIN_MT_MI + "-" + MAX_MT_MI + ")");
		}
		mt_ka_mi = mka;
	}
	public int getMT_ka_mi() {
		if (mt_ka_mi < MIN_MT_MI)
			return DEF_MT_MI;
		return mt_ka_mi;
	}

	/**
	 * Uses the inherited version. Below 4, no file is written.
	 */
	public void addItemsToFileSys (KFileSystem kfs) throws Exception		
	{
		// Only add the files if version is 4 or more
		if (version.get() >= VERSION_4) {
			byte[] MTfileData = new byte[KEEPALIVE_SIZE];
			byte[] MDHfileData = new byte[KEEPALIVE_SIZE];
			
			// MDH data first
			int offset = 0;
			// Raw fields are written, not getter results, so an unset 0 is stored as 0 and reads
			// back as 0, and the getters still apply defaults.
			ByteUtil.setMultiByte(MDHfileData, offset, KEEPALIVE_ENTRY_SIZE, mdh_ka_rx);
			offset += KEEPALIVE_ENTRY_SIZE;
			ByteUtil.setMultiByte(MDHfileData, offset, KEEPALIVE_ENTRY_SIZE, mdh_ka_tx);
			offset += KEEPALIVE_ENTRY_SIZE;
			ByteUtil.setMultiByte(MDHfileData, offset, KEEPALIVE_ENTRY_SIZE, mdh_ka_mi);
			// The MDH file is written before the MT data is packed, so a failure here leaves the
			// MT file unwritten.
			kfs.putFile(MDH_KEEPALIVE_FILENAME, MDHfileData);
			
			// Now MT data
			offset = 0;
			ByteUtil.setMultiByte(MTfileData, offset, KEEPALIVE_ENTRY_SIZE, mt_ka_rx);
			offset += KEEPALIVE_ENTRY_SIZE;
			ByteUtil.setMultiByte(MTfileData, offset, KEEPALIVE_ENTRY_SIZE, mt_ka_tx);
			offset += KEEPALIVE_ENTRY_SIZE;
			ByteUtil.setMultiByte(MTfileData, offset, KEEPALIVE_ENTRY_SIZE, mt_ka_mi);
			kfs.putFile(MT_KEEPALIVE_FILENAME, MTfileData);
		}
	}
	public void readItemsFromFileSys(KFileSystem kfs) throws Exception
	{
		int offset = 0;
		byte[] MTfileData = kfs.getFile(MT_KEEPALIVE_FILENAME);
		byte[] MDHfileData = kfs.getFile(MDH_KEEPALIVE_FILENAME);
		// The version comes from the file system being read, not from the inherited version field.
		Version ver = new Version(kfs);
		
		// Before version 4 a missing file is allowed and leaves these fields at their current
		// values.
		if (MTfileData == null) {
			// Missing data is an error from version 4 on
			if (ver.get() >= VERSION_4 ) {
				throw new IllegalArgumentException("MT Keep Alive data Exception");
			}
		} else {
			offset = 0;
			// Bytes 0–1 hold rx, bytes 2–3 hold tx and bytes 4–5 hold the missed-interval count,
			// matching the write order.
			mt_ka_rx = ByteUtil.getMultiByte(MTfileData, offset, KEEPALIVE_ENTRY_SIZE);
			offset += KEEPALIVE_ENTRY_SIZE;
			mt_ka_tx = ByteUtil.getMultiByte(MTfileData, offset, KEEPALIVE_ENTRY_SIZE);
			offset += KEEPALIVE_ENTRY_SIZE;
			mt_ka_mi = ByteUtil.getMultiByte(MTfileData, offset, KEEPALIVE_ENTRY_SIZE);
		}

		// By this point the MT fields have already been overwritten, so a throw here leaves the
		// object partly loaded.
		if (MDHfileData == null) {
			// Missing data is an error from version 4 on
			if (ver.get() >= VERSION_4 ) {
				throw new IllegalArgumentException("MDH Keep Alive data Exception");
			}
		} else {
			offset = 0;
			mdh_ka_rx = ByteUtil.getMultiByte(MDHfileData, offset, KEEPALIVE_ENTRY_SIZE);
			offset += KEEPALIVE_ENTRY_SIZE;
			mdh_ka_tx = ByteUtil.getMultiByte(MDHfileData, offset, KEEPALIVE_ENTRY_SIZE);
			offset += KEEPALIVE_ENTRY_SIZE;
			mdh_ka_mi = ByteUtil.getMultiByte(MDHfileData, offset, KEEPALIVE_ENTRY_SIZE);
		}
	}
	/**
	 * Compares raw fields, so an unset 0 and an explicit default differ even though the getters
	 * return the same value.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof KeepAlive)) {
			return false;
		}
		
		KeepAlive ka1 = this;
		KeepAlive ka2 = (KeepAlive) obj;
		
		if ((ka1.mdh_ka_rx != ka2.mdh_ka_rx) ||
			(ka1.mdh_ka_tx != ka2.mdh_ka_tx) ||
			(ka1.mdh_ka_mi != ka2.mdh_ka_mi)) {
			return false;
		}
		
		if ((ka1.mt_ka_rx != ka2.mt_ka_rx) ||
			(ka1.mt_ka_tx != ka2.mt_ka_tx) ||
			(ka1.mt_ka_mi != ka2.mt_ka_mi)) {
			return false;
		}
		
		return true;
	}
	// convenience function, not necessary to call this function elsewhere
	public String toString() {
		// Shows raw stored values, not the defaults the getters would return.
		StringBuffer sb = new StringBuffer ();
		sb.append("MT RX Keep Alive: "); sb.append(mt_ka_rx); sb.append("\n");
		sb.append("MT TX Keep Alive: "); sb.append(mt_ka_tx); sb.append("\n");
		sb.append("MT Keep Alive Missed Interval: "); sb.append(mt_ka_mi); sb.append("\n\n");
		sb.append("MDH RX Keep Alive: "); sb.append(mdh_ka_rx); sb.append("\n");
		sb.append("MDH TX Keep Alive: "); sb.append(mdh_ka_tx); sb.append("\n");
		sb.append("MDH Keep Alive Missed Interval: "); sb.append(mdh_ka_mi); sb.append("\n");
		
		return sb.toString();
	}

}
