package net.syralia.ispmgr;

/**
 * Stand-in for the maker's ISP option: the ISP type written to the device.
 */
public interface ISPOption
{
    int getType();
}
