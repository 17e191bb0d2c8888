package net.syralia.protocol.common;

import java.util.Arrays;

import net.syralia.util.lang.ByteUtil;

/**
 * Stand-in for the maker's device identifier: the raw ID bytes, compared by value.
 */
public class DeviceID
{
    private final byte[] id;

    public DeviceID(byte[] id)
    {
        this.id = id.clone();
    }

    public byte[] getBytes()
    {
        return id.clone();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof DeviceID && Arrays.equals(id, ((DeviceID) obj).id);
    }

    public int hashCode()
    {
        return Arrays.hashCode(id);
    }

    /**
     * The ID as text where it is printable, else as hex.
     */
    public String toString()
    {
        String text = new String(id);
        return text.matches("\\p{Print}+") ? text : ByteUtil.dump(id);
    }
}
