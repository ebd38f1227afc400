/*
 * Keeps one shared shopping cart over a CartProducts collection and an optional Coupon, and tells
 * registered listeners when the cart goes from empty to non-empty or back to empty. init() must
 * run before any product or total method, because until then mProducts is null. Product changes go
 * through CartProducts, which is saved after in-place quantity edits. Totals build up in layers:
 * undiscounted subtotal, minus the coupon discount, plus tax and shipment. Emptying the cart also
 * clears the donation and shipment-method field selections.
 */
package com.cybetec.cart;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.combo.FieldCombo;
import com.cybetec.model.data.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cart {
	private static Cart sInstance;


	/**
	 * Lazily creates the single instance on first call; the check and assignment are not
	 * synchronized.
	 */
	public static Cart getInstance() {
		if (sInstance == null) {
			sInstance = new Cart();
		}
		return sInstance;
	}

	private Cart() {
	}

	public interface CartListener {
		public void onChanged(boolean cartEmpty);
	}

	/**
	 * Add, remove and every notification loop lock this object, so the listener list cannot change
	 * while a loop iterates it.
	 */
	private final Object mSyncObject = new Object();
	private final List< CartListener > mCartListeners = Collections.synchronizedList( new ArrayList< CartListener >() );

	public void addNewCartListener( CartListener cartListener ) {
		synchronized( mSyncObject ) {
			mCartListeners.add( cartListener );
		}
	}

	public void removeCartListener( CartListener cartListener ) {
		synchronized( mSyncObject ) {
			mCartListeners.remove( cartListener );
		}
	}

	public void init() {
		mProducts = new CartProducts();
	}

	private CartProducts mProducts;
	private Coupon mCoupon;

	public boolean hasProduct(String productSku) {
		if (productSku == null) {
			return false;
		}
		return mProducts.getItem(productSku) != null;
	}

	public ProductDataItem getProduct(String sku) {
		return mProducts.getItem(sku);
	}

	/**
	 * Fires the empty-cart handling only when this removal actually took out the last item.
	 */
	public boolean removeProduct(String sku) {
		final boolean productWasRemoved = mProducts.removeItem(sku);
		if (productWasRemoved) {
			if (mProducts.isEmpty()) {
				onCartEmpty();
			}
			return true;
		}
		return false;
	}

	public CartProducts getProducts() {
		return mProducts;
	}

	public float getSubTotalNoDiscount() {
		return mProducts.getSubTotalNoDiscount();
	}

	/**
	 * The coupon gets the undiscounted subtotal, so a 50 subtotal with a coupon discount of 5
	 * yields 45; with no coupon the subtotal is unchanged.
	 */
	public float getSubTotal() {
		float subTotal = getSubTotalNoDiscount();
		subTotal -= mCoupon != null ? mCoupon.getDiscount(subTotal) : 0;
		return  subTotal;
	}

	public float getShipment() {
		return 0f;
	}

	public float getTax() {
		return 0f;
	}

	/**
	 * Tax and shipment are both 0 here, so this equals getSubTotal().
	 */
	public float getGrandTotal() {
		return getSubTotal() + getTax() + getShipment();
	}

	/**
	 * Sums each item's model-derived total price times quantity rather than the stored price used
	 * by the subtotal methods.
	 */
	public float getFinalTotal() {
		return mProducts.getFinalTotal();
	}


	/**
	 * Looks the product up by sku; an existing entry gets its quantity replaced, not added to, and
	 * is then saved.
	 */
	public void addProduct(Data data, String name, String sku, int quantity) {
		final ProductDataItem existingProduct = mProducts.getItem(sku);
		if (existingProduct == null) {
			// new product
			mProducts.addProduct(data, name, sku, quantity);
		} else {
			existingProduct.quantity = quantity;
			mProducts.save();
		}
		// Listeners hear onChanged(false) whenever exactly one product remains after the call,
		// which also covers replacing the quantity of the only product.
		if (mProducts.getSize() == 1) {

			synchronized (mSyncObject) {
				for (CartListener cartListener : mCartListeners) {
					cartListener.onChanged(false);
				}
			}
		}
	}

	public boolean clearProducts() {
		if (mProducts.getSize() > 0) {
			mProducts.clearAll();
			onCartEmpty();
			return true;
		}
		return false;
	}

	public Integer getProductsTotalQuantity() {
		return mProducts.getProductsTotalQuantity();
	}

	public boolean incrementProductQuantity(String productSku) {
		final ProductDataItem existingProduct = mProducts.getItem(productSku);
		if (existingProduct != null) {
			existingProduct.quantity++;
			mProducts.save();
			return true;
		}
		return false;
	}

	/**
	 * A quantity of 1 or less removes the product instead of reaching zero, which can trigger the
	 * empty-cart handling.
	 */
	public boolean decrementProductQuantity(String productSku) {
		final ProductDataItem existingProduct = mProducts.getItem(productSku);
		if (existingProduct != null) {
			if (existingProduct.quantity > 1) {
				--existingProduct.quantity;
				mProducts.save();
				return true;
			} else {
				return removeProduct(productSku);
			}
		}
		return false;
	}

	public void setProductQuantity(ProductDataItem productItem, int quantity) {
		if (productItem != null) {
			productItem.quantity = quantity;
			mProducts.save();
		}
	}

	public boolean isEmpty() {
		return mProducts.isEmpty();
	}

	public void updatePrices() {
		mProducts.updatePrices();
	}

	public void setCoupon(Coupon coupon) {
		mCoupon = coupon;
	}

	public String getCouponDiscount() {
		return (mCoupon != null) ?  mCoupon.getDiscountStr() : null;
	}

	/**
	 * Resets selected donation.
	 * Resets selected shipment method.
	 */
	private void onCartEmpty() {
		// Both fields are cast to FieldCombo, so the field manager must hold combo fields under
		// these names.
		final FieldCombo fieldCombo = ( FieldCombo )FieldManager.getInstance().getField( FieldName.DONATIONS );
		fieldCombo.setValue( null );

		final FieldCombo shipmentMethodField = ( FieldCombo )FieldManager.getInstance().getField( FieldName.SHIPMENT_METHOD );
		shipmentMethodField.setValue( null );

		synchronized( mSyncObject ) {
			for ( CartListener cartListener : mCartListeners ) {
				cartListener.onChanged( true );
			}
		}
	}

}
