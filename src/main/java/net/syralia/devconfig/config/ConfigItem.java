package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;

/**
 * An abstract class for a section of the configuration used to get access to
 * the file system.
 *
 */
public abstract class ConfigItem
{
    //
    // Fields
    //

    private String name;

    /**
     * Set by Config to the one shared Version object; null until setVersion is called.
     */
    protected Version version;

    //
    // Constructors
    //

    protected ConfigItem()
        {
        }

    protected ConfigItem(String name)
        {
            this.name = name;
        }

    //
    // Methods
    //

    String getName()
        { return name; }

    public void setVersion(Version version)
        { this.version = version; }

    abstract void addItemsToFileSys(KFileSystem kfs)
        throws Exception;

    abstract void readItemsFromFileSys(KFileSystem kfs)
        throws Exception;

    /**
     * Any two ConfigItems are equal here; a section that must compare its own fields overrides
     * this.
     */
    public boolean equals(Object obj)
        {
            if (!(obj instanceof ConfigItem))
                return false;

            return true;
        }

    /**
     * The same for every ConfigItem, since any two are equal here.
     */
    public int hashCode()
        { return 0; }
}
