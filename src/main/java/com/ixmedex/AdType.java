package com.ixmedex;

public class AdType
{
    /**
     * Unknown ad type.
     */
    public final static int Unknown = 0;

    /**
     * Conventional interstitial ad.
     */
    public final static int Interstitial = 1;

    /**
     * A video ad.
     */
    public final static int VideoInterstitial = 4;

    /**
     * Helper id for a catch-all ad type.
     */
    public final static int Any = 0xffff;

    /**
     * Returns true if given bitmask has Interstitial flag set.
     * @param adTypes Bitmask with ad types.
     */
    public static boolean HasInterstitial(int adTypes)
    {
        return (adTypes & Interstitial) > 0;
    }

    /**
     * Returns true if given bitmask has VideoInterstitial flag set.
     * @param adTypes Bitmask with ad types.
     */
    public static boolean HasVideoInterstitial(int adTypes)
    {
        return (adTypes & VideoInterstitial) > 0;
    }
}
