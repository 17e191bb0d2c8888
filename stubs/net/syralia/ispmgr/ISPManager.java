package net.syralia.ispmgr;

import java.util.Collection;

/**
 * Stand-in for the maker's ISP manager extension: the dialing profiles of each device and its
 * pending profile updates. FileISPManager implements it.
 */
public interface ISPManager
{
    boolean hasUpdatedDialingProfiles(String deviceId) throws ISPManagerException;

    boolean needsInitialDialingProfileUpdate(String deviceId) throws ISPManagerException;

    void resetUpdatedDialingProfiles(String deviceId) throws ISPManagerException;

    void resetInitialDialingProfileUpdate(String deviceId) throws ISPManagerException;

    /**
     * @return the profile every device starts with, or null if there is none
     */
    DialingProfile getInitialDialingProfile(boolean refresh) throws ISPManagerException;

    /**
     * @return the device's DialingProfiles, in the order the device gets them
     */
    Collection getDialingProfiles(String deviceId) throws ISPManagerException;

    ISPOption getISPOption(Object isp) throws ISPManagerException;
}
