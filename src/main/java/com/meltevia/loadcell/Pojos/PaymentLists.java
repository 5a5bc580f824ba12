/*
 * Pairs a header with its Payments. getItems hands back the stored list itself, which is null
 * until setItems runs, so edits made through it change this section.
 */
package com.meltevia.loadcell.Pojos;

import java.util.ArrayList;

/** A titled section of the payment list. */
public class PaymentLists {

    private String header;
    private ArrayList<Payments> items;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public ArrayList<Payments> getItems() {
        return items;
    }

    public void setItems(ArrayList<Payments> items) {
        this.items = items;
    }
}
