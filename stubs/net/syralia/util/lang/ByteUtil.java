package net.syralia.util.lang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the maker's byte utilities. The plain family is big-endian, the "L" family
 * little-endian. Reads of 1 to 3 bytes are unsigned; 4 bytes give the raw int pattern. Writes keep
 * the low bytes of any value, negative ones included.
 */
public class ByteUtil
{
    private ByteUtil() {}

    public static int getMultiByte(byte[] b, int off, int len)
    {
        int value = 0;
        for (int i = 0; i < len; i++)
            value = (value << 8) | (b[off + i] & 0xff);
        return value;
    }

    public static void setMultiByte(byte[] b, int off, int len, int value)
    {
        for (int i = len - 1; i >= 0; i--, value >>= 8)
            b[off + i] = (byte) value;
    }

    public static void writeMultiByte(OutputStream os, int len, int value) throws IOException
    {
        byte[] b = new byte[len];
        setMultiByte(b, 0, len, value);
        os.write(b);
    }

    public static int getMultiByteL(byte[] b, int off, int len)
    {
        int value = 0;
        for (int i = len - 1; i >= 0; i--)
            value = (value << 8) | (b[off + i] & 0xff);
        return value;
    }

    public static void setMultiByteL(byte[] b, int off, int len, int value)
    {
        for (int i = 0; i < len; i++, value >>= 8)
            b[off + i] = (byte) value;
    }

    public static void writeMultiByteL(ByteArrayOutputStream os, int len, int value)
    {
        byte[] b = new byte[len];
        setMultiByteL(b, 0, len, value);
        os.write(b, 0, len);
    }

    /**
     * Hex dump, 16 bytes a line.
     */
    public static String dump(byte[] b)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++)
        {
            if (i > 0)
                sb.append(i % 16 == 0 ? "\n" : " ");
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }
}
