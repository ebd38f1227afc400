package com.cybetec.services.data.payment;

/**
 * Holds an order's amounts and percentages as plain fields and does no calculation of its own.
 */
public class OrderSummary {
    public float subTotal;
    public int discountPercent;
    public float discount;
    public float minTotal;
    public int tipPercent;
    public float tip;
    public float total;
}
