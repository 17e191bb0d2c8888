package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;

/**
 * 
 * Class used for reading/storing the "devpiodata"(Parallel I/O Data) 
 * and "devparadata" (Parallel data) files from/into the device.<p>
 * 
 * For a discussion of the 'devpiodata' file format, refer to {@link
 * PioObj#buildPioData(PioObj[])}
 * 
 * <p>The 'devparadata' file holds two bytes: the device parallel IRQ bits
 * followed by the host parallel IRQ bits.
 * 
 */
public class ApplianceInterface 
	extends 	ConfigItem 
{

	/**
	 * Masks for the IRQ values. Each flag is one bit of the single byte stored in devparadata.
	 */
	public static final int PARA_BIT_ATTN = 0x80;
	public static final int PARA_BIT_MAIL = 0x40;
	public static final int PARA_BIT_RRDY = 0x20;
	public static final int PARA_BIT_WRDY = 0x10;
	public static final int PARA_BIT_WEMT = 0x08;
	public static final int PARA_BIT_RUND = 0x04;
	public static final int PARA_BIT_WOVR = 0x02;
	public static final int PARA_BIT_ROVR = 0x01;

	private static final String PIO_FILENAME = "devpiodata";	
	private static final String PARA_FILENAME = "devparadata";

	private PioObj pioAssigns[];
	private boolean pioEnable = false;
	private boolean paraEnable = false;
	/**
	 * Only the low 8 bits of each IRQ value are written to the file.
	 */
	private int paraDevIrq = 0;
	private int paraHostIrq = 0;

	public ApplianceInterface()
	{
		super("ApplianceInterface");
	}//end constructor
	

	/**
	 * Gets the enabled state of the parallel I/O operation.
	 * 
	 * @return the enabled state, true or false, of parallel I/O.
	 */
	public boolean isPIOEnabled()
	{
		return pioEnable;
	}//end isPIOEnabled method
	
	/**
	 * Sets the enabled state of the parallel I/O operation.
	 */				
	public void setPIOEnabled(boolean b)
	{
		pioEnable = b;
	}//end setPIOEnabled method
	
	public PioObj[] getPIOAssigns()
	{
		return pioAssigns;
	}//end getPIOAssigns method
	
	public void setPIOAssigns(PioObj pa[])
	{
		pioAssigns = pa;
	}//end setPIOAssigns method
	
	public boolean isParallelEnabled()
	{
		return paraEnable;
	}//end isParallelEnabled method
	
	public void setParallelEnabled(boolean b)
	{
		paraEnable = b;
	}//end setParallelEnabled method
	
	public int getDeviceParallelIRQBits()
	{
		return paraDevIrq;
	}//end getDeviceParallelIRQBits method
	
	public void setDeviceParallelIRQBits(int b)
	{
		paraDevIrq=b;
	}//end setDeviceParallelIRQBits method

	public int getHostParallelIRQBits()
	{
		return paraHostIrq;
	}//end getHostParallelIRQBits method
	
	public void setHostParallelIRQBits(int b)
	{
		paraHostIrq=b;
	}//end setHostParallelIRQBits method

	public boolean isDeviceParallelBitSet(int b)
	{
		return (paraDevIrq & b)!=0;
	}//end isDeviceParallelBitSet method
	
	/**
	 * Sets or clears only the given bits and leaves the others unchanged.
	 */
	public void setDeviceParallelBit(int b, boolean v)
	{
		if (v)
			paraDevIrq |= b;
		else
			paraDevIrq &= ~b;
	}//end setDeviceParallelBit method
	
	public boolean isHostParallelBitSet(int b)
	{
		return (paraHostIrq & b)!=0;
	}//end isHostParallelBitSet method
	
	public void setHostParallelBit(int b, boolean v)
	{
		if (v)
			paraHostIrq |= b;
		else
			paraHostIrq &= ~b;
	}//end setHostParallelBit method
	
	/**
	 * This method is internal to the library and must not be
	 * used by consumers of devconfig
	 */
	void addItemsToFileSys(KFileSystem kfs) 
		throws Exception
	{
		// These files are handled only when the version is 0 or below; any positive version skips
		// them.
		if (version.get() > 0)
			return;

		// devpiodata is written only when PIO is enabled and assignments exist; otherwise no file
		// is created.
		if (pioEnable && pioAssigns != null){
			byte pioData[] = PioObj.buildPioData(pioAssigns);
			kfs.putFile(PIO_FILENAME, pioData);
		}//end if
		
		if (paraEnable){
			byte paraData[] = new byte[2];
			// The cast keeps only the low byte; for example, 0x1A5 is stored as 0xA5.
			paraData[0] = (byte) paraDevIrq;
			paraData[1] = (byte) paraHostIrq;
			kfs.putFile(PARA_FILENAME, paraData);
		}//end if
	}//end addItemsToFileSys method

	/**
	 * This method is internal to the library and must not be
	 * used by consumers of devconfig
	 */	
	void readItemsFromFileSys(KFileSystem kfs)
	{
		// Same version rule as writing; for a positive version the fields keep their current
		// values.
		if (version.get() > 0)
			return;

		byte pioData[] = kfs.getFile(PIO_FILENAME);
		// The presence of the file is what marks PIO as enabled; its absence clears the
		// assignments.
		if (pioData != null) {
			pioAssigns = PioObj.getPioObjs(pioData);
			pioEnable = true;
		} else {
			pioAssigns = null;
			pioEnable = false;
		}//end if

		byte[] paraData = kfs.getFile(PARA_FILENAME);
		if (paraData != null) {
			// Bytes are sign-extended on read, so a stored 0x80 comes back as -128. Tests against
			// the bit masks still give the same result.
			paraDevIrq = paraData[0];
			paraHostIrq = paraData[1];
			paraEnable = true;
		} else {
			paraDevIrq = 0;
			paraHostIrq = 0;
			paraEnable = false;
		}//end if
	}//end readItemsFromFileSys method

	/**
	 * Returns an empty string.
	 * 
	 * @return An empty string.
	 */
	public String toString()
	{
		return "";
	}
}//end ApplianceInterface class
