/*
 * Holds an order's id, flag, total and its Skus lines as fields with plain accessors.
 */
package com.meltevia.loadcell.Pojos.Product;

import com.google.gson.Gson;

import java.util.ArrayList;

/** An order and its product lines; toString() gives its JSON. */
public class ProductDetails {

    private String orderId;
    /**
     * Boxed Boolean and Double, so these can be null, unlike primitives.
     */
    private Boolean res;
    private Double total_amount;
    private ArrayList<Skus> skus;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Boolean getRes() {
        return res;
    }

    public void setRes(Boolean res) {
        this.res = res;
    }

    public Double getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(Double total_amount) {
        this.total_amount = total_amount;
    }

    public ArrayList<Skus> getSkus() {
        return skus;
    }

    public void setSkus(ArrayList<Skus> skus) {
        this.skus = skus;
    }

    @Override
    public String toString() {
        // Gson writes each field under its own name, such as total_amount, and by default leaves
        // out null ones, so a fresh object prints as {}.
        return new Gson().toJson(this);
    }
}
