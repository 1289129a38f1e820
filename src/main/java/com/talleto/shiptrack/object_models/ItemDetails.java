/*
 * Collects an item's COD charges in parallel arrays of values, descriptions and codes, all fixed
 * in size at construction and shared by index. getValue recomputes the total from the per-COD
 * values on each call and rounds it through the default-locale number format.
 */
package com.talleto.shiptrack.object_models;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class ItemDetails {

    private String itemNo;

    private double value;

    private String[] perCODdescription;
    private double[] perCODvalue;
    private String[] codCodes;

    /**
     * Fixes the number of COD slots for all three arrays; every indexed accessor needs 0 <= i <
     * size, or it throws ArrayIndexOutOfBoundsException.
     */
    public ItemDetails(int size) {
        this.value = 0.0;

        perCODvalue = new double[size];
        perCODdescription = new String[size];
        codCodes = new String[size];
        itemNo = "";
    }

    /**
     * Discards any earlier total and sums again. Formatting and then parsing with the default
     * DecimalFormat keeps at most three fraction digits, so 0.1 + 0.2 = 0.30000000000000004 comes
     * back as 0.3.
     */
    public double getValue() {
        calculateValue();

        try {
            NumberFormat nf = DecimalFormat.getInstance(Locale.getDefault());
            value = nf.parse(nf.format(value)).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Unset slots hold 0.0, so they add nothing; with size 0 the total is 0.0.
     */
    public void calculateValue() {
        value = 0.0;
        for (double perCOD : perCODvalue) {
            value += perCOD;
        }
    }

    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    public String getItemNo() {
        return itemNo;
    }

    public void setPerCODvalue(int i, double value) {
        perCODvalue[i] = value;
    }

    public double getPerCODvalue(int i) {
        return perCODvalue[i];
    }


    public int getSize() {
        return perCODvalue.length;
    }

    public void setPerCODdescription(int i, String value) {
        perCODdescription[i] = value;
    }

    public String perCODdescription(int i) {
        return perCODdescription[i];
    }

    public String getCODCode(int i) {
        return codCodes[i];
    }

    public void setCODCode(int i, String value) {
        codCodes[i] = value;
    }
}
