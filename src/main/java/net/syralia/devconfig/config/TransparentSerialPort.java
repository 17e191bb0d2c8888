/*
 * Holds one transparent serial port's line settings and converts them to and from two byte
 * layouts. writeFile and readFile handle the stored record. It has a 9-byte base of enabled flag,
 * speed, data bits, stop bits, parity and flow control, and from version 4 on it adds three 2-byte
 * timing and buffer fields. writeTransvals and readTransvals handle a shorter 9-byte block with a
 * zero port field, speed, parity, data bits and stop bits; a null block stands for a disabled
 * port. Parity and flow control travel as small codes mapped through paired tables.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.syralia.util.comm.DataBits;
import net.syralia.util.comm.FlowControl;
import net.syralia.util.comm.Parity;
import net.syralia.util.comm.StopBits;
import net.syralia.util.lang.ByteUtil;

public class TransparentSerialPort
{
	private static final int ENABLED_INDEX = 0;
	private static final int ENABLED_LENGTH = 1;
	private static final int SPEED_INDEX = 1;
	private static final int SPEED_LENGTH = 4;
	private static final int DATABITS_INDEX = 5;
	private static final int DATABITS_LENGTH = 1;
	private static final int STOPBITS_INDEX = 6;
	private static final int STOPBITS_LENGTH = 1;
	private static final int PARITY_INDEX = 7;
	private static final int PARITY_LENGTH = 1;
	private static final int FLOWCONTROL_INDEX = 8;
	private static final int FLOWCONTROL_LENGTH = 1;
	private static final int SENDIDLEWAIT_LENGTH = 2;
	/**
	 * Offsets chain on from flow control: idle wait at 9, max send delay at 11 and buffer size at
	 * 13, giving LENGTH 15 for a version 4 record.
	 */
	private static final int SENDIDLEWAIT_INDEX = FLOWCONTROL_INDEX+FLOWCONTROL_LENGTH;
	private static final int MAXSENDDELAY_LENGTH = 2;
	private static final int MAXSENDDELAY_INDEX = SENDIDLEWAIT_INDEX+SENDIDLEWAIT_LENGTH;
	private static final int MAXBUFSZ_LENGTH = 2;
	private static final int MAXBUFSZ_INDEX = MAXSENDDELAY_INDEX+MAXSENDDELAY_LENGTH;
	private static final int LENGTH = MAXBUFSZ_INDEX+MAXBUFSZ_LENGTH;

	private static final int VERSION_4 = 4;

	/**
	 * Array position is the stored code and is the inverse of PARITY_VALUES, so both must agree on
	 * every value; for example ODD is 2 in the map and sits at index 2 here.
	 */
	private static final Parity[] PARITY_OBJECTS = {
		Parity.NONE, Parity.EVEN, Parity.ODD,
		Parity.MARK, Parity.SPACE
	};

	private static final Map PARITY_VALUES = new HashMap();

	static {
		PARITY_VALUES.put(Parity.NONE,  new Byte((byte) 0));
		PARITY_VALUES.put(Parity.EVEN,  new Byte((byte) 1));
		PARITY_VALUES.put(Parity.ODD,   new Byte((byte) 2));
		PARITY_VALUES.put(Parity.MARK,  new Byte((byte) 3));
		PARITY_VALUES.put(Parity.SPACE, new Byte((byte) 4));
	}

	/**
	 * Same pairing as parity: codes 0 to 2, and each array position equals that value's map entry.
	 */
	private static final FlowControl[] FLOWCONTROL_OBJECTS = {
		FlowControl.NONE, FlowControl.SOFTWARE, FlowControl.HARDWARE
	};

	private static final Map FLOWCONTROL_VALUES = new HashMap();

	static {
		FLOWCONTROL_VALUES.put(FlowControl.NONE, new Byte((byte) 0));
		FLOWCONTROL_VALUES.put(FlowControl.SOFTWARE, new Byte((byte) 1));
		FLOWCONTROL_VALUES.put(FlowControl.HARDWARE, new Byte((byte) 2));
	}

	/**
	 * Written to neither byte layout; TransparentSerial sets it from the slot or the file name.
	 */
	private int portNum;
	/**
	 * Defaults: disabled, speed 9600, 8 data bits, 1 stop bit, no parity, no flow control, idle
	 * wait 20, max send delay 200, buffer size 0.
	 */
	private boolean enabled = false;
	private int speed = 9600;
	private DataBits dataBits = DataBits.DB8;
	private StopBits stopBits = StopBits.SB1;
	private Parity parity = Parity.NONE;
	private FlowControl flowControl = FlowControl.NONE;
	private int SendIdleWait = 20;
	private int MaxSendDelay = 200;
	private int MaxBufferSize = 0;

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public boolean isEnabled() {
		return(enabled);
	}

	public void setPortNum(int p) {
		portNum = p;
	}

	public int getPortNum() {
		return(portNum);
	}

	public void setSpeed(int s) {
		speed = s;
	}

	public int getSpeed() {
		return(speed);
	}

	public void setDataBits(DataBits d) {
		dataBits = d;
	}

	public DataBits getDataBits() {
		return(dataBits);
	}

	public void setStopBits(StopBits s) {
		stopBits = s;
	}

	public StopBits getStopBits() {
		return(stopBits);
	}

	public void setParity(Parity p) {
		parity = p;
	}

	public Parity getParity() {
		return(parity);
	}
	
	public void setFlowControl(FlowControl f) {
		flowControl = f;
	}

	public FlowControl getFlowControl() {
		return(flowControl);
	}

	public void setSendIdleWait(int s) {
		SendIdleWait = s;
	}

	public int getSendIdleWait() {
		return(SendIdleWait);
	}

	public void setMaxSendDelay(int s) {
		MaxSendDelay = s;
	}

	public int getMaxSendDelay() {
		return(MaxSendDelay);
	}

	public void setMaxBufferSize(int s) {
		MaxBufferSize = s;
	}

	public int getMaxBufferSize() {
		return(MaxBufferSize);
	}

	/**
	 * Write order must match the fixed read offsets. Below version 4 the record ends after the
	 * flow control byte at 9 bytes; otherwise it is 15.
	 */
	byte[] writeFile(int version) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		Util.writeBoolean(os, enabled);
		ByteUtil.writeMultiByte(os, SPEED_LENGTH, speed);
		// Data and stop bits are written as their integer values, one byte each, and rebuilt from
		// that byte on reading.
		os.write(dataBits.intValue());
		os.write(stopBits.intValue());
		// A parity or flow control value absent from its map makes get return null, and the
		// unboxing then throws NullPointerException.
		os.write(((Byte) PARITY_VALUES.get(parity)).byteValue());
		os.write(((Byte) FLOWCONTROL_VALUES.get(flowControl)).byteValue());

		if (version >= VERSION_4) {
			ByteUtil.writeMultiByte(os, SENDIDLEWAIT_LENGTH, SendIdleWait);
			ByteUtil.writeMultiByte(os, MAXSENDDELAY_LENGTH, MaxSendDelay);
			ByteUtil.writeMultiByte(os, MAXBUFSZ_LENGTH, MaxBufferSize);
		}

		return(os.toByteArray());
	}

	/**
	 * Reads by absolute offset, so data must hold at least 9 bytes or indexing byte 8 throws
	 * ArrayIndexOutOfBoundsException. The enabled byte must be 0 or 1, or getBoolean throws
	 * ProtocolException.
	 */
	void readFile(int version, byte[] data) throws Exception {
		enabled = Util.getBoolean(data, ENABLED_INDEX);
		speed = ByteUtil.getMultiByte(data, SPEED_INDEX, SPEED_LENGTH);
		dataBits = new DataBits(data[DATABITS_INDEX]);
		stopBits = new StopBits(data[STOPBITS_INDEX]);
		// A stored code outside the table, including a negative byte, throws
		// ArrayIndexOutOfBoundsException.
		parity = PARITY_OBJECTS[data[PARITY_INDEX]];
		flowControl = FLOWCONTROL_OBJECTS[data[FLOWCONTROL_INDEX]];
		// Older records leave the three timing and buffer fields at their current values.
		if (version >= VERSION_4) {
			SendIdleWait = ByteUtil.getMultiByte(data, SENDIDLEWAIT_INDEX, SENDIDLEWAIT_LENGTH);
			MaxSendDelay = ByteUtil.getMultiByte(data, MAXSENDDELAY_INDEX, MAXSENDDELAY_LENGTH);
			MaxBufferSize = ByteUtil.getMultiByte(data, MAXBUFSZ_INDEX, MAXBUFSZ_LENGTH);
		}
	}

	private static final int TRANS_PORT_INDEX = 0;
	private static final int TRANS_PORT_LENGTH = 2;
	/**
	 * Transval offsets are port 0-1, baud 2-5, parity 6, data bits 7 and stop bits 8, for a total
	 * size of 9; here parity comes before data bits, unlike in the stored record.
	 */
	private static final int TRANS_BAUD_INDEX = TRANS_PORT_INDEX + TRANS_PORT_LENGTH;
	private static final int TRANS_BAUD_LENGTH = 4;
	private static final int TRANS_PARITY_INDEX = TRANS_BAUD_INDEX + TRANS_BAUD_LENGTH;
	private static final int TRANS_PARITY_LENGTH = 1;
	private static final int TRANS_DATABITS_INDEX = TRANS_PARITY_INDEX + TRANS_PARITY_LENGTH;
	private static final int TRANS_DATABITS_LENGTH = 1;
	private static final int TRANS_STOPBITS_INDEX = TRANS_DATABITS_INDEX + TRANS_DATABITS_LENGTH;
	private static final int TRANS_STOPBITS_LENGTH = 1;
	private static final int TRANS_TRANS_SIZE = TRANS_STOPBITS_INDEX + TRANS_STOPBITS_LENGTH;

	byte[] writeTransvals() throws Exception {
		// A disabled port produces no block; readTransvals reads null back as disabled.
		if (enabled == false) return(null);

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// The port field is always written as zero.
		ByteUtil.writeMultiByte(os, TRANS_PORT_LENGTH, 0);
		ByteUtil.writeMultiByte(os, TRANS_BAUD_LENGTH, speed);
		os.write(((Byte) PARITY_VALUES.get(parity)).byteValue());
		os.write(dataBits.intValue());
		os.write(stopBits.intValue());

		return(os.toByteArray());
	}

	void readTransvals(byte[] data) throws Exception {
		if (data == null) {
			enabled = false;
		} else {
			enabled = true;
			// Only line settings are taken; idle wait, send delay and buffer size keep their
			// current values.
			speed = ByteUtil.getMultiByte(data, TRANS_BAUD_INDEX, TRANS_BAUD_LENGTH);
			// the port number field is not read here
			parity = PARITY_OBJECTS[data[TRANS_PARITY_INDEX]];
			dataBits = new DataBits(data[TRANS_DATABITS_INDEX]);
			stopBits = new StopBits(data[TRANS_STOPBITS_INDEX]);
			// transvals carry no flow control setting
			flowControl = FlowControl.NONE;
		}
	}


	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Enabled: ");
		sb.append(enabled);
		sb.append("\nSpeed: ");
		sb.append(speed);
		sb.append("\nData bits: ");
		sb.append(dataBits);
		sb.append("\nStop bits: ");
		sb.append(stopBits);
		sb.append("\nParity: ");
		sb.append(parity);
		sb.append("\nSend Idle Wait: ");
		sb.append(SendIdleWait);
		sb.append("\nMax Send Delay: ");
		sb.append(MaxSendDelay);
		sb.append("\nMax Buffer Size: ");
		sb.append(MaxBufferSize);

		return(sb.toString());
	}

	/**
	 * Compares every setting except portNum.
	 */
	public boolean equals(Object obj) {
		if ((obj instanceof TransparentSerialPort) == false) return(false);
		TransparentSerialPort tsp1 = this;
		TransparentSerialPort tsp2 = (TransparentSerialPort) obj;

		if (tsp1.enabled != tsp2.enabled) return(false);
		if (tsp1.speed != tsp2.speed) return(false);
		if (tsp1.dataBits.equals(tsp2.dataBits) == false) return(false);
		if (tsp1.stopBits.equals(tsp2.stopBits) == false) return(false);
		if (tsp1.parity.equals(tsp2.parity) == false) return(false);
		if (tsp1.flowControl.equals(tsp2.flowControl) == false) return(false);
		if (tsp1.SendIdleWait != tsp2.SendIdleWait) return(false);
		if (tsp1.MaxSendDelay != tsp2.MaxSendDelay) return(false);
		if (tsp1.MaxBufferSize != tsp2.MaxBufferSize) return(false);

		return (true);
	}
}
