package com.ixmedex;

/**
 * Constants used for configuring/interpreting ads.
 */
public class AdConstants
{
    public final static String AdNetworkGroupA = "A";

    public final static String AdNetworkGroupB = "B";

}
