package net.syralia.devconfig.fs;

/**
 * Holds a file's name bytes as a map key; equals and hashCode depend only on the byte content, so
 * the bytes must not change once the name is stored.
 */
class KFileName
{
    private byte[] name;
    
    // The length of a KFileName is stored in two bytes, so it must be below 65536.
    private final static int MAX_LENGTH = 65536;
    
    /**
     * Construct a KFileName with a given byte array.
     * @param n The array of bytes to use.
     *    If these bytes are changed, the name should not change.
     * @throws KFileNameTooLongException if the KFileName is too long for this
     *    object.
     */
    public KFileName(byte[] n) throws KFileNameTooLongException
    {
        // Is the file name too long?
        if (n.length >= MAX_LENGTH)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("name \"");
            sb.append(new String(n));
            sb.append("\" is >= ");
            sb.append(MAX_LENGTH);
            sb.append(" bytes.");
            
            throw new KFileNameTooLongException(sb.toString());
        }
        
        // Copy the filename.
        this.name = new byte[n.length];
        // Copy the bytes so later edits to the caller's array cannot change a key already in a
        // HashMap, which would break lookups.
        System.arraycopy(n, 0, this.name, 0, name.length);
    }
    
    /**
     * Get a copy of the name's bytes.
     * @return An array containing the name's bytes.
     *    Modifying this array will not modify the KFileName's bytes.
     */
    public byte[] getName()
    {
        byte[] n = new byte[name.length];
        System.arraycopy(name, 0, n, 0, name.length);
        return n;
    }
    
    /**
     * Get a hashcode for this object.
     */
    public int hashCode()
    {
        int hash = 0;

        for (int i = 0; i < name.length; i++)
        {
            // i%4 picks a shift of 0, 8, 16 or 24, XORing each byte into one of four byte lanes.
            // For example, bytes {1, 2} give 1 ^ (2 << 8) = 0x201.
            hash ^= name[i] << ((i%4) << 3);
        }
        
        return hash;
    }
    
    /**
     * Get the hash used to choose this name's slot in an image's table.
     */
    public int getHash()
    {
        int hash = 0;
        
        for (int i = 0; i < name.length; i++)
        {
            // Multiply-by-33 hash, reduced by MAX_LENGTH at each step so the product stays within
            // int range. For example, "ab" (97, 98) gives 97, then 97*33 + 98 = 3299.
            hash *= 33;
            hash %= MAX_LENGTH;
            hash += name[i] & 0xff; // unsigned, so the slot is never negative
            hash %= MAX_LENGTH;
        }
        
        return hash;
    }
    
    public boolean equals(Object o)
    {
        if (!(o instanceof KFileName))
        {
            return false;
        }
        
        KFileName kfn = (KFileName)o;
        
        // Compare lengths first so the byte loop below never indexes past the shorter array.
        if (this.name.length != kfn.name.length)
        {
            return false;
        }
        
        for (int i = 0; i < this.name.length; i++)
        {
            if (this.name[i] != kfn.name[i])
            {
                return false;
            }
        }
        
        return true;
    }
}
