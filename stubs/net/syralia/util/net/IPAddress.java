package net.syralia.util.net;

import java.util.Arrays;

/**
 * Stand-in for the maker's IPv4 address: four bytes in network order, compared by value.
 */
public class IPAddress
{
    private final byte[] address = new byte[4];

    /**
     * @param dotted an address such as "192.0.2.1"
     */
    public IPAddress(String dotted)
    {
        String[] parts = dotted.split("\\.", -1);
        if (parts.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
        for (int i = 0; i < 4; i++)
        {
            int value = Integer.parseInt(parts[i]);
            if (value < 0 || value > 255)
                throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
            address[i] = (byte) value;
        }
    }

    public IPAddress(byte[] b)
    {
        this(b, 0);
    }

    public IPAddress(byte[] b, int off)
    {
        System.arraycopy(b, off, address, 0, 4);
    }

    public byte[] getBytes()
    {
        return address.clone();
    }

    public void getBytes(byte[] dest, int off)
    {
        System.arraycopy(address, 0, dest, off, 4);
    }

    public boolean equals(Object obj)
    {
        return obj instanceof IPAddress && Arrays.equals(address, ((IPAddress) obj).address);
    }

    public int hashCode()
    {
        return Arrays.hashCode(address);
    }

    public String toString()
    {
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "."
            + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }
}
