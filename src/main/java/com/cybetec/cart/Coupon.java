package com.cybetec.cart;

/**
 * A fixed discount on the cart, never more than the subtotal.
 */
public class Coupon {
	private final float mDiscount;

	public Coupon(float discount) {
		mDiscount = discount;
	}

	public float getDiscount(float subTotal) {
		return Math.min(mDiscount, subTotal);
	}

	public String getDiscountStr() {
		return String.valueOf(mDiscount);
	}
}
