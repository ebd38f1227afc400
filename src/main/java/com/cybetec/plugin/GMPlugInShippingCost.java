/*
 * Validates the checkout form and cart, works out a delivery fee when RADIO_1 is selected, and
 * asks the payment manager to price the order with that fee. It writes discount, tip percent, tip,
 * delivery fee and total into common fields. Only then does it check the minimum order and the
 * default credit card before opening the target page. It also clears the delivery date and time
 * selections when the app opens, and when a city or delivery-date combo is tapped, so later
 * choices never depend on a stale earlier one.
 */
package com.cybetec.plugin;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.payment.OrderSummary;
import com.cybetec.services.data.payment.PaymentManager;

import java.util.ArrayList;
import java.util.List;

public class GMPlugInShippingCost extends GMPlugIn
{

  @Override
  public void action(String tag, String param, int pageId) {
    // A failed field check ends the action before any payment work is done.
    if (!getUI().checkFields(0, 2)) {
      return;
    }
    PaymentManager paymentManager = (PaymentManager) getExternalManager(ExternalManagers.PAYMENT);
    List<String> combos = new ArrayList<>();
    // The manager fills the list with combos that still need a value. A non-empty list is shown to
    // the user and stops the action.
    paymentManager.checkComboBoxes(combos);
    if (combos.size() > 0) {
      getUI().openCartFillMessageBox(combos);
      return;
    }
    // Stays zero when RADIO_1 is not selected, so calcOrder then prices the order with no
    // delivery.
    float deliveryFee = 0.0f;
    if (((FieldRadioButton) FieldManager.getInstance().getField(FieldName.RADIO_1)).isSelected()) {
      float distance = paymentManager.getDeliveryDistance();
      // A negative distance and, further down, a negative fee both show the invalid-address
      // message.
      if (distance < 0.0f) {
        getUI().openMessageBox(AppMessage.INVALID_DELIVERY_ADDRESS, null);
        return;
      }
      if (!paymentManager.checkDeliveryDistance(distance)) {
        getUI().openMessageBox(AppMessage.DELIVERY_DISTANCE_LIMIT, null);
        return;
      }
      float delivery = paymentManager.getDeliveryFee(distance);
      if (delivery < 0.0f) {
        getUI().openMessageBox(AppMessage.INVALID_DELIVERY_ADDRESS, null);
        return;
      }
      deliveryFee = delivery;
    }

    // The fields are written before the minimum-order and card checks, so the user sees the totals
    // even when checkout is blocked.
    OrderSummary order = paymentManager.calcOrder(deliveryFee);
    FieldManager.getInstance().getCommonField(FieldName.NUMBER_2).setValue(mTemplate.formatMoney(order.discount));

    FieldManager.getInstance().getCommonField(FieldName.NUMBER_4).setValue(String.valueOf(order.tipPercent));

    FieldManager.getInstance().getCommonField(FieldName.NUMBER_5).setValue(mTemplate.formatMoney(order.tip));

    FieldManager.getInstance().getCommonField(FieldName.NUMBER_7).setValue(mTemplate.formatMoney(deliveryFee));

    FieldManager.getInstance().getCommonField(FieldName.NUMBER_10).setValue(mTemplate.formatMoney(order.total));

    // Example: subTotal 8.5 and minTotal 10 show CART_MIN_ORDER and keep the current page, with
    // the fields already updated.
    if (order.subTotal < order.minTotal) {
      getUI().openMessageBox(AppMessage.CART_MIN_ORDER, null);
      return;
    }
    if (!paymentManager.hasDefaultCreditCard()) {
      getUI().openMessageBox(AppMessage.NO_CREDIT_CARD, null);
      return;
    }
    getUI().openPage(pageId, null);
  }

  public GetArticlesResult getArticles(Article article)
  {
    return null;
  }

  public boolean isDataPlugin()
  {
    return false;
  }

  public void onApplicationOpen(boolean isAfterInstallation, String url) {
    FieldManager.getInstance().selectArticle("!DeliveryDates", null);
    FieldManager.getInstance().selectArticle("!DeliveryTime", null);
  }

  /**
   * The instanceof test comes first so articleId is read only on a page combo. parent is assigned
   * inside the condition. A city choice resets both date and time, while a date choice resets only
   * the time.
   */
  public void onClick(TouchNode touchNode) {
    Data parent;
    if ((touchNode instanceof TouchNodeSelectPageComboBox) && touchNode.articleId != null && (parent = mTemplate.getParentData(touchNode.articleId)) != null) {
      if ("!Cities".equals(parent.baseId)) {
        FieldManager.getInstance().selectArticle("!DeliveryDates", null);
        FieldManager.getInstance().selectArticle("!DeliveryTime", null);
      } else if ("!DeliveryDates".equals(parent.baseId)) {
        FieldManager.getInstance().selectArticle("!DeliveryTime", null);
      }
    }
  }

}
