/*
 * Holds one tax total of a sale by tax name and rate, with no parser. It is created empty, and the
 * code that adds up the sale's taxes sets its name, rate and summed tax.
 */
package com.cyvefen.android.data;

import java.io.Serializable;

/**
 * One tax total of a sale, by tax name and rate, as PosSaleItem.getTaxes adds it up. The rate is
 * a fraction.
 */
public class PosSaleTaxItem implements Serializable {

    private String taxName;
    private double taxRate;
    /**
     * The summed tax for this name and rate, as opposed to taxRate, which is the fraction applied.
     */
    private double tax;

    /**
     * Leaves the name null and the numbers 0 until PosSaleItem.getTaxes sets them.
     */
    public PosSaleTaxItem() {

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
