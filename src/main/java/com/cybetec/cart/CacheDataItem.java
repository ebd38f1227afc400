package com.cybetec.cart;

import com.cybetec.model.data.Data;

/**
 * An item kept by CacheDataItems: the article it stands for, and its token in the preferences.
 */
public abstract class CacheDataItem {
	public Data data;
	public String dataId;
	public String dataBaseId;

	public void setData(Data data) {
		this.data = data;
		if (data != null) {
			dataId = data.id;
			dataBaseId = data.baseId;
		}
	}

	public abstract String toToken();

	public abstract String getId();
}
