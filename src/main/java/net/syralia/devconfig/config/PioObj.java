/*
 * Converts between pin-pattern records and a packed byte layout: a table with a 2-byte record
 * count, then a 4-byte offset and a 2-byte length for each record, followed by the records
 * themselves. getPioObjs walks the table and hands each offset to the byte-array constructor.
 * buildPioData sizes each record with getObjSize, fills the table, then has getBytes write each
 * record, so getObjSize and getBytes must agree byte for byte. The string setters let pins and
 * events be edited as comma lists, and adjustEmailIndex remaps or drops event indexes through a
 * lookup array.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.syralia.util.lang.ByteUtil;

public class PioObj {

    private static final int ENTRY_CNT_SZ = 2;
    private static final int EVENT_OFF_SZ = 2;
    private static final int EVENT_CNT_SZ = 2;
    private static final int EVENT_INDEX_SZ = 2;
    private static final int EVENT_REC_SZ = 2;
    private static final int BITS_SIZE = 4;
    private static final int DIR_SIZE = 1;
    private static final int HDR_CNT_SZ = 2;
    private static final int HDR_OFF_SZ = 4;
    private static final int HDR_LEN_SZ = 2;
    private static final int DIR_IN = 1;
    private static final int DIR_OUT = 2;
    private static final int DIR_BOTH = 3;

    /**
     * An empty name is written as a single terminating zero byte.
     */
    private String recName = "";
    private int recPinPattern = 0;
    /**
     * Records built with the no-argument constructor start with DIR_IN; the byte constructor
     * overwrites it with the stored byte.
     */
    private int recPinDir = DIR_IN;
    /**
     * Null means no events; getBytes and getObjSize then treat the count as zero.
     */
    private int recEvents[] = null;

    /**
     * Reads a record that starts at offset: a 2-byte event offset relative to the record start, a
     * 4-byte pin pattern, a 1-byte direction and a zero-terminated name, then, at the event
     * offset, a 2-byte count and that many 2-byte event indexes.
     */
    public
    PioObj(byte[] pioData, int offset) {

        int eventOffset = ByteUtil.getMultiByteL(pioData,offset,EVENT_OFF_SZ);
        // The stored event offset is relative to the record, so adding the record start makes it
        // absolute in pioData; e.g. a record at 14 with a stored value of 10 puts the event count
        // at 24.
        eventOffset += offset;
        offset += EVENT_OFF_SZ;

        recPinPattern = ByteUtil.getMultiByteL(pioData,offset,BITS_SIZE);
        offset += BITS_SIZE;

        recPinDir = ByteUtil.getMultiByteL(pioData,offset,DIR_SIZE);
        offset += DIR_SIZE;

        //name is null terminated, scan at most 100 bytes
        for (int loop = 0; loop < 100; loop++) {
            // If no zero byte appears within the 100 bytes, recName stays the empty string; the
            // name is decoded with the platform default charset, the same one getBytes encodes
            // with.
            if (pioData[loop + offset] == '\0') {
                recName = new String(pioData,offset,loop);
                break;
            }
        }              

        // Events are read at the offset stored in the record, not at the position reached after
        // the name.
        int recCount = ByteUtil.getMultiByteL(pioData,eventOffset,EVENT_CNT_SZ);
        eventOffset += EVENT_CNT_SZ;

        recEvents = new int[recCount];
        for (int evLoop = 0; evLoop < recCount; evLoop++) {
            recEvents[evLoop] = ByteUtil.getMultiByteL(pioData,eventOffset,EVENT_INDEX_SZ);
            eventOffset += EVENT_INDEX_SZ;
        }

    } //constructor

    /**
     * Leaves an empty name, a zero pin pattern, the input direction and no events, ready to be
     * filled through the setters.
     */
    public
    PioObj() {
    }

    public static PioObj[] 
    getPioObjs(byte[] pioData) {
        PioObj[] pioObj = null;

        // Only the record offsets are read; stepping 6 bytes per entry skips the 2-byte length
        // stored beside each offset.
        int count = ByteUtil.getMultiByteL(pioData,0,HDR_CNT_SZ);

        pioObj = new PioObj[count];

        int hdrOffset = HDR_CNT_SZ;
        for (int loop = 0; loop < count; loop++) {
            // Offsets in the table are absolute positions in pioData.
            int recOff = ByteUtil.getMultiByteL(pioData,hdrOffset,HDR_OFF_SZ);
            pioObj[loop] = new PioObj(pioData,recOff);
            hdrOffset += HDR_OFF_SZ + HDR_LEN_SZ;
        }

        return pioObj;
    }


    public static byte[] 
    buildPioData(PioObj[] pioObjs) {

        // The header grows by 6 bytes per record; e.g. two records give 2 + 6*2 = 14 bytes.
        int hdrLen = HDR_CNT_SZ + ((HDR_OFF_SZ + HDR_LEN_SZ) * pioObjs.length);
        byte[] hdrData = new byte[hdrLen];
        //build the number of pios        
        ByteUtil.setMultiByteL(hdrData,0,HDR_CNT_SZ,pioObjs.length);
        // First pass: records are laid out back to back after the header, so with sizes 12 and 14
        // the table gets offsets 14 and 26, and the total is 40 bytes.
        int dataOffset = hdrLen;
        int hdrOffset = HDR_CNT_SZ;
        int dataLength = 0;
        for (int loop=0; loop<pioObjs.length; loop++) {
            ByteUtil.setMultiByteL(hdrData,hdrOffset,HDR_OFF_SZ,dataOffset);
            
            int objLength = pioObjs[loop].getObjSize();
            ByteUtil.setMultiByteL(hdrData,hdrOffset+HDR_OFF_SZ,HDR_LEN_SZ,objLength);
            dataLength += objLength;
            dataOffset += objLength;
            hdrOffset += (HDR_OFF_SZ + HDR_LEN_SZ);
        }

        // The second pass copies the header in and has each record write itself at the offsets
        // computed above; these only line up because getObjSize matches what getBytes writes.
        byte[] pioData = new byte[dataLength+hdrLen];
        System.arraycopy(hdrData,0,pioData,0,hdrLen);

        dataOffset = hdrLen;
        for (int loop=0; loop<pioObjs.length; loop++) {
            int objLen = pioObjs[loop].getObjSize();
            pioObjs[loop].getBytes(pioData,dataOffset);
            dataOffset += objLen;
        }
      
        return pioData;
    }

    /**
     * Writes the record in the layout the byte constructor reads, starting at offset; destData
     * must have getObjSize() bytes free there.
     */
    public void
    getBytes(byte[] destData, int offset) {

        int nameLen = recName.getBytes().length;
        // The event offset counts the offset field itself, the pattern, the direction, the name
        // and its terminator; e.g. the name "ab" gives 2+4+1+2+1 = 10.
        int eventOff = BITS_SIZE + DIR_SIZE + nameLen + 1 + EVENT_OFF_SZ;

        ByteUtil.setMultiByteL(destData,offset,EVENT_OFF_SZ,eventOff);
        offset += EVENT_OFF_SZ;

        ByteUtil.setMultiByteL(destData,offset,BITS_SIZE,recPinPattern);
        offset += BITS_SIZE;

        ByteUtil.setMultiByteL(destData,offset,DIR_SIZE,recPinDir);
        offset += DIR_SIZE;

        System.arraycopy(recName.getBytes(),0,destData,offset,nameLen);
        offset += nameLen;

        ByteUtil.setMultiByteL(destData,offset,1,0);
        offset += 1; //null terminate

        int eventCount = 0;
        if (recEvents != null) {
            eventCount = recEvents.length;        
        }

        ByteUtil.setMultiByteL(destData,offset,EVENT_CNT_SZ,eventCount);
        offset += EVENT_CNT_SZ;

        for (int loop=0; loop<eventCount; loop++) {
            ByteUtil.setMultiByteL(destData,offset,EVENT_INDEX_SZ,recEvents[loop]);
            offset += EVENT_INDEX_SZ;
        }

    }

    public String
    getNameString() {
        return recName;
    }

    public void
    setNameString(String newName) {
        recName = newName;
    }

    public int
    getPinDirection() {
        return recPinDir;
    }

    public void
    setPinDirection(int newDirection) {
        recPinDir = newDirection;
        return;
    }

    public int
    getPinPattern() {
        return recPinPattern;
    }

    public void
    setPinPattern(int newPattern) {
        recPinPattern = newPattern;
        return;
    }

    /**
     * Returns the stored array itself, so changes to it alter this record.
     */
    public int[]
    getEmailIndex() {
        return recEvents;
    }

    /**
     * Each stored event is used as an index into indexArray, so indexArray must cover every event
     * value.
     */
    public void
    adjustEmailIndex(int[] indexArray) {
        if (recEvents != null) {
            int delCount = 0;
            for (int loop=0; loop<recEvents.length; loop++) {
                if (indexArray[recEvents[loop]] == -1)
                    delCount++;
            }

            // Events that map to -1 are dropped and survivors take their mapped values, e.g.
            // events {0,2} with map {-1,0,1} become {1}, and events {2} with the same map {1}.
            int newEvents[] = new int[recEvents.length - delCount];
            int index = 0;
            for (int loop=0; loop<recEvents.length; loop++) {
                if (indexArray[recEvents[loop]] != -1)
                    newEvents[index++] = indexArray[recEvents[loop]];
            }
            recEvents = newEvents;
        }

        return;
    }

    /**
     * Returns true when any stored event equals any value in indexArray; returns false when there
     * are no events or the array is empty.
     */
    public boolean
    testEmailIndex(int[] indexArray) {

        if (recEvents != null) {

            for (int loop=0; loop<recEvents.length; loop++) {
                for (int loop1=0; loop1<indexArray.length; loop1++) {
                    if (recEvents[loop] == indexArray[loop1])
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stores the array as given, so later changes by the caller show up here; null means no
     * events.
     */
    public void
    setEmailIndex(int[] newIndexes) {
        recEvents = newIndexes;
    }


    /**
     * Lists set bits as pin numbers with runs of two or more as ranges, e.g. 0xB gives "0-1,3". A
     * zero pattern gives an empty string.
     */
    public String
    getPinPatternString() {

        // Printed pins are cleared from pinSettings, so the loop ends after the highest set pin.
        int pinSettings = recPinPattern;
        int pinBitMask = 0x01;
        int pinIndex = 0;

        String rtnString = "";

        while (pinSettings != 0) {

            if ((pinSettings & pinBitMask) != 0) {

                //check for # of consecutive bits
                int bitRange = findBitRange(pinSettings, pinBitMask);
                if (bitRange > 1) {
                    rtnString += pinIndex;
                    rtnString += "-";
                    rtnString += (pinIndex + (bitRange - 1));
                    rtnString += ",";
                    pinSettings = clearBitRange(pinSettings,pinBitMask,bitRange);
                    pinIndex += bitRange;
                    // The mask and index now sit on the clear bit that ended the run; the
                    // increment below steps past it, so no set pin is skipped.
                    pinBitMask = pinBitMask << bitRange;
                } else {
                    rtnString += pinIndex;
                    rtnString += ",";
                    // A lone set bit is cleared by XOR with its mask.
                    pinSettings ^= pinBitMask;
                }

            }

            pinIndex++;
            pinBitMask = pinBitMask << 1;
        }

        //chop the last comma
        if (rtnString.length() > 0)
            rtnString = rtnString.substring(0,rtnString.length()-1);

        return rtnString;
    }

    /**
     * Parses the form getPinPatternString produces, with comma-separated pins and inclusive
     * ranges; e.g. "0-1,3" sets bits 0, 1 and 3, giving 0xB. A range whose start exceeds its end
     * sets nothing.
     */
    public void
    setPinPatternString(String pinString) {

        int pinSettings = 0;

        StringTokenizer strTok = new StringTokenizer(pinString,",");
        int tokCount = strTok.countTokens();

        if (tokCount == 0) {
            //no tokens, parse the whole string as one pin
            pinSettings |= 1 << Integer.parseInt(pinString);
        } else {

            for (int loop=0; loop<tokCount; loop++) {
                String tokString = strTok.nextToken();

                int dashIndex = tokString.indexOf('-');

                if (dashIndex == -1) {
                    //we have a single pin, set it and move on
                    pinSettings |= 1 << Integer.parseInt(tokString);
                } else {
                    //its a range, split it in half
                    String startStr = tokString.substring(0,dashIndex);
                    String endStr = tokString.substring(dashIndex+1,tokString.length());

                    int startIndex = Integer.parseInt(startStr);
                    int endIndex = Integer.parseInt(endStr);

                    for (int loop1=startIndex; loop1<=endIndex; loop1++) {
                        pinSettings |= 1 << loop1;
                    }
                }
            }
        }

        // Replaces the previous pattern entirely instead of adding to it.
        recPinPattern = pinSettings;

    }

    /**
     * Expands comma-separated indexes and inclusive ranges into recEvents in the order written,
     * keeping duplicates; e.g. "1,4-6" gives {1,4,5,6}.
     */
    public void
    setEventString(String eventString) {

        List eventItems = new ArrayList();

        StringTokenizer strTok = new StringTokenizer(eventString,",");
        int tokCount = strTok.countTokens();

        if (tokCount == 0) {
            eventItems.add(eventString);
        } else {

            for (int loop=0; loop<tokCount; loop++) {
                String tokString = strTok.nextToken();

                int dashIndex = tokString.indexOf('-');

                if (dashIndex == -1) {
                    eventItems.add(tokString);
                } else {
                    //its a range, split it in half
                    String startStr = tokString.substring(0,dashIndex);
                    String endStr = tokString.substring(dashIndex+1,tokString.length());

                    int startIndex = Integer.parseInt(startStr);
                    int endIndex = Integer.parseInt(endStr);

                    for (int loop1=startIndex; loop1<=endIndex; loop1++) {
                        eventItems.add(Integer.toString(loop1));
                    }
                }
            }
        }

        if (eventItems.size() > 0) {
            recEvents = new int[eventItems.size()];

            for (int loop=0; loop<eventItems.size(); loop++) {
                String temp = (String)eventItems.get(loop);
                recEvents[loop] = Integer.parseInt(temp);
            }

        } else {
            recEvents = null;
        }
    }

    /**
     * Must equal the bytes getBytes writes: 2 for the offset, 4 for the pattern, 1 for the
     * direction, the name, 1 for the terminator, 2 for the count and 2 per event; e.g. the name
     * "ab" with 3 events gives 18.
     */
    public int
    getObjSize() {
        int objSize = 0;

        int eventCount = 0;
        if (recEvents != null) {
            eventCount = recEvents.length;        
        }
        
        objSize += (BITS_SIZE + DIR_SIZE + recName.getBytes().length + 1 + EVENT_OFF_SZ + EVENT_CNT_SZ + (eventCount * EVENT_INDEX_SZ));
        return objSize;
    }

    /**
     * Counts set bits from bitMask upward until the first clear bit; e.g. pattern 0xB with mask 1
     * gives 2.
     */
    public int
    findBitRange(int bitPattern, int bitMask) {
        int rangeCount = 0;

        while (((bitPattern & bitMask) != 0) && (bitPattern != 0)) {
            rangeCount++;
            bitPattern ^= bitMask;
            bitMask = bitMask << 1;
        }
        return rangeCount;
    }

    /**
     * Toggles bitRange bits starting at bitMask, which clears them when findBitRange has just
     * shown them to be set.
     */
    public int
    clearBitRange(int bitPattern, int bitMask, int bitRange) {
        for (int loop=0; loop<bitRange; loop++) {
            bitPattern ^= bitMask;
            bitMask = bitMask << 1;
        }
        return bitPattern;
    }

}
