/*
 * Holds transparent serial port settings keyed by port number, from 0 through a settable maximum
 * that defaults to 10. Each stored port is written to its own file, named with the "ts-" prefix
 * and the port number, so port 3 goes to "ts-3". The number is not inside the record; on reading
 * it is restored from the file name.
 */
package net.syralia.devconfig.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.StringUtil;

public class TransparentSerial
	extends ConfigItem
{
	private final static String FILENAME_PREFIX = "ts-";

	private final static int MIN_PORT = 0;
	private final static int DEFAULT_MAX_PORT = 10;

	/**
	 * Maps an Integer port number to a TransparentSerialPort; an absent key means the port is
	 * unset.
	 */
	private Map ports;
	private int maxPort;


	public TransparentSerial() {
		super("TransparentSerial");
		ports = new HashMap();
		maxPort = DEFAULT_MAX_PORT;
	}

	public TransparentSerialPort getPort(int i) {
		validatePortNumber(i);
		return((TransparentSerialPort) ports.get(new Integer(i)));
	}

	public void setPort(int i, TransparentSerialPort p) {
		validatePortNumber(i);
		if (p == null) throw new NullPointerException("TransparentSerialPort is null.");
		ports.put(new Integer(i), p);
		// The port object is stamped with its slot number, which its own record does not store.
		p.setPortNum(i);
	}

	public void unsetPort(int i) {
		validatePortNumber(i);
		ports.remove(new Integer(i));
	}

	/**
	 * No range check here; lowering the maximum keeps entries above it, but later getPort, setPort
	 * and unsetPort calls for those numbers throw.
	 */
	public void setMaxPort(int i) {
		maxPort = i;
	}

	public int getMaxPort() {
		return(maxPort);
	}

	private void validatePortNumber(int i) {
		if (i < MIN_PORT || i > maxPort) {
			throw new IllegalArgumentException("Bad port number.");
		}
	}

	void addItemsToFileSys(KFileSystem kfs) throws Exception {
		Iterator i = ports.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			int port = ((Integer) me.getKey()).intValue();
			TransparentSerialPort p = (TransparentSerialPort) me.getValue();
			// version is a member not declared here; its value picks the record layout each port
			// writes.
			kfs.putFile(FILENAME_PREFIX+port, p.writeFile(version.get()));
		}
	}

	void readItemsFromFileSys(KFileSystem kfs) throws Exception {
		ports.clear();
		// Only slots up to the current maxPort are probed, so maxPort must be set before reading,
		// and files for higher ports are skipped. The version is read from the file system once
		// for each port found.
		for (int i = MIN_PORT; i <= maxPort; i++) {
			byte[] data = kfs.getFile(FILENAME_PREFIX+i);
			if (data != null) {
				TransparentSerialPort p = new TransparentSerialPort();
				p.readFile(new Version(kfs).get(), data);
				ports.put(new Integer(i), p);
				p.setPortNum(i);
			}
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Max port: ");
		sb.append(maxPort);
		sb.append("\nPorts: ");

		Iterator i = ports.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			int port = ((Integer) me.getKey()).intValue();
			TransparentSerialPort p = (TransparentSerialPort) me.getValue();
			sb.append("\nPort #");
			sb.append(port);
			sb.append("\n");
			sb.append(StringUtil.wrapLines(p.toString(), Integer.MAX_VALUE, "    "));
		}

		return(sb.toString());
	}

	public boolean equals(Object obj) {
		if ((obj instanceof TransparentSerial) == false) return(false);

		TransparentSerial ts1 = this;
		TransparentSerial ts2 = (TransparentSerial) obj;

		if (ts1.maxPort != ts2.maxPort) return(false);
		// Port equality ignores the port number field, so the map keys carry that comparison.
		if (ts1.ports.equals(ts2.ports) == false) return(false);
		return(true);
	}
}
