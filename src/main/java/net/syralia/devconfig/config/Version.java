/*
 * Holds the configuration format version as an int and stores it as a 4-byte value in a file named
 * "v". Other items read it through get to pick their record layout; TransparentSerialPort, for
 * example, adds fields from version 4 on. New instances default to 4.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;

public class Version
	extends ConfigItem
{
	private static final String VERSION_FILENAME = "v";
	private static final int VERSION_SIZE = 4;

	private static final int VERSION_3_2 = 2;
	private static final int VERSION_3_5 = 3;
	private static final int VERSION_4_2 = 4;
	private static final int NEW_VERSION = VERSION_4_2;
	private static final int DEFAULT_VERSION = NEW_VERSION;

	private static final int PRE_FILE_VERSION = 0;

	private int version;

	public Version() {
		super("Version");
		version = DEFAULT_VERSION;
	}

	public Version(int v) {
		super("Version");
		version = v;
	}

	/**
	 * Reads the stored version directly, without first taking the default.
	 */
	protected Version(KFileSystem kfs) throws Exception {
		super("Version");
		readItemsFromFileSys(kfs);
	}

	public int get() {
		return(version);
	}

	public void set(int v) {
		version = v;
	}

	public void addItemsToFileSys(KFileSystem kfs) throws Exception {
		byte[] fileData = new byte[VERSION_SIZE];
		ByteUtil.setMultiByte(fileData, 0, VERSION_SIZE, version);
		kfs.putFile(VERSION_FILENAME, fileData);
	}

	public void readItemsFromFileSys(KFileSystem kfs) throws Exception {
		byte[] fileData = kfs.getFile(VERSION_FILENAME);
		if (fileData == null) {
			// A file system without the version file is rejected rather than given a default.
			throw new IllegalArgumentException("Release 1 and 2 configuration files no longer supported.");
		} else {
			// The whole 4-byte file is read as the version number, matching the layout
			// addItemsToFileSys writes.
			version = ByteUtil.getMultiByte(fileData, 0, VERSION_SIZE);
		}
	}

	public boolean equals(Object obj) {
		if ((obj instanceof Version) == false) return(false);

		Version v1 = this;
		Version v2 = (Version) obj;

		if (v1.version != v2.version) return(false);
		return(true);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Version: ");
		sb.append(version);
		return(sb.toString());
	}
}
