/*
 * Describes one ad slot, identified by page, article and ad id. It also carries the two ad sizes
 * to request, which callers pick from the preset sizes.
 */
package com.cybetec.model;

import com.google.android.gms.ads.AdSize;

public class LoadAd {
	public static final AdSize BANNER_SMALL = AdSize.BANNER;
	/**
	 * Custom sizes take width and height in density-independent pixels, following the AdSize
	 * constructor.
	 */
	public static final AdSize BANNER_LARGE = new AdSize(360, 50);
	public static final AdSize LIVEBOX_SMALL = new AdSize(310, 175);
	public static final AdSize LIVEBOX_LARGE = new AdSize(350, 197);
	public static final AdSize CUBE = AdSize.MEDIUM_RECTANGLE;
	public static final AdSize CUSTOM = new AdSize(320, 240);
	public static final AdSize STRIP_100 = new AdSize(320, 100);
	public static final AdSize STRIP_200 = new AdSize(320, 200);
	public static final AdSize VOD = new AdSize(320, 480);

	public String adId;
	private int pageId;
	private String articleId;

	public AdSize firstAdSize;
	public AdSize secondAdSize;
	
	public LoadAd(String ad, int page, String artId) {
		adId = ad;
		pageId = page;
		articleId = artId;
	}

	/**
	 * For page 3, article "a1" and ad "x", the key is "3_a1_x". Equality and hashing both use this
	 * key, so two slots with the same three values match in sets and maps.
	 */
	public String getKey() {
		return pageId + "_" + articleId + "_" + adId;
	}

	@Override
	public boolean equals(Object o) {
		return getKey().equals(((LoadAd) o).getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public String toString() {
		return getKey();
	}
}
