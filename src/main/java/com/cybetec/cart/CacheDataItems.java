/*
 * Subclasses supply the token format and the preferences storage. The constructor reads the stored
 * text and rebuilds the items, matching each one to its template article by base id when the model
 * is loaded. Every add, remove or clear writes all items back in insertion order.
 */
package com.cybetec.cart;

import com.cybetec.NewManager;
import com.cybetec.model.data.Template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Items by id, kept in the preferences as tokens, one a line. An item is ready once its article is
 * found in the template; only ready items are listed and counted.
 */
public abstract class CacheDataItems<T extends CacheDataItem> {
	private final Map<String, T> mItems = new LinkedHashMap<>();
	protected final List<T> mReadyItems = new ArrayList<>();

	protected CacheDataItems() {
		String value = restoreFromPrefs();
		// When nothing is stored yet, both collections stay empty.
		if (value == null) {
			return;
		}
		Template model = NewManager.getInstance().getModel();
		for (String token : value.split("\n")) {
			if (token.length() > 0) {
				T item = newItem(token);
				// Before the template is loaded, items keep null data, so they are held and saved
				// but not listed as ready.
				if (model != null) {
					item.setData(model.getDataByBaseId(item.dataBaseId));
				}
				put(item);
			}
		}
	}

	protected abstract T newItem(String token);

	protected abstract void saveInPrefs(String value);

	protected abstract String restoreFromPrefs();

	private void put(T item) {
		mItems.put(item.getId(), item);
		if (item.data != null) {
			mReadyItems.add(item);
		}
	}

	public boolean addItem(T item) {
		// A duplicate id is refused and nothing is saved.
		if (mItems.containsKey(item.getId())) {
			return false;
		}
		put(item);
		save();
		return true;
	}

	public T getItem(String id) {
		return mItems.get(id);
	}

	public boolean removeItem(String id) {
		T item = mItems.remove(id);
		if (item == null) {
			return false;
		}
		mReadyItems.remove(item);
		save();
		return true;
	}

	public List<T> getItems() {
		// Returns the field itself, so the list reflects later adds and removes.
		return mReadyItems;
	}

	/**
	 * Counts every item, ready or not, so the result can be larger than getItems().size().
	 */
	public int getSize() {
		return mItems.size();
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	public void clearAll() {
		mItems.clear();
		mReadyItems.clear();
		save();
	}

	public void save() {
		StringBuilder builder = new StringBuilder();
		for (T item : mItems.values()) {
			builder.append(item.toToken()).append('\n');
		}
		saveInPrefs(builder.toString());
	}
}
