/*
 * Loads a batch of banner ads for a fetch request by creating one AdView per ad and parking it
 * invisibly in the template UI container until it loads or fails. A countdown of outstanding ads
 * decides when the batch is done. The listener then hears whether any ad loaded. Loaded views are
 * stored as banners and each ad key is marked good or bad with the manager. Only one loader is
 * active at a time: a new FETCH_ADS request cancels the previous loader, which reports a cancel
 * result, and the canceled flag stops its late completions from reporting again.
 */
package com.cybetec.services.data;

import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.NewManager;
import com.cybetec.model.LoadAd;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.CompleteListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class AdsManager extends BaseDataManager {
	public static int FETCH_ADS;
	private AdsLoader mLoader;

	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		if (request.methodId == FETCH_ADS) {
			cancel();
			mLoader = new AdsLoader();
			// args[0] must hold the list of ads for this request.
			List<LoadAd> ads = (List<LoadAd>) request.args[0];
			mLoader.start(ads, listener);
		}
	}

	@Override
	protected List<Data> onTemplateModelUpdated() {
		return null;
	}

	@Override
	public void clearCache() {
	}

	/**
	 * mLoader is cleared before cancel runs, so the canceled loader's callbacks cannot clear a
	 * newer loader.
	 */
	public void cancel() {
		if (mLoader != null) {
			AdsLoader adsLoader = mLoader;
			mLoader = null;
			adsLoader.cancel();
		}
	}

	private class AdsLoader {
		private int mCounter;
		private FetchListener mListener;
		private boolean mIsCanceled;
		private boolean mWasAdsLoaded;

		public void start(List<LoadAd> ads, FetchListener fetchListener) {
			mListener = fetchListener;
			// Each ad decrements the counter exactly once, even after a second-size retry, because
			// the retry reuses the same listener. An empty list gets no callbacks, so the explicit
			// onFinished below is needed.
			mCounter = ads.size();
			for (final LoadAd ad : ads) {
				loadAd(ad, true, new CompleteListener() {
					@Override
					public void complete() {
						mCounter--;
						if (mCounter == 0) {
							onFinished();
						}
					}
				});
			}
			if (ads.isEmpty()) {
				onFinished();
			}
		}

		private void loadAd(final LoadAd ad, final boolean firstSize, final CompleteListener listener) {
			final NewManager gaiaManager = NewManager.getInstance();
			final FrameLayout container = gaiaManager.getTemplateUIContainer();
			// With no container the ad still counts as complete, so the batch can finish.
			if (container == null) {
				listener.complete();
				return;
			}
			final String adKey = ad.getKey();
			// Example: key "top" gives "toptrue" for the first size and "topfalse" for the second,
			// so banners of each size are stored apart.
			final String bannerKey = adKey + firstSize;
			final AdView adView = new AdView(container.getContext());
			adView.setAdUnitId(ad.adId);
			adView.setAdSize(firstSize ? ad.firstAdSize : ad.secondAdSize);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					container.removeView(adView);
					if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
						// no fill for the first size: retry with the second one
						if (firstSize && ad.secondAdSize != null) {
							loadAd(ad, false, listener);
							return;
						}
						gaiaManager.addBadAd(adKey);
					}
					listener.complete();
				}

				@Override
				public void onAdLoaded() {
					container.removeView(adView);
					gaiaManager.addGoodAd(adKey);
					adView.setVisibility(View.VISIBLE);
					gaiaManager.putBanner(bannerKey, adView);
					mWasAdsLoaded = true;
					listener.complete();
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// The view stays invisible in the container until a listener callback removes it. On
			// success it is made visible and stored as a banner.
			adView.setVisibility(View.INVISIBLE);
			container.addView(adView);
		}

		private void onFinished() {
			// A canceled loader has already reported a cancel result, so it reports nothing more.
			if (mIsCanceled) {
				return;
			}
			mLoader = null;
			if (mListener != null) {
				mListener.onFetchFinished(FetchResult.createUpdate(mWasAdsLoaded));
			}
		}

		public void cancel() {
			mIsCanceled = true;
			mLoader = null;
			if (mListener != null) {
				mListener.onFetchFinished(FetchResult.createCancel());
			}
		}

	}

}
