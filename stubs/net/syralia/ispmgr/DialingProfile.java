package net.syralia.ispmgr;

import java.util.List;

import net.syralia.util.net.IPAddress;

/**
 * Stand-in for the maker's ISP dialing profile.
 */
public interface DialingProfile
{
    String getName();

    String getCallWaitingPrefix();

    /**
     * @return the PBX prefixes, separated by white space; "/" is an empty prefix
     */
    String getPbxPrefixSequence();

    Object getISP();

    String getLoginName();

    String getLoginPassword();

    IPAddress getIPAddress();

    /**
     * @return an ArrayList of the primary and secondary DNS (either may be null)
     */
    List getDNS();

    String getModemCountryCode();

    boolean isDialtoneDetectionDisabled();

    boolean isExternalDial();

    /**
     * @return an ArrayList of the primary and secondary PhoneNumber (either may be null)
     */
    List getNumbers();
}
