/*
 * Static helpers for the config record formats: length-prefixed strings, one-byte booleans and
 * four-byte IP addresses, each with matching write and read forms.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.IPAddress;

class Util
{
	private static final IPAddress ALL_ZEROS_IP_ADDRESS = new IPAddress("0.0.0.0");

	public final static int MAX_ONE_BYTE_STRING_LENGTH = 255;
	public final static int BOOLEAN_LENGTH = 1;

	private Util() {}

	/**
	 * Writes into memory. The checked IOException is turned into an Error, while the
	 * IllegalArgumentException from the length checks passes through.
	 */
	public static byte[] putString(int l, String s) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			writeString(os, l, s);
			return(os.toByteArray());
		} catch (IOException e) {
			throw new Error();
		}
	}

	/**
	 * Writes an l-byte length then the string's bytes; the length counts the encoded bytes. For
	 * l = 1, at most 255 bytes are allowed. A null string writes l zero bytes, which reads back as
	 * "" rather than null.
	 */
	public static void writeString(OutputStream os, int l, String s)
		throws IOException
	{
		if (l < 1 || l > 4) {
			String msg = "Length must be between 1 and 4 inclusive.";
			throw new IllegalArgumentException(msg);
		}

		if (s == null) {
			os.write(new byte[l]);
		} else {
			byte[] sBytes = s.getBytes(); // NOTE: What about character encoding?
			int sLength = sBytes.length;
			// Shifting a long keeps l = 4 at 2^32, where an int shift by 32 would wrap to 1.
			// Example: l = 2 allows up to 65535 bytes, and "abc" becomes a 2-byte length of 3
			// followed by 3 bytes.
			if (sLength >= 1L<<(8*l)) {
				throw new IllegalArgumentException("String too long (" + sLength + ").");
			}
			ByteUtil.writeMultiByte(os, l, sLength);
			os.write(sBytes);
		}
	}

	/**
	 * Reads from the start of data. An IOException, including ProtocolException, is rethrown as a
	 * plain Exception that keeps only its message.
	 */
	public static String getString(byte[] data, int l) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(data);

		try {
			return(readString(is, l));
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Expects the layout writeString produces; a zero length reads an empty array and returns an
	 * empty string.
	 */
	public static String readString(InputStream is, int l) throws IOException
	{
		if (l < 1 || l > 4) {
			String msg = "Length must be between 1 and 4 inclusive.";
			throw new IllegalArgumentException(msg);
		}

		byte[] lengthBytes = new byte[l];
		// A single read call must deliver every requested byte, or ProtocolException is thrown.
		int bytesRead = is.read(lengthBytes);

		if (bytesRead != lengthBytes.length) {
			throw new ProtocolException("Not enough data to read length.");
		}

		int length = ByteUtil.getMultiByte(lengthBytes, 0, l);
		byte[] sBytes = new byte[length];
		bytesRead = is.read(sBytes);

		if (bytesRead != sBytes.length) {
			throw new ProtocolException("Not enough data to read string.");
		}

		return(new String(sBytes)); // NOTE: What about character encoding?
	}

	public static void setBoolean(byte[] data, int i, boolean b) {
		if (b) {
			data[i] = (byte) 1;
		} else {
			data[i] = (byte) 0;
		}
	}

	public static void writeBoolean(OutputStream os, boolean b)
		throws IOException
	{
		if (b) {
			os.write(1);
		} else {
			os.write(0);
		}
	}

	/**
	 * Only 0 and 1 are accepted; any other byte throws ProtocolException.
	 */
	public static boolean getBoolean(byte[] data, int i) throws Exception {
		if (data[i] == (byte) 1) {
			return(true);
		} else if (data[i] == (byte) 0) {
			return(false);
		} else {
			throw new ProtocolException("Unexpected boolean value of " +
				data[i] + ".");
		}
	}

	public static boolean readBoolean(InputStream is) throws Exception {
		int b = is.read();

		// read returns -1 at end of stream and otherwise 0 to 255, so the byte casts compare
		// against 1 and 0.
		if (b == -1) throw new EOFException();

		if (b == (byte) 1) {
			return(true);
		} else if (b == (byte) 0) {
			return(false);
		} else {
			throw new ProtocolException("Unexpected boolean value of " +
				b + ".");
		}
	}

	public static void writeIPAddress(OutputStream os, IPAddress a)
		throws Exception
	{
		if (a == null) a = ALL_ZEROS_IP_ADDRESS;
		os.write(a.getBytes());
	}

	/**
	 * Reads 4 bytes and maps the all-zero address to null, mirroring writeIPAddress.
	 */
	public static IPAddress readIPAddress(InputStream is) throws Exception {
		IPAddress a;
		byte[] b = new byte[4];

		is.read(b);
		a = new IPAddress(b);

		if (a.equals(ALL_ZEROS_IP_ADDRESS)) a = null;
		return(a);
	}
}
