package net.syralia.devconfig.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.syralia.devconfig.fs.KFileSystem;

/**
 * Represents any Appliance Specific parameters (ASP). <p>
 * 
 * The device reads and writes Applications using files 'asp:<parametername>'.<p>
 */
public class Application 
	extends 	ConfigItem
{
	/**
	 * Each parameter is its own file named with this prefix; for example, parameter timeout maps
	 * to the file asp:timeout.
	 */
	private static final String FILENAME_PREFIX = "asp:";

	/**
	 * Keys are parameter names without the prefix; values are Value wrappers around the raw bytes.
	 */
	private Map params;

	public Application()
	{
		super("Application");
		params  = new HashMap();
	}//end constructor

	protected Application(KFileSystem kfs) 
		throws Exception
	{
		super("Application");
		params  = new HashMap();
		readItemsFromFileSys(kfs);
	}//end constructor
	
	/**
	 * Gets the value of the parameter 'n'.
	 * 
	 * @param n the name of the parameter whose value is to be returned
	 */	
	public byte[] getParam(String n)
	{
		// Unknown names return null instead of throwing.
		Value v = (Value)params.get(n);
				
		if (v == null)
			return null;
		
		// Returns the stored array itself, so changes made by the caller alter the parameter.
		return v.getBytes();
	}//end getParam method
	
	/**
	 * Entries have String keys and Value objects, not byte arrays, as values.
	 */
	public Iterator iterator()
	{
		return params.entrySet().iterator();
	}//end iterator method

	/**
	 * Sets the value of a parameter 'n' to a value 'v'.
	 * 
	 * @param n the name of the parameter whose value is being set
	 * @param v the new value of parameter n
	 */
	public void putParam(String n, byte[] v)
	{
		if (n == null)
			throw new IllegalArgumentException("Name must not be null.");	
		if (v == null)
			throw new IllegalArgumentException("Value must not be null.");
			
		// The array is kept by reference, not copied.
		Value val = new Value(v);
		params.put(n, val);
	}//end putParam method

	/**
	 * Removes a parameter from the parameter set
	 * 
	 * @param n the name of the param to remove
	 */
	public void removeParam(String n)
	{
		try {
			params.remove(n);
		} catch (Exception e) {
			throw new IllegalArgumentException("Name must not be null."); 
		}//end try-catch
	}//end removeParam method

	/**
	 * This method is internal to the library and must not be
	 * used by consumers of devconfig
	 */
	public void addItemsToFileSys(KFileSystem kfs) 
		throws Exception
	{
		// Only writes files; files for parameters removed from the map are not deleted here.
		Iterator i = params.entrySet().iterator();
	
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			String name = (String)entry.getKey();
			Value val = (Value)entry.getValue();
			byte value[] = val.getBytes();
			kfs.putFile(FILENAME_PREFIX+name, value);
		}//end while
	}//end addItemsToFileSys method

	/**
	 * This method is internal to the library and must not be
	 * used by consumers of devconfig
	 */	
	public void readItemsFromFileSys(KFileSystem kfs) 
		throws Exception
	{
		byte[][] fileNames;
		
		fileNames = kfs.getFileNames();
		// Cleared first so the map mirrors exactly the asp: files present on the device.
		params.clear();

		for (int i = 0; i < fileNames.length; i++) {
			String fileName = new String(fileNames[i]);
			if (fileName.startsWith(FILENAME_PREFIX)) {
				// The prefix is stripped so keys match the names passed to putParam.
				params.put(fileName.substring(FILENAME_PREFIX.length()),
					new Value(kfs.getFile(fileName)));
			}//end if
		}//end for
	}//end readItemsFromFileSys method

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Iterator i = params.entrySet().iterator();
	
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			String fileName = (String)entry.getKey();
			Value value = (Value)entry.getValue();
			// Values are decoded with the platform default charset.
			String valueString = new String(value.getBytes());
			sb.append(fileName).append(": ").append(valueString).append("\n");
		}
		return sb.toString();
	}//end toString method

	/**
	 * Returns one parameter name per line, after a leading newline.
	 */
	public String getASPnames()
	{
		StringBuffer sb = new StringBuffer();
			
		sb.append("\n");
		
		Iterator i = params.entrySet().iterator();
		
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry)i.next();
			
			String fileName = (String)entry.getKey();
			sb.append(fileName).append("\n");
		}//end while
		
		return sb.toString();	
	}//end getASPnames	method
	
	class Value 
	{
		public byte[] data;
		
		public Value(byte[] data) {
			this.data = data;
		}
		
		public byte[] getBytes() {
			return data;
		}
	}//end Value class
		
}//end Application class
