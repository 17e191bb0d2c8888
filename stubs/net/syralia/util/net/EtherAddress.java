package net.syralia.util.net;

import java.util.Arrays;

/**
 * Stand-in for the maker's Ethernet (MAC) address: six bytes, compared by value.
 */
public class EtherAddress
{
    private final byte[] address;

    public EtherAddress(byte[] b)
    {
        if (b.length != 6)
            throw new IllegalArgumentException("An Ethernet address has 6 bytes, not " + b.length + ".");
        address = b.clone();
    }

    public byte[] getBytes()
    {
        return address.clone();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof EtherAddress && Arrays.equals(address, ((EtherAddress) obj).address);
    }

    public int hashCode()
    {
        return Arrays.hashCode(address);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < address.length; i++)
            sb.append(i == 0 ? "" : ":").append(String.format("%02x", address[i] & 0xff));
        return sb.toString();
    }
}
