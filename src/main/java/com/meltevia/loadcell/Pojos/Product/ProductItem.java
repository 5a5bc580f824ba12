/*
 * Holds one tray's product for the cart as plain fields with getters and setters, plus one
 * ordering rule. No setter checks its value, so nothing here keeps selectedQuantity within
 * quantity.
 */
package com.meltevia.loadcell.Pojos.Product;

/**
 * One tray of one product in one door. quantity is the stock in the tray, selectedQuantity the units
 * in the cart. The field names are the JSON keys the cart stores and reads back.
 */
public class ProductItem implements Comparable<ProductItem> {

    /**
     * name, image and offer_desc start as empty strings rather than null, so an item whose values
     * are never set still yields "".
     */
    private String name = "";
    private int tray_id;
    private int discount;
    private int door_id;
    private String image = "";
    /**
     * Exposed as getSelected and setSelected, not isSelected.
     */
    private boolean isSelected;
    private double mrp;
    private int quantity;
    /**
     * Nothing ties this to quantity, and both start at 0.
     */
    private int selectedQuantity;
    private double selling_price;
    private int sku_id;
    /**
     * 0.0 until set, as are mrp and selling_price.
     */
    private double offer_price;
    private String offer_desc = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTray_id() {
        return tray_id;
    }

    public void setTray_id(int tray_id) {
        this.tray_id = tray_id;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getDoor_id() {
        return door_id;
    }

    public void setDoor_id(int door_id) {
        this.door_id = door_id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean getSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public double getMrp() {
        return mrp;
    }

    public void setMrp(double mrp) {
        this.mrp = mrp;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getSelectedQuantity() {
        return selectedQuantity;
    }

    public void setSelectedQuantity(int selectedQuantity) {
        this.selectedQuantity = selectedQuantity;
    }

    public double getSelling_price() {
        return selling_price;
    }

    public void setSelling_price(double selling_price) {
        this.selling_price = selling_price;
    }

    public int getSku_id() {
        return sku_id;
    }

    public void setSku_id(int sku_id) {
        this.sku_id = sku_id;
    }

    public double getOffer_price() {
        return offer_price;
    }

    public void setOffer_price(double offer_price) {
        this.offer_price = offer_price;
    }

    public String getOffer_desc() {
        return offer_desc;
    }

    public void setOffer_desc(String offer_desc) {
        this.offer_desc = offer_desc;
    }

    /** Products sort in tray order. */
    @Override
    public int compareTo(ProductItem other) {
        // Only tray_id decides, so tray 3 sorts before tray 5. Equal trays give 0 whatever the
        // door or product, so a stable sort such as Collections.sort keeps those items in their
        // earlier order. Integer.compare avoids the overflow a subtraction could hit.
        return Integer.compare(tray_id, other.tray_id);
    }
}
