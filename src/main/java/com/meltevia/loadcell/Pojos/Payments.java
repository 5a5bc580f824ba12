/*
 * Holds one payment-method entry as fields with plain getters and setters and no checks on any
 * value.
 */
package com.meltevia.loadcell.Pojos;

/** One payment method of a section of the payment list. */
public class Payments {

    private String name;
    private String label;
    /**
     * A bare int with no range kept here; it is 0 when never set.
     */
    private int status;
    private String desc;
    /**
     * Read through getFaded rather than isFaded; false unless set.
     */
    private boolean faded;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean getFaded() {
        return faded;
    }

    public void setFaded(boolean faded) {
        this.faded = faded;
    }
}
