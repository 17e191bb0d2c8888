package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.IPAddress;

/**
 * Class used for reading/storing the "acl" (Access Control List) file information
 * from the device.
 * 
 * File layout:
 * 
 * Version 4 acl format:
 * 
 *  <whether to enable ACLs>        1 byte (boolean, 0/1)
 *  <number of ip addresses in ACL> 1 byte (integer 0-255)
 *  <number of subnets in ACL>      1 byte (integer 0-255)
 *  <whether to allow local subnets over ACLs> 1 byte (boolean, 0/1)
 *  -follows each <num addresses> IPAddresses in ACL (4 bytes each)
 *  -follows each <num subnet> pairs of addr, mask (each 4 bytes)
 */

public class AccessControlList extends ConfigItem
{
    private static final String ACL_FILENAME = "acl";
    private static final int VERSION_4 = 4;
    /**
     * Each count is stored in a single byte, so 255 is the largest count the file can hold.
     */
    private static final int MAX_ENTRIES = 255; // Max 255 for ACL, nets, & masks
    /**
     * Scratch buffer for writing, large enough for the 4-byte header and MAX_ENTRIES addresses and
     * subnets; the output is trimmed to the bytes actually used. For example, 2 addresses and 1
     * subnet give 4 + 2*4 + 1*8 = 20 bytes.
     */
    private static final int ACL_MAX_SIZE = 4 + MAX_ENTRIES * (4 + 8);

    private boolean enable_acl = false; // 1byte
    private boolean allow_local_subnets = false; // 1byte
    /**
     * addr_index is both the number of valid addresses and the next free slot; nets_index does the
     * same for subnets.
     */
    private int addr_index = 0; // 1byte
    private int nets_index = 0; // 1byte
    private IPAddress acl_addrs[] = new IPAddress[MAX_ENTRIES]; // array o ips
    /**
     * acl_nets and acl_masks share one index; a subnet is the net and mask at the same position.
     */
    private IPAddress acl_nets[] = new IPAddress[MAX_ENTRIES]; // network addrs
    private IPAddress acl_masks[] = new IPAddress[MAX_ENTRIES]; // subnet masks

    public AccessControlList()
    {
        super("AccessControlList");
    }//end constructor

    /**
     * Loading constructor; if the acl file is absent, the fields keep their defaults.
     */
    protected AccessControlList(KFileSystem kfs) throws Exception
    {
        super("AccessControlList");
        readItemsFromFileSys(kfs);
    }//end constructor

    public boolean getACLEnable()
    {
		return enable_acl;
	}//end getACLEnable method
	   	    
    public void setACLEnable(boolean enable_it)
    {
        enable_acl = enable_it;
    }//end setACLEnable method

    public boolean getAllowLocalSubnets()
    {
		return allow_local_subnets;
	}//end getAllowLocalSubnets method
	   	    
    public void setAllowLocalSubnets(boolean yesno)
    {
        allow_local_subnets = yesno;
    }//end setAllowLocalSubnets method

    public int getAddrCount()
    {
		return addr_index;
	}//end getAddrCount method
    
    /**
     * Changes only the count, not the stored entries, so the count must match entries already
     * present.
     */
    public void setAddrCount(int count){
        addr_index = count;
    }//end setAddrCount method

    public int getNetCount()
    {
		return nets_index;
	}//end getNetCount method
	   	    
    public void setNetCount(int count)
    {
        nets_index = count;
    }//end setNetCount method

    public IPAddress getAddrAt(int index)
    {
		return acl_addrs[index];
	}//end getAddrAt method
	   	    
    public IPAddress getNetAt(int index)
    {
		return acl_nets[index];
	}//end getNetAt method
	   	    
    public IPAddress getMaskAt(int index)
    {
		return acl_masks[index];
	}//end getMaskAt method

    /**
     * Appends at slot addr_index; adding more than 255 addresses throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addIpAddr(IPAddress addr)
    {
        acl_addrs[addr_index++] = addr;
    }//end addIpAddr method
    
    // this method is preferable to delIpAddr(IPAddress)
    //   for performance reasons
    public void delIpAddr(int index)
    {
        if (index >= addr_index || index < 0 )
            throw new IllegalArgumentException("Address index out of range");
        // Shifts later entries down one slot to keep the list contiguous from index 0.
        for (int i = index; i < addr_index - 1; i++)
            acl_addrs[i] = acl_addrs[i+1];
        if (addr_index-- < 0) addr_index=0;
    }//end delIpAddr method
    
    // this method locates and deletes a single match
    //  from the list of IPAddresses.
    public boolean delIpAddr(IPAddress addr)
    {
        // Removes only the first match; later duplicates remain.
        for (int i=0 ; i < addr_index ; i++) {
            if (acl_addrs[i].equals(addr)) {
                delIpAddr(i);
                return true;
            }
        }
        return false;
    }//end delIpAddr method

    public void addSubnet(IPAddress net1, IPAddress mask)
    {
        // Net and mask are stored at the same index so they stay paired.
        acl_nets[nets_index] = net1;
        acl_masks[nets_index] = mask;
        nets_index++;
    }//end addSubnet method
    
    public void delSubnet(int index)
    {
        if (index >= nets_index || index < 0 )
            throw new IllegalArgumentException("Subnet index out of range");
        // Net and mask arrays are shifted together so the pairs stay aligned.
        for (int i = index; i < nets_index - 1; i++) {
            acl_nets[i] = acl_nets[i+1];
            acl_masks[i] = acl_masks[i+1];
        }
        if (nets_index-- < 0) nets_index=0;
    }//end delSubnet method
    
    public boolean delSubnet(IPAddress net, IPAddress mask)
    {
        for (int i=0 ; i < nets_index ; i++) {
            if (acl_nets[i].equals(net) && acl_masks[i].equals(mask)) {
                delSubnet(i);
                return true;
            }
        }
        return false;
    }//end delSubnet method

    /**
     *
     * This method serializes the data in the ACL object
     * and writes it to the configuration file system.
     */
    public void addItemsToFileSys(KFileSystem kfs) throws Exception
    {
    	// The acl file is written only for version 4 and later; for older versions nothing is
    	// written.
    	if (version.get() >= VERSION_4) {	    	
	        byte[] ACLfileData = new byte[ACL_MAX_SIZE];
    	    int offset = 0;
            
       	    // The header order must match readItemsFromFileSys: enable flag, address count, subnet
       	    // count, local-subnet flag, one byte each.
       	    Util.setBoolean(ACLfileData, offset, enable_acl);
           	offset +=1;
	        // Counts are written as a single byte, so they must stay within 0-255.
	        ByteUtil.setMultiByte(ACLfileData,offset,1,addr_index);		
            offset +=1;
            ByteUtil.setMultiByte(ACLfileData,offset,1,nets_index);
            offset +=1;
            Util.setBoolean(ACLfileData,offset,allow_local_subnets);
            offset +=1;

	        if (addr_index > 0) {
	            for (int i=0 ; i < addr_index ; i++) {
	                // Each address takes 4 bytes. The subnet pairs that follow take 8 bytes each,
	                // net before mask.
	                acl_addrs[i].getBytes(ACLfileData,offset);
	                offset +=4;
				}//end for
			}//end if

       	    if (nets_index > 0) {	    
            	for (int i=0 ; i < nets_index ; i++) {
	                acl_nets[i].getBytes(ACLfileData,offset);
	                offset +=4;
	                acl_masks[i].getBytes(ACLfileData,offset);
	                offset +=4;
				}//end for
			}//end if		    

	        // Copies only the written bytes. For example, 3 addresses and no subnets give 4 + 12 =
	        // 16 bytes.
	        byte[] ACLfinal = new byte[offset];
	        for (int i=0;i<offset;i++) ACLfinal[i] = ACLfileData[i];
        	kfs.putFile(ACL_FILENAME,ACLfinal);
    	}//end if
	}//end addItemsToFileSys method
    
    public void readItemsFromFileSys(KFileSystem kfs) throws Exception 
    {

        int offset=0;
        int i=0;
		int num_addrs = 0;
		int num_nets = 0;

        // A missing acl file leaves every field at its current value.
        byte[] ACLfileData = kfs.getFile(ACL_FILENAME);
        new Version(kfs);
        if (ACLfileData != null) {
        offset = 0;
        enable_acl = Util.getBoolean(ACLfileData, offset);
        offset+=1;
        // The counts read here size the loops below, so they must be read before any entry.
        addr_index=ByteUtil.getMultiByte(ACLfileData, offset, 1);
        offset+=1;
        nets_index=ByteUtil.getMultiByte(ACLfileData, offset, 1);
        offset+=1;     
        allow_local_subnets=Util.getBoolean(ACLfileData,offset);
        offset+=1;

        for (i =0 ; i < addr_index ; i++) {
               // Addresses start right after the 4-byte header, followed by the net/mask pairs at
               // 8 bytes each.
               acl_addrs[num_addrs++] = new IPAddress(ACLfileData,offset);	
               offset +=4;
           }

		for (i =0 ; i < nets_index ; i++) {
        	   acl_nets[num_nets] = new IPAddress(ACLfileData,offset);
        	   offset+=4;
         	   acl_masks[num_nets++] = new IPAddress(ACLfileData,offset);
        	   offset+=4;
        }
        
        }
    }//end readItemsFromFileSys method        

    /**
     * Compares only the first count entries of each list, so slots past the count do not affect
     * equality.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AccessControlList))
            return false;
            
        AccessControlList acl1 = this;
        AccessControlList acl2 = (AccessControlList) obj;
        // Counts are checked first, so the loops below never index past either list's valid
        // entries.
        if (acl1.enable_acl != acl2.enable_acl ||
            acl1.allow_local_subnets != acl2.allow_local_subnets ||
            acl1.addr_index != acl2.addr_index ||
            acl1.nets_index != acl2.nets_index)
            return false;
        for (int i=0 ; i < acl1.addr_index ; i++) {
            if (!sameAddress(acl1.acl_addrs[i], acl2.acl_addrs[i]))
                return false;
		}
		for (int i=0 ; i < acl1.nets_index ; i++) {
            if (!sameAddress(acl1.acl_nets[i], acl2.acl_nets[i]) ||
                !sameAddress(acl1.acl_masks[i], acl2.acl_masks[i]))
                return false;
		}
		return true;
    }//end equals method

    // Compares two entries by value; null entries only match each other.
    private static boolean sameAddress(IPAddress a, IPAddress b)
    {
        return a == null ? b == null : a.equals(b);
    }//end sameAddress method

    /**
     * Lists addresses and subnets in stored order; an empty list prints "None".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Access Control List Info\n");
        sb.append("ACL Enabled:          ").append(enable_acl).append("\n");
        sb.append("Allow Local Subnets:  ").append(allow_local_subnets).append("\n");
        sb.append("Number of ACL addresses: ").append(addr_index).append("\n");
        sb.append("Number of ACL Subnets:   ").append(nets_index).append("\n");
		sb.append("\nACL Addresses:\n");
        if (addr_index > 0) {
            for (int i=0 ; i<addr_index ; i++) {
                sb.append(acl_addrs[i].toString()).append("\n");
            }
        } else
            sb.append("None\n");
		sb.append("\nACL Subnets:\n");
        if (nets_index > 0) {
        	for (int i=0 ; i<nets_index ; i++) {
                sb.append(acl_nets[i].toString()).append(" ");
                sb.append(acl_masks[i].toString()).append("\n");
            }
        } else
            sb.append("None\n");
        sb.append("\n");
        return sb.toString();
    }//end toString method
    
}//end class
