package net.syralia.util.comm;

/**
 * Part of the comm stand-in: a serial setting that is a count of bits, compared by class and value.
 */
abstract class SerialBits
{
    private final int bits;

    SerialBits(int bits)
    {
        this.bits = bits;
    }

    public int intValue()
    {
        return bits;
    }

    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == getClass() && bits == ((SerialBits) obj).bits;
    }

    public int hashCode()
    {
        return bits;
    }

    public String toString()
    {
        return Integer.toString(bits);
    }
}
