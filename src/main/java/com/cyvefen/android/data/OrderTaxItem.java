/*
 * Holds one tax total of an order by tax name and rate, with no parser. Callers create it empty
 * and set the name, the rate and the summed tax.
 */
package com.cyvefen.android.data;

import java.io.Serializable;

/**
 * One tax total of an order, by tax name and rate. The rate is a fraction.
 */
public class OrderTaxItem implements Serializable {

    private String taxName;
    private double taxRate;
    /**
     * The summed tax for this name and rate, as opposed to taxRate, which is the fraction applied.
     */
    private double tax;

    /**
     * Leaves the name null and the numbers 0 until they are set.
     */
    public OrderTaxItem() {

    }

    public String getTaxName() {
        return taxName;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }
}
