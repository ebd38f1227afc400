/*
 * Computes one money amount by adding or subtracting a list of field values, read from a single
 * article, from one cart product times its quantity, or from every cart product. The amount's
 * scope is fixed by the type passed to the constructor. getValue picks the scope and the quantity,
 * getValueForData applies each item's sign, and getItemValue reads one field from the data. Items
 * must be added with addItem before values are read, because an empty list always yields 0.
 */
package com.cybetec.field.type;

import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Money value computed from several fields, each added or subtracted,
 * over one article, one cart product or the whole cart.
 */
public class FieldTagComplex extends FieldBase {
	/**
	 * This group of constants defines what data to use when computing
	 * the complex value.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_PRODUCTS = 1;
	public static final int TYPE_ALL_PRODUCTS = 2;
	public static final int TYPE_ARTICLE_CURRENCY = 3;
	
	/**
	 * Pairs a source field with its sign, so the same field can be subtracted in one complex value
	 * and added in another.
	 */
	private static class Item {
		FieldBase field;
		boolean negative;
		
		public Item(FieldBase field, boolean negative) { this.field = field; this.negative = negative; }
	}
	
	/**
	 * Summed in insertion order; an empty list makes every computed value 0.
	 */
	private List<Item> mItems = new ArrayList<Item>();
	private int type;
	
	public FieldTagComplex(String name, int type) {
		super(name);
		this.type = type;
	}
	
	public void addItem(FieldBase field, boolean isNegative) {
		mItems.add(new Item(field, isNegative));
	}
	
	@Override
	public String getValueString(ProductDataItem data) {
		// No article data is passed here, so TYPE_PRODUCTS gives 0 unless a product is supplied.
		float value = getValue(data, null);
		return NewManager.getInstance().getTemplateModel().formatMoney(value);
	}
	
	private float getValue(ProductDataItem product, Data data) {
		float value = 0;
		if (type == TYPE_ALL_PRODUCTS) {
			// Whole-cart total: with two cart lines of per-unit values 10 and 4 and quantities 2
			// and 3, the result is 10*2 + 4*3 = 32.
			List<ProductDataItem> list = Cart.getInstance().getProducts().getItems();
			for (ProductDataItem item : list) {
				value += getValueForData(item.data) * item.quantity;
			}
		} else if (type == TYPE_PRODUCTS) {
			// With only article data, the matching cart product is found by its SKU; if none is in
			// the cart, the value stays 0.
			if ((product == null) && (data != null)) {
				product = Cart.getInstance().getProduct(data.getSkuValue());
			}
			if (product != null) {
				value = getValueForData(product.data) * product.quantity;
			}
		} else { // TYPE_NONE, TYPE_ARTICLE_CURRENCY
			// Product data wins over the explicit data, and no quantity is applied in these types.
			Data explicitData = product != null ? product.data : data;
			value = getValueForData(explicitData);
		}
		return value;
	}
	
	private float getValueForData(Data data) {
		float value = 0;
		if (data != null) {
			for (Item item : mItems) {
				float itemValue = getItemValue(data, item.field);
				if (item.negative)
					value -= itemValue;
				else
					value += itemValue;
			}
		}
		return value;
	}
	
	/**
	 * Tag fields read their float tag, and the two final price fields read the article's price or
	 * total; any other field adds 0.
	 */
	private float getItemValue(Data data, FieldBase field) {
		if (field instanceof FieldTag) {
			return data.getTagFloatValue(((FieldTag) field).tagId);
		} else if (field.is(FieldName.FINAL_PRICE)) {
			return data.getPrice();
		} else if (field.is(FieldName.FINAL_TOTAL)) {
			return data.model.findTotalPrice(data.id);
		}
		return 0;
	}

	public String getFormattedValue(ProductDataItem item, Data data) {
		float value = getValue(item, data);
		Template model = NewManager.getInstance().getTemplateModel();
		
		if (data != null) {
			// Get currency tag
			String currency = data.getTagValue(33);
			boolean forEurope = !Preferences.getInstance().isLocalCurrency();
			// Article-currency values return null when the article's currency already matches the
			// app's, and otherwise invert the preference-based flag, so a local-currency setting
			// formats in the European style.
			if (type == TYPE_ARTICLE_CURRENCY) {
				if (model.isMatchAppCurrency(currency))
					return null;
				
				forEurope = !forEurope;
			}
			return model.formatMoneyWithCurrency(value, currency, forEurope);
		} else {
			return model.formatMoney(value);
		}
	}

	@Override
	public String getServerString() {
		return "";
	}
	
	@Override
	public void clear() {
		// Nothing to do
	}
}
