package net.syralia.util.comm;

/**
 * Stand-in for the maker's serial number of data bits setting.
 */
public class DataBits extends SerialBits
{
    public static final DataBits DB8 = new DataBits(8);

    public DataBits(int bits)
    {
        super(bits);
    }
}
