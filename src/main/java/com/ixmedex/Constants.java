/*
 * Shared static strings: service app keys and the asset path of the SKU data config plist.
 */
package com.ixmedex;

public class Constants
{
    public static final String IronSourceKey = "YOUR_IRONSOURCE_APP_KEY";
    public static final String IronSourceTestKey = "YOUR_IRONSOURCE_TEST_APP_KEY";
    public static final String IronSourceCOPPAKey = "YOUR_IRONSOURCE_COPPA_APP_KEY";
    public static final String AppCenterKey = "YOUR_APPCENTER_APP_SECRET";
    public static final String skuDataConfig = "res/configs/sku-data.plist";
}
