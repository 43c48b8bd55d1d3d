/*
 * Plain holder of four public strings: title, price, sku and description.
 */
package com.ixmedex;

public class SkuData {
    public String title;
    public String price;
    public String sku;
    public String description;
}
