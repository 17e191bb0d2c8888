package net.syralia.util.comm;

/**
 * Stand-in for the maker's serial number of stop bits setting.
 */
public class StopBits extends SerialBits
{
    public static final StopBits SB1 = new StopBits(1);

    public StopBits(int bits)
    {
        super(bits);
    }
}
