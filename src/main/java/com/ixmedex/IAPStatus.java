/*
 * Integer status codes for in-app purchase results, covering generic error, success and specific
 * failure reasons.
 */
package com.ixmedex;

public class IAPStatus {
    public static final int Error = 0;
    public static final int Success = 1;
    public static final int User_Cancelled = 2;
    public static final int Service_Unavailable = 3;
    public static final int Item_Already_Owned = 4;
    public static final int Network_Unavailable = 5;
}
