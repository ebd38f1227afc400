/*
 * Represents one cart product that can be built from data or from a tilde-separated token and
 * turned back into one, keyed by its sku. Its price comes from the attached data when there is
 * any, or else from the parsed token.
 */
package com.cybetec.cart;

import com.cybetec.model.data.Data;
import com.cybetec.util.parser.ParseUtils;

public class ProductDataItem extends CacheDataItem {
	public String summary;
	public String sku;
	public int quantity;
	public float price;

	public ProductDataItem(Data data, String name, String sku, int quantity) {
		this.summary = name;
		this.sku = sku;
		this.quantity = quantity;
		setData(data);
	}


	public ProductDataItem(String value) {
		// dataBaseId~price~quantity~sku~name
		String[] params = value.split("~");
		this.dataBaseId = params[0];
		// Unparseable numbers fall back to a price of 0 and a quantity of 1.
		this.price = ParseUtils.parseFloat(params[1], 0f);
		this.quantity = ParseUtils.parseInteger(params[2], 1);
		this.sku = params[3];
		this.summary = (params.length == 5) ? params[4] : "";
	}

	@Override
	public String toToken() {
		// dataBaseId~price~quantity~sku~name
		return dataBaseId + "~" + price + "~" + quantity + "~" + sku + "~" + summary;
	}

	@Override
	public String getId() {
		return sku;
	}

	@Override
	public void setData(Data data) {
		super.setData(data);
		resolvePrice();
	}

	public void resolvePrice() {
		if (data != null) {
			price = data.getPrice();
		}
	}

	public float getTotalPrice() {
		return data.model.findTotalPrice(dataId);
	}
}
