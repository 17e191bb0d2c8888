/*
 * Stores two firmware-update flags, "no update" and "strict versioning", as a two-byte file named
 * "fu" inside the configuration file system. addItemsToFileSys writes byte 0 and byte 1 from the
 * flags, and readItemsFromFileSys sets them back from that file, falling back to false for both
 * when the file is absent. The protected constructor builds an instance directly from a file
 * system by running init and then the read.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;

/**
 * A configuration class pertaining to firmware update.
 *
 */
public class Firmware
    extends ConfigItem
{

    //
    // Statics
    //

    private static final String FILENAME = "fu";

    private static final int NO_UPDATE_INDEX = 0;

    private static final int STRICT_VERSIONING_INDEX = 1;

    /**
     * One byte per flag, at indexes 0 and 1.
     */
    private static final int FILE_LENGTH = 2;

    //
    // Fields
    //

    private boolean noUpdate;

    private boolean strictVersioning;

    //
    // Constructors
    //

    public Firmware()
        {
            super("Firmware");

            init();
        }

    /**
     * init runs before the read so both flags start false even though readItemsFromFileSys sets
     * them on every path.
     */
    protected Firmware(KFileSystem kfs)
        throws Exception
        {
            super("Firmware");

            init();

            readItemsFromFileSys(kfs);
        }

    private void init()
        {
            noUpdate = false;
            strictVersioning = false;
        }

    //
    // No update
    //

    public void setNoUpdate(boolean value)
        { noUpdate = value; }

    public boolean isNoUpdate()
        { return noUpdate; }

    //
    // Strict versioning
    //

    public void setStrictVersioning(boolean value)
        { strictVersioning = value; }

    public boolean isStrictVersioning()
        { return strictVersioning; }

    //
    // I/O
    //

    public void addItemsToFileSys(KFileSystem kfs)
        throws Exception
        {
            // The array is written whole, so its length must stay FILE_LENGTH for the indexes
            // above to fit.
            byte[] data = new byte[FILE_LENGTH];

            Util.setBoolean(data, NO_UPDATE_INDEX, noUpdate);
            Util.setBoolean(data, STRICT_VERSIONING_INDEX, strictVersioning);

            kfs.putFile(FILENAME, data);
        }

    public void readItemsFromFileSys(KFileSystem kfs)
        throws Exception
        {

            byte[] data = kfs.getFile(FILENAME);

            // A missing file reads as both flags false, the same as a new Firmware, so images
            // without this file still load.
            if (data == null)
            {
                noUpdate = false;
                strictVersioning = false;
            }
            else
            {
                noUpdate = Util.getBoolean(data, NO_UPDATE_INDEX);
                strictVersioning = Util.getBoolean(data, STRICT_VERSIONING_INDEX);
            }
        }

    //
    // Misc
    //

    void verifySettings()
        throws Exception
        {
            // nothing to verify
        }

    public String toString()
        {
            StringBuffer sb = new StringBuffer();

            sb.append("No update:         ");

            sb.append(noUpdate);

            sb.append("\n");

            sb.append("Strict versioning: ");

            sb.append(strictVersioning);

            sb.append("\n");

            return sb.toString();
        }

    /**
     * Equal only when both flags match; the name and version are not compared.
     */
    public boolean equals(Object obj)
        {
            if (!(obj instanceof Firmware))
                return false;

            Firmware f1 = this;

            Firmware f2 = (Firmware) obj;

            if (f1.noUpdate != f2.noUpdate)
                return false;

            if (f1.strictVersioning != f2.strictVersioning)
                return false;

            return true;
        }
}
