package net.syralia.ispmgr;

import java.util.List;

/**
 * Stand-in for the maker's ISP phone number and its dialing sequence.
 */
public interface PhoneNumber
{
    String getNumber();

    /**
     * @return the modem commands sent before dialing, as Bytes
     */
    List getDialingSequenceList();
}
