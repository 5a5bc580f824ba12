/*
 * Holds one order line as plain fields with getters and setters and no checks between them.
 */
package com.meltevia.loadcell.Pojos.Product;

/** One product line of an order, in the order JSON's key names. */
public class Skus {

    private String name;
    /**
     * Stored as given; nothing here keeps it equal to qty times unit_price, so a line of 2 at 15.0
     * is not forced to 30.0.
     */
    private double sku_total;
    private String image_url;
    private int door_id;
    private int qty;
    private double unit_price;
    /**
     * Named skuid here, while ProductItem uses sku_id.
     */
    private int skuid;
    private int tray_id;
    private String desc;
    /**
     * A String, unlike the double prices beside it, so it holds whatever text it is set to.
     */
    private String mrp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getSku_total() {
        return sku_total;
    }

    public void setSku_total(double sku_total) {
        this.sku_total = sku_total;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public int getDoor_id() {
        return door_id;
    }

    public void setDoor_id(int door_id) {
        this.door_id = door_id;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getUnit_price() {
        return unit_price;
    }

    public void setUnit_price(double unit_price) {
        this.unit_price = unit_price;
    }

    public int getSkuid() {
        return skuid;
    }

    public void setSkuid(int skuid) {
        this.skuid = skuid;
    }

    public int getTray_id() {
        return tray_id;
    }

    public void setTray_id(int tray_id) {
        this.tray_id = tray_id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }
}
