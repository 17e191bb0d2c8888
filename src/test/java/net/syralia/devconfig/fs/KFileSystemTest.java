/*
 * Checks that a KFileSystem image has its magic number, length and table size in the header and
 * reads back to the same files and bytes, that damaged images are refused with
 * KFileSystemImageException, and that a size limit is kept. Each damage case in
 * damagedImagesAreRefused starts from a fresh sampleImage() and changes one thing. setWord keeps
 * the checksum consistent, so the header field being changed is the only fault the reader can
 * find.
 */
package net.syralia.devconfig.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import net.syralia.util.lang.ByteUtil;

public class KFileSystemTest
{
    private static byte[] sampleImage()
    {
        KFileSystem kfs = new KFileSystem();
        kfs.putFile("v", new byte[] {0, 0, 0, 4});
        kfs.putFile("np-info", new byte[] {0, 1, 1});
        kfs.putFile("asp:greeting", "hello".getBytes());
        // An empty file must be kept and read back as zero bytes, not as missing.
        kfs.putFile("empty", new byte[0]);
        kfs.putFile("c-ci-urls", new byte[] {0});
        return kfs.getImage();
    }

    @Test
    public void imageReadsBackWithItsFiles() throws Exception
    {
        byte[] image = sampleImage();

        assertArrayEquals(new byte[] {(byte) 0xda, (byte) 0xdf, (byte) 0xed, (byte) 0xed},
            new byte[] {image[0], image[1], image[2], image[3]});
        assertEquals(0, image.length % 4);
        assertEquals(image.length, ByteUtil.getMultiByteL(image, 10, 4));
        // five files take a table of eight slots
        assertEquals(8, ByteUtil.getMultiByteL(image, 18, 2));

        KFileSystem read = new KFileSystem(image);
        assertArrayEquals("hello".getBytes(), read.getFile("asp:greeting"));
        assertArrayEquals(new byte[0], read.getFile("empty"));
        assertNull(read.getFile("missing"));
        assertEquals(5, read.getFileNames().length);
        assertEquals(new KFileSystem(sampleImage()), read);
        // what is read is written again byte for byte
        assertArrayEquals(sampleImage(), read.getImage());

        KFileSystem kfs = new KFileSystem();
        kfs.putFile("v", new byte[] {4});
        // File names can be given as raw bytes, here with one byte above 127, and are found again
        // by the same bytes.
        kfs.putFile(new byte[] {(byte) 0xe9, 'n'}, new byte[] {1});
        assertArrayEquals(new byte[] {1}, new KFileSystem(kfs.getImage()).getFile(new byte[] {(byte) 0xe9, 'n'}));
    }

    /**
     * Sets a 4-byte word of the image and keeps the checksum right, so only the word is wrong.
     */
    private static void setWord(byte[] image, int offset, int value)
    {
        int old = ByteUtil.getMultiByteL(image, offset, 4);
        ByteUtil.setMultiByteL(image, offset, 4, value);
        int checksum = ByteUtil.getMultiByteL(image, 4, 4);
        // Relies on the checksum being an XOR of the image's 4-byte words: XORing out the old word
        // and XORing in the new one gives what a full recount would.
        ByteUtil.setMultiByteL(image, 4, 4, checksum ^ old ^ value);
    }

    private static void assertRefused(byte[] image, String message)
    {
        try
        {
            new KFileSystem(image);
            fail("damaged image was read");
        }
        catch (KFileSystemImageException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void damagedImagesAreRefused()
    {
        // An empty image gives the same message as a field pointing past the end of the image.
        assertRefused(new byte[0], "extends beyond image");

        byte[] image = sampleImage();
        image[0] ^= 1;
        assertRefused(image, "Magic number");

        image = sampleImage();
        // A byte near the end changes while the checksum is left as it was.
        image[image.length - 5] ^= 1;
        assertRefused(image, "checksum");

        image = sampleImage();
        // Four zero bytes keep the length a multiple of four and leave an XOR checksum unchanged,
        // so only the length field disagrees.
        byte[] longer = new byte[image.length + 4];
        System.arraycopy(image, 0, longer, 0, image.length);
        assertRefused(longer, "unexpected length");

        image = sampleImage();
        setWord(image, 8, ByteUtil.getMultiByteL(image, 8, 4) + 1);
        assertRefused(image, "incorrect version");

        image = sampleImage();
        // Setting the word at 20 to the image length minus 2 makes the reader find something
        // running past the end.
        setWord(image, 20, image.length - 2);
        assertRefused(image, "extends beyond image");

        image = sampleImage();
        // the table size is the upper half of the word at 16
        setWord(image, 16, 0x00ff0000 | ByteUtil.getMultiByteL(image, 16, 4));
        assertRefused(image, "extends beyond image");
    }

    @Test
    public void fileBeyondTheSizeLimitIsRefused()
    {
        // The limit applies to the length of the whole image, as the final check shows.
        KFileSystem kfs = new KFileSystem(64);
        kfs.putFile("a", new byte[20]);
        try
        {
            kfs.putFile("b", new byte[20]);
            fail("file system grew past its limit");
        }
        catch (KFileSystemFullException e)
        {
            assertNull(kfs.getFile("b"));
        }
        // replacing a file counts only its new data
        kfs.putFile("a", new byte[28]);
        // With a replaced by 28 bytes the image is exactly 64 bytes long, so an image equal to the
        // limit is allowed.
        assertEquals(64, kfs.getImage().length);
    }
}
