/*
 * Specialises a cached item collection for cart products, supplying the token parsing and
 * preference storage hooks that CacheDataItems declares, and adds cart totals over the ready
 * items. updatePrices refreshes prices from attached data. The two total methods differ:
 * getSubTotalNoDiscount uses each item's stored price, while getFinalTotal asks the item's model
 * for a total price.
 */
package com.cybetec.cart;

import com.cybetec.model.data.Data;
import com.cybetec.module.application.Preferences;

public class CartProducts extends CacheDataItems<ProductDataItem> {

	@Override
	protected ProductDataItem newItem(String token) {
		return new ProductDataItem(token);
	}

	@Override
	protected void saveInPrefs(String value) {
		Preferences.getInstance().setProducts(value);
	}

	@Override
	protected String restoreFromPrefs() {
		return Preferences.getInstance().getProducts();

	}

	public boolean addProduct(Data data, String name, String sku, int quantity) {
		return addItem( new ProductDataItem(data, name, sku, quantity));
	}

	public void updatePrices() {
		// Re-reads each item's price from its attached data; items without data keep their stored
		// price.
		for (ProductDataItem productDataItem : mReadyItems) {
			productDataItem.resolvePrice();
		}
	}

	public Integer getProductsTotalQuantity() {
		int result = 0;
		for (ProductDataItem productDataItem : mReadyItems) {
			result += productDataItem.quantity;
		}
		return result;
	}

	public float getSubTotalNoDiscount() {
		float total = 0f;
		for (ProductDataItem productDataItem : mReadyItems) {
			// For example, a price of 2.5 at quantity 4 adds 10 to the total.
			total += productDataItem.price * productDataItem.quantity;
		}
		return total;
	}

	public float getFinalTotal() {
		float total = 0.0f;
		for (ProductDataItem productDataItem : mReadyItems) {
			float price = productDataItem.getTotalPrice();
			total += price * productDataItem.quantity;
		}
		return total;
	}
}
