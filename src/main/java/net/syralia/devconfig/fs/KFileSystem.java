package net.syralia.devconfig.fs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.syralia.util.lang.ByteUtil;

/**
 * Keeps files in memory as a name-to-data map and converts them to and from a byte image. The
 * image has a 20-byte header (magic 4, checksum 4, version 2, image size 4, max image size 4,
 * table size 2), then a table of 4-byte entry offsets, then chained entries, padded to a multiple
 * of 4.
 */
public class KFileSystem
{
    private final static int MAGIC_NUMBER = 0xededdfda;
    
    private final static int VERSION = 0;
    
    // The size of the various fields, in bytes.
    private final static int MAGIC_NUMBER_SIZE = 4;
    private final static int CHECKSUM_SIZE = 4;
    private final static int VERSION_SIZE = 2;
    private final static int IMAGE_SIZE_SIZE = 4;
    private final static int TABLE_SIZE_SIZE = 2;
    private final static int OFFSET_SIZE = 4;
    private final static int NAME_LENGTH_SIZE = 2;
    private final static int DATA_LENGTH_SIZE = 4;
    
    // Value of 0 means we can handle any size.
    private final static int ANY_IMAGE_SIZE = 0;
    
    /**
     * Each start must equal the sum of the field sizes before it: 0, 4, 8, 10, 14, 18, 20.
     * Changing a size above means updating these too.
     */
    private final static int MAGIC_NUMBER_START = 0;
    private final static int CHECKSUM_START = 4;
    private final static int VERSION_START = 8;
    private final static int IMAGE_SIZE_START = 10;
    private final static int MAX_IMAGE_SIZE_START = 14;
    private final static int TABLE_SIZE_START = 18;
    private final static int TABLE_START = 20;
    
    /**
     * ANY_IMAGE_SIZE (0) turns off the size check in putFile.
     */
    private int maxImageSize;

    /**
     * Keys are KFileName and values are KFileData.
     */
    private Map files;
    
    /**
     * Construct a KFileSystem that can be any size.
     */   
    public KFileSystem()
    {
        this.maxImageSize = ANY_IMAGE_SIZE;
        this.files = new HashMap();
    }

    /**
     * Construct a KFileSystem which is a maximum of the requested size.
     * @param maxImageSize The maximum number of bytes allowed in the file system.
     */
    public KFileSystem(int maxImageSize)
    {
        this.maxImageSize = maxImageSize;
        this.files = new HashMap();
    }
    
    /**
     * Construct a KFileSystem from the given image.
     * @param image The image to read.
     * @throws KFileSystemImageException if there is a problem reading the
     *    image.
     */    
    public KFileSystem(byte[] image)
    throws KFileSystemImageException
    {
        this.files = new HashMap();
        
        // The header must be there before any of it is read.
        checkRange(image, 0, TABLE_START);
        
        // Check the Magic Number.
        int magicNumber = ByteUtil.getMultiByteL(image, MAGIC_NUMBER_START, MAGIC_NUMBER_SIZE);
        if (magicNumber != MAGIC_NUMBER)
        {
            String msg = "Magic number did not match: Wanted " +
                Integer.toHexString(MAGIC_NUMBER) + " but received " +
                Integer.toHexString(magicNumber) + ".";
                
            throw new KFileSystemImageException(msg);
        }
        
        // Get the checksum, and zero it in the image,
        // so we can get the actual checksum.
        int checksum = ByteUtil.getMultiByteL(image, CHECKSUM_START, CHECKSUM_SIZE);
        // getImage computed the checksum while this field was still 0, so it is zeroed for the
        // recalculation and then put back in the caller's array.
        ByteUtil.setMultiByteL(image, CHECKSUM_START, CHECKSUM_SIZE, 0);
        
        // Check actual checksum.
        int calculatedChecksum = calculateChecksum(image);
        ByteUtil.setMultiByteL(image, CHECKSUM_START, CHECKSUM_SIZE, checksum);
        
        if (calculatedChecksum != checksum)
        {
            String msg = "Image has incorrect checksum: Received checksum is " +
                checksum + " but calculated checksum is " +
                calculatedChecksum + ".";
                
            throw new KFileSystemImageException(msg);
        }
        
        // Check version
        int version = ByteUtil.getMultiByteL(image, VERSION_START, VERSION_SIZE);
        if (version != VERSION)
        {
            String msg = "Image has incorrect version: Received version is " +
                version + " but we can only read " + VERSION + ".";
                
            throw new KFileSystemImageException(msg);
        }
        
        // Check image size
        int imageSize = ByteUtil.getMultiByteL(image, IMAGE_SIZE_START, IMAGE_SIZE_SIZE);
        // The stored size must equal the array length exactly, so padded or truncated images are
        // rejected.
        if (imageSize != image.length)
        {
            String msg = "Image is unexpected length: Received image is " +
                image.length + " but internally it says " + imageSize + ".";
                
            throw new KFileSystemImageException(msg);
        }
        
        // Set max image size.
        this.maxImageSize = ByteUtil.getMultiByteL(image, MAX_IMAGE_SIZE_START, IMAGE_SIZE_SIZE);
        
        // Set up files from the table and files on the image.
        int tableSize = ByteUtil.getMultiByteL(image, TABLE_SIZE_START, TABLE_SIZE_SIZE);
        // Multiply as a long so a large table size cannot overflow. The whole offset table must
        // lie inside the image before any entry is read. maxImageSize is already set, so putFile
        // applies that limit while loading.
        checkRange(image, TABLE_START, (long)tableSize * OFFSET_SIZE);
        
        for (int i = 0; i < tableSize; i++)
        {
            int fileStart = ByteUtil.getMultiByteL(
                image, TABLE_START + i * OFFSET_SIZE, OFFSET_SIZE);
            // A slot offset of 0 means an empty slot; addFromImage then adds nothing.
            this.addFromImage(image, fileStart);
        }
    }

    /**
     * Put a file in the KFileSystem.
     * @param fileName The name of the file to store.
     * @param data The data for this file.
     * @throws KFileSystemFullException if the data cannot fit in this image.
     * @throws KFileNameTooLongException if the filename is too long to store.
     */
    public void putFile(String fileName, byte[] data)
    throws KFileSystemFullException, KFileNameTooLongException
    {
        // The name is encoded with the platform default charset. getFile and removeFile encode it
        // the same way, so the same string finds the same entry.
        putFile(fileName.getBytes(), data);
    }
    
    /**
     * Put a file in the KFileSystem.
     * @param fileName The name of the file to store.
     * @param data The data for this file.
     * @throws KFileSystemFullException if the data cannot fit in this image.
     * @throws KFileNameTooLongException if the filename is too long to store.
     */
    public void putFile(byte[] fileName, byte[] data)
    throws KFileSystemFullException, KFileNameTooLongException
    {
        if (fileName == null)
        {
            throw new NullPointerException("Filename must not be null.");
        }
        
        if (data == null)
        {
            throw new NullPointerException("Data for file \"" +
                new String(fileName) + "\" must not be null.");
        }
        
        // The name is copied, but KFileData keeps a reference to the caller's data array, so later
        // edits to that array change the stored file.
        KFileName kfn = new KFileName(fileName);
        KFileData kfd = new KFileData(data);
        
        if (this.maxImageSize != ANY_IMAGE_SIZE)
        {
            // The size is computed as if this file were already stored. If the name already
            // exists, only the new data counts.
            int imageSize = getImageSize(kfn, kfd);
            if (imageSize > this.maxImageSize)
            {
                throw new KFileSystemFullException(
                    "Adding file would cause KFileSystem to exceed " +
                    this.maxImageSize + " bytes. (" +
                    (this.maxImageSize - getImageSize()) +
                    " remaining.)");
            }
        }
            
        // An existing file with an equal name is replaced.
        this.files.put(kfn, kfd);
    }

    /**
     * Retrieve a file from the KFileSystem.
     * @param fileName The name of the file to retrieve.
     * @return The data for the named file,
     *    or <code>null</code> if the file does not exist.
     */
    public byte[] getFile(String fileName)
    {
        return getFile(fileName.getBytes());
    }
    
    /**
     * Retrieve a file from the KFileSystem.
     * @param fileName The name of the file to retrieve.
     * @return The data for the named file,
     *    or <code>null</code> if the file does not exist.
     */
    public byte[] getFile(byte[] fileName)
    {
        KFileName kfn;
        try
        {
            // putFile rejects any name longer than MAX_LENGTH, so such a name can never be a key.
            kfn = new KFileName(fileName);
        }
        catch (KFileNameTooLongException e)
        {
            // Filename was too long.
            // It obviously doesn't exist on this system.
            return null;
        }
        
        KFileData kfd = (KFileData)this.files.get(kfn);
        
        if (kfd != null)
        {
            // Returns the stored array itself, not a copy.
            return kfd.getBytes();
        }
        
        return null;
    }
    
    /**
     * Remove a file from the KFileSystem.
     * @param fileName The name of the file to be removed.
     */
    public void removeFile(String fileName)
    {
        removeFile(fileName.getBytes());
    }
    
    /**
     * Remove a file from the KFileSystem.
     * @param fileName The name of the file to be removed.
     */
    public void removeFile(byte[] fileName)
    {
        KFileName kfn;
        try
        {
            kfn = new KFileName(fileName);
        }
        catch (KFileNameTooLongException e)
        {
            // Filename was too long.
            // It obviously doesn't exist on this system.
            return;
        }
        
        files.remove(kfn);
    }
    
    /** 
     * Get an image of this KFileSystem.
     * @return a byte array that contains this file system's image.
     *    The result will only be as large as is necessary.
     */
    public byte[] getImage()
    {
        // Decide how many table slots to allocate.
        int numFiles = files.size();
        // tableBits becomes the bit count of numFiles-1, so tableSize is the smallest power of two
        // that is at least numFiles, with a minimum of 1. For example, 5 files give 3 bits and 8
        // slots, 4 files give 4 slots, and 0 or 1 file gives 1 slot.
        int tableBits = 0;
        
        if (numFiles != 0)
        {
            numFiles--;
        }
        
        while (numFiles != 0)
        {
            numFiles = numFiles >>> 1;
            tableBits++;
        }

        int tableSize = 1 << tableBits;
        
        // Put all files into the appropriate slots in the table                
        List[] table = new List[tableSize];

        for ( int i = 0; i < table.length; i++ )
        {
            table[i] = new ArrayList();
        }

        Iterator i = files.keySet().iterator();
        while (i.hasNext())
        {
            KFileName kfn = (KFileName)i.next();
            // The slot is getHash modulo tableSize. Changing getHash or this sizing changes the
            // bytes getImage produces.
            int slot = kfn.getHash() % tableSize;
            table[slot].add(kfn);
        }
        
        // Start constructing image in a ByteArrayOutputStream.
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        
        // Write magic number.
        ByteUtil.writeMultiByteL(imageStream, MAGIC_NUMBER_SIZE, MAGIC_NUMBER);

        // Checksum (and we'll over-write it down at the end).
        ByteUtil.writeMultiByteL(imageStream, CHECKSUM_SIZE, 0);

        // Version.
        ByteUtil.writeMultiByteL(imageStream, VERSION_SIZE, VERSION);

        // Image size (and we'll overwrite it down at the end)...
        ByteUtil.writeMultiByteL(imageStream, IMAGE_SIZE_SIZE, 0);
        
        // Max image size;
        ByteUtil.writeMultiByteL(imageStream, IMAGE_SIZE_SIZE, maxImageSize);

        // Table Size.
        ByteUtil.writeMultiByteL(imageStream, TABLE_SIZE_SIZE, tableSize);
        
        // Write the starting points of the tables (0 for now).
        int[] tableImage = new int[table.length];
        
        // Allocate space for the addresses in the image of the actual table.
        // This is so we can write the actual values in later on.
        byte[] tableBuf = new byte[OFFSET_SIZE * table.length];
        // Zero bytes reserve room for the offset table so entries start after it. The real offsets
        // are filled in once they are known.
        imageStream.write(tableBuf, 0, tableBuf.length);
        
        for (int slotIndex = 0; slotIndex < table.length; slotIndex++)
        {
            Iterator it = table[slotIndex].iterator(); 
            
            // This is an absolute offset that always lies past the header, so it can never be 0; 0
            // is therefore free to mark an empty slot.
            int lastPoint = imageStream.size();
            
            if (it.hasNext())
            {
                // This slot has an item in it.
                
                // Update the table.
                tableImage[slotIndex] = lastPoint;
            }
            else
            {
                // There's nothing in this slot.
                tableImage[slotIndex] = 0;
            }
            
            while (it.hasNext())
            {
                // There's more to come.
                
                KFileName kfn = (KFileName)it.next();
                KFileData kfd = (KFileData)files.get(kfn);
                
                // Write offset, and header and stuff.
                
                byte[] name = kfn.getName();
                byte[] data = kfd.getBytes();
                
                int nextOffset;
                
                // This must add the same field sizes written below. For example, an entry at 100
                // with a 3-byte name and 10 bytes of data gives 100+4+2+3+4+10 = 123.
                if (it.hasNext())
                {
                    // There'll be more in this slot.
                    
                    nextOffset = 
                        imageStream.size() +
                        OFFSET_SIZE + // Offset
                        NAME_LENGTH_SIZE + // Length
                        name.length + // Name
                        DATA_LENGTH_SIZE + // Length
                        data.length; // Data
                }
                else
                {
                    // This is the last one.
                    
                    nextOffset = 0;
                }
                
                // Field order (next offset, name length, name, data length, data) must match what
                // addFromImage reads.
                ByteUtil.writeMultiByteL(imageStream, OFFSET_SIZE, nextOffset);
                
                ByteUtil.writeMultiByteL(imageStream, NAME_LENGTH_SIZE, name.length);
                imageStream.write(name, 0, name.length);
                
                ByteUtil.writeMultiByteL(imageStream, DATA_LENGTH_SIZE, data.length);
                imageStream.write(data, 0, data.length);
            }
        }
        
        // Pad image so it's length % 4 == 0
        int padding = 4 - (imageStream.size() % 4);
        // Adds 1 to 3 zero bytes; for example, a size of 22 gets 2. calculateChecksum requires a
        // multiple of 4.
        if (padding != 4)
        {
            ByteUtil.writeMultiByteL(imageStream, padding, 0);
        }
        
        // Fill the offset table in the image.
        byte[] image = imageStream.toByteArray();
        // These go into the space reserved after the header; the entries have not moved, so the
        // offsets still hold.
        for (int slotIndex = 0; slotIndex < tableImage.length; slotIndex++)
        {
            ByteUtil.setMultiByteL(
                image,
                TABLE_START + (slotIndex * OFFSET_SIZE),
                OFFSET_SIZE,
                tableImage[slotIndex]);
        }
        
        // Now that we have the offset table, we can put in the actual image size.
        ByteUtil.setMultiByteL(
            image, IMAGE_SIZE_START, IMAGE_SIZE_SIZE, image.length);

        // Put in the checksum.
        int checksum;
        try
        {
            // The checksum must be computed last, over the final table and size, with its own
            // field still 0, matching how the reading constructor verifies it.
            checksum = calculateChecksum(image);
        }
        catch (KFileSystemImageException e)
        {
            // This is now unpossible, because our code made the image and
            // it should be a multiple of 4.
            throw new RuntimeException(e.getMessage());
        }
        
        ByteUtil.setMultiByteL(
            image, CHECKSUM_START, CHECKSUM_SIZE, checksum);
        
        return image;
    }
    
    /**
     * Get the names of all files in this image.
     * @return A two-dimensional byte array containing all filenames. 
     */
    public byte[][] getFileNames()
    {
        // The order follows HashMap iteration and is not specified.
        byte[][] names = new byte[files.size()][];
        
        int i = 0;
        
        Iterator it = files.keySet().iterator();
        
        while (it.hasNext())
        {
            KFileName kfn = (KFileName)it.next();
            byte[] name = kfn.getName();
            names[i] = name;
            i++;
        }
        
        return names;
    }
    
    /**
     * Determine the size of this image.
     * @return The size, in bytes, of this image.
     */
    private int getImageSize()
    {
        return getImageSize(null, null);
    }
    
    /**
     * Determine the size of this image.
     * <p>An extra file may be specified. If the specified
     * file exists, it's data length will be ignored and replaced with the
     * supplied data length. If it does not exist, it will be added.
     * <p>The filename and data of the extra file must both be specified
     * or it will be ignored.
     * @param extraName The name of an extra file to be included.
     * @param extraData The data of an extra file to be included.
     * @return The size, in bytes, of this image.
     */
    private int getImageSize(KFileName extraName, KFileData extraData)
    {
        // This must mirror the layout getImage writes, or the limit check in putFile will disagree
        // with the real image size.
        int imageSize = 0;
    
        imageSize += MAGIC_NUMBER_SIZE; // Magic number.
        imageSize += CHECKSUM_SIZE; // Checksum.
        imageSize += VERSION_SIZE; // Version.
        imageSize += IMAGE_SIZE_SIZE; // Image length.
        imageSize += IMAGE_SIZE_SIZE; // Max image length.
        imageSize += TABLE_SIZE_SIZE; // Size of table.
        
        int numFiles = files.size();
        
        if ((extraName != null) && (extraData != null))
        {
            // A name that already exists replaces an entry rather than adding one, so the table
            // does not grow.
            if (!files.containsKey(extraName))
            {
                numFiles++;
            }
        }
        
        int tableBits = 0;
        
        if (numFiles != 0)
        {
            numFiles--;
        }
        
        while (numFiles != 0)
        {
            numFiles = numFiles >>> 1;
            tableBits++;
        }
        
        int tableSize = 1 << tableBits;
        
        imageSize += OFFSET_SIZE * tableSize; // Space for table.
        
        // Now the files themselves.
        
        Iterator i = files.keySet().iterator();
        while (i.hasNext())
        {
            KFileName kfn = (KFileName)i.next();
            
            // If there's a file whose content will be replaced, ignore the
            // current size of that file.
            if ((extraName != null) && (kfn.equals(extraName)))
            {
                continue;
            }
            
            KFileData kfd = (KFileData)files.get(kfn);
            byte[] data = kfd.getBytes();
            byte[] name = kfn.getName();
            
            // size of a file entry
            imageSize +=
                OFFSET_SIZE + // offset
                NAME_LENGTH_SIZE + // kfn length
                name.length + // kfn bytes
                DATA_LENGTH_SIZE + // kfd length
                data.length; // kfd bytes
        }
        
        if ((extraName != null) && (extraData != null))
        {
            byte[] name = extraName.getName();
            byte[] data = extraData.getBytes();
                
            imageSize +=
                OFFSET_SIZE + // offset
                NAME_LENGTH_SIZE + // kfn length
                name.length + // kfn bytes
                DATA_LENGTH_SIZE + // kfd length
                data.length; // kfd bytes
        }
        
        // How much space to pad?
        int padding = (4 - (imageSize % 4)) % 4;
        
        // The outer % 4 makes the padding 0 to 3, matching getImage.
        imageSize += padding;
        
        return imageSize;
    }
    
    /**
     * Compare this object to another.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof KFileSystem))
        {
            return false;
        }
        
        KFileSystem kfs = (KFileSystem)obj;
        
        // Only the files are compared (data by content); maxImageSize is ignored.
        return this.files.equals(kfs.files);
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("Number of files: ");
        int n = this.files.size();
        sb.append(n);
        sb.append("\n");
        
        Iterator it = this.files.keySet().iterator();
        while (it.hasNext())
        {
            KFileName kfn = (KFileName)it.next();
            String name = new String(kfn.getName());
            sb.append(name);
            sb.append("\t");
        
            KFileData kfd = (KFileData)files.get(kfn);
            sb.append(kfd.getBytes().length);
            sb.append("\t");
            
            // Dumps the full data of every file, so the output grows with the image size.
            sb.append(ByteUtil.dump(kfd.getBytes()));
            sb.append("\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Follows one slot's chain, adding each entry, until a next offset of 0.
     */
    private void addFromImage(byte[] image, int offset)
    throws KFileSystemImageException
    {
        int nextOffset;
        int nameLength;
        byte[] name;
        int dataLength;
        byte[] data;
        
        while (offset != 0)
        {
            // Each field's range is checked before it is read, so a corrupt length or offset
            // throws KFileSystemImageException rather than reading past the array.
            checkRange(image, offset, OFFSET_SIZE + NAME_LENGTH_SIZE);
            
            // Get offset for next entry.
            nextOffset = ByteUtil.getMultiByteL(
                image, offset, OFFSET_SIZE);
            offset += OFFSET_SIZE;
            
            // Get name length.
            nameLength = ByteUtil.getMultiByteL(
                image, offset, NAME_LENGTH_SIZE);
            offset += NAME_LENGTH_SIZE;
                    
            // Get name
            checkRange(image, offset, nameLength);
            name = new byte[nameLength];
            System.arraycopy(image, offset, name, 0, name.length);
            offset += nameLength;
            
            // Get data length.
            checkRange(image, offset, DATA_LENGTH_SIZE);
            dataLength = ByteUtil.getMultiByteL(
                image, offset, DATA_LENGTH_SIZE);
            offset += DATA_LENGTH_SIZE;
            
            // Get data.
            checkRange(image, offset, dataLength);
            data = new byte[dataLength];
            System.arraycopy(image, offset, data, 0, data.length);
            offset += dataLength;
            
            try
            {
                // Goes through putFile so loaded files get the same name-length and maxImageSize
                // checks; failures are reported as image errors.
                putFile(name, data);
            }
            catch (KFileSystemFullException e)
            {
                throw new KFileSystemImageException(
                    "File system full: " +
                    e.getMessage());
            }
            catch (KFileNameTooLongException e)
            {
                throw new KFileSystemImageException(
                    "File name too long: " +
                    e.getMessage());
            }
            
            // Entries in a slot are laid out in increasing order.
            if (nextOffset != 0 && nextOffset < offset)
            {
                throw new KFileSystemImageException(
                    "Next entry offset " + nextOffset +
                    " precedes end of current entry at " + offset + ".");
            }
            
            // The check above forces each next offset past the current entry, so a chain can never
            // loop back and the walk always ends.
            offset = nextOffset;
        }
    }
    
    private static void checkRange(byte[] image, long start, long length)
    throws KFileSystemImageException
    {
        // Long arithmetic keeps start + length from overflowing.
        if (start < 0 || length < 0 || start + length > image.length)
        {
            throw new KFileSystemImageException(
                "Entry at offset " + start + " with length " + length +
                " extends beyond image of " + image.length + " bytes.");
        }
    }

    /*
     *
     * Private utility classes and methods:
     *
     */

    private static int calculateChecksum(byte[] image)
    throws KFileSystemImageException
    {
        // getImage pads to a multiple of 4, so only a malformed image fails here.
        if (image.length % 4 != 0)
        {
            throw new KFileSystemImageException(
                "Image length should be a multiple of 4!");    
        }
        
        int checksum = 0;
        
        for (int i = 0; i < image.length; i += 4)
        {
            // XOR of consecutive 4-byte words.
            checksum ^= ByteUtil.getMultiByteL(image, i, 4);
        }
        
        return checksum;
    }
    
    /**
     * Holds a reference to the data array without copying it. equals compares content, which is
     * what KFileSystem.equals relies on.
     */
    class KFileData
    {
        public byte[] data;
        
        public KFileData(byte[] data)
        {
            this.data = data;
        }
        
        public byte[] getBytes()
        {
            return data;
        }
        
        public boolean equals(Object o)
        {
            if (!(o instanceof KFileData))
            {
                return false;
            }
            
            KFileData kfd = (KFileData)o;
            
            if (this.data.length != kfd.data.length)
            {
                return false;
            }
            
            for (int i = 0; i < this.data.length; i++)
            {
                if (this.data[i] != kfd.data[i])
                {
                    return false;
                }
            }
            
            return true;
        }
    }
}
