/*
 * Holds one offer as four fields, each with a plain getter and setter and no checks.
 */
package com.meltevia.loadcell.Pojos;

/** An offer: the first allowedQty units of the product skuId cost price each. */
public class Offers {

    /**
     * Stays 0 unless set, the Java default for int; price likewise starts at 0.0.
     */
    private int allowedQty;
    private String skuId;
    private String desc;
    private double price;

    public int getAllowedQty() {
        return allowedQty;
    }

    public void setAllowedQty(int allowedQty) {
        this.allowedQty = allowedQty;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
