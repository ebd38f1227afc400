/*
 * Sends screen views, events and in-app purchases to Firebase Analytics, AppsFlyer and BlueKai.
 * update must run first: it stores the AppsFlyer key and BlueKai site id, and each later call uses
 * a provider only when its stored value is non-null. Event names and parameters come from template
 * strings, which Template.formatStringWithFields fills using the given data and article ids.
 * Firebase gets no key here and is called on every trackEvent, and on each trackScreen whose
 * screen name is non-empty.
 */
package com.cybetec.services.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;
import com.bluekai.sdk.BlueKai;
import com.cybetec.R;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.analytics.AnalyticsScreenInfo;
import com.cybetec.util.LogSystem;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

  /**
   * Holds the AppsFlyer key passed to update. A non-null value is what enables AppsFlyer reporting
   * in the tracking methods.
   */
  private String appsFlyerId;
  /**
   * A non-null value enables BlueKai category reporting in trackEvent.
   */
  private String blueKaiId;


  /**
   * Passing null for a key leaves that provider uninitialised and turns off its tracking in later
   * calls, because the field is overwritten on each call.
   */
  public void update(Activity activity, String appId, String appsFlyerKey, String blueKaiSiteId) {
    appsFlyerId = appsFlyerKey;
    if (appsFlyerKey != null) {
      LogSystem.d("AppsFlyer: init");
      AppsFlyerLib.getInstance().startTracking(activity.getApplication(), appsFlyerKey);
      AppsFlyerLib.getInstance().trackAppLaunch(activity, appsFlyerKey);
    }
    blueKaiId = blueKaiSiteId;
    if (blueKaiSiteId != null) {
      BlueKai.getInstance().setSiteId(blueKaiSiteId);
      BlueKai.getInstance().put("displayName", activity.getString(R.string.app_name));
    }
  }

  public void trackScreen(Activity activity, Template template, AnalyticsScreenInfo screenInfo, String dataId, String articleId) {
    String eventName;
    // Firebase gets a screen only when a screen template is set.
    if (!TextUtils.isEmpty(screenInfo.screen)) {
      String screenName = template.formatStringWithFields(screenInfo.screen, dataId, articleId, false);
      LogSystem.d(LogSystem.Tag.ANALYTICS, "track GA screen: " + screenName);
      FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, null);
    }
    // An AppsFlyer event is sent when either a name or params are configured. Each param value is
    // formatted with the same ids as the name.
    if (appsFlyerId != null && (screenInfo.afName != null || screenInfo.afParams != null)) {
      eventName = template.formatStringWithFields(screenInfo.afName, dataId, articleId, false);
      HashMap<String, Object> params = new HashMap<>();
      if (screenInfo.afParams != null) {
        for (Map.Entry<String, String> entry : screenInfo.afParams.entrySet()) {
          params.put(entry.getKey(), template.formatStringWithFields(entry.getValue(), dataId, articleId, false));
        }
      }
      LogSystem.d(LogSystem.Tag.ANALYTICS, "track AF screen: " + eventName + ", params = " + params);
      AppsFlyerLib.getInstance().trackEvent(activity, eventName, params);
    }
  }

  /**
   * The formatted category becomes the Firebase event name. action, label and value go into the
   * bundle only when non-null, so absent ones are left out and not sent as empty strings.
   */
  public void trackEvent(Context context, Template template, AnalyticsEventInfo eventInfo, String dataId, String articleId) {
    String category = template.formatStringWithFields(eventInfo.category, dataId, articleId, false);
    String action = template.formatStringWithFields(eventInfo.action, dataId, articleId, false);
    String label = template.formatStringWithFields(eventInfo.label, dataId, articleId, false);
    String gaValue = eventInfo.gaValue;
    Bundle bundle = new Bundle();
    if (action != null) {
      bundle.putString("action", action);
    }
    if (label != null) {
      bundle.putString("label", label);
    }
    if (gaValue != null) {
      bundle.putString("value", gaValue);
    }

    LogSystem.d(LogSystem.Tag.ANALYTICS, "track GA event: category = " + category + " action = " + action + " label = " + label);
    // Firebase logging always happens, unlike BlueKai and AppsFlyer below, which depend on their
    // ids from update.
    FirebaseAnalytics.getInstance(context).logEvent(category, bundle);
    if (blueKaiId != null) {
      LogSystem.d(LogSystem.Tag.ANALYTICS, "track BK category: " + category);
      BlueKai.getInstance().put("category", category);
    }
    if (appsFlyerId != null && (eventInfo.afName != null || eventInfo.afParams != null)) {
      String eventName = template.formatStringWithFields(eventInfo.afName, dataId, articleId, false);
      HashMap<String, Object> params = new HashMap<>();
      if (eventInfo.afParams != null) {
        for (Map.Entry<String, String> entry : eventInfo.afParams.entrySet()) {
          params.put(entry.getKey(), template.formatStringWithFields(entry.getValue(), dataId, articleId, false));
        }
      }
      LogSystem.d(LogSystem.Tag.ANALYTICS, "track AF event: " + eventName + ", params = " + params);
      AppsFlyerLib.getInstance().trackEvent(context, eventName, params);
    }
  }

  /**
   * Reported only to AppsFlyer. Price, currency and title are added only when skuDetails is given,
   * while sku, order id and a quantity fixed at 1 are always sent.
   */
  public void trackPurchase(Context context, Purchase purchase, SkuDetails skuDetails) {
    if (appsFlyerId != null) {
      HashMap<String, Object> hashMap = new HashMap<>();
      if (skuDetails != null) {
        hashMap.put("af_revenue", skuDetails.getPrice());
        hashMap.put("af_price", skuDetails.getPrice());
        hashMap.put("af_currency", skuDetails.getPriceCurrencyCode());
        hashMap.put("af_content_type", skuDetails.getTitle());
      }
      hashMap.put("af_content_id", purchase.getSku());
      hashMap.put("af_quantity", 1);
      hashMap.put("af_order_id", purchase.getOrderId());
      AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", hashMap);
    }
  }

  public void destroy() {
  }
}
