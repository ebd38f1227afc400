/*
 * Shows the value of a date or expiration picker field in a text view the user cannot type into.
 * onUpdate formats the field's value, and clear resets the field and redraws the view. Validation
 * runs against the shown, formatted text.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.calc.node.ui.UINodePicker;
import com.cybetec.field.FieldPickerType;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.Expiration;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextViewUtils;

import java.util.Date;

public class ViewFieldPicker extends AppCompatTextView implements IFieldView {

	UINodePicker nodePicker;

	public ViewFieldPicker(Context context, UINodePicker node) {
		super(context);
		nodePicker = node;

		TextViewUtils.setTextStyle(this, nodePicker);
		if (nodePicker.hint != null) {
			setHint(nodePicker.hint);
		}

		setBackgroundColor(0);
		setInputType(InputType.TYPE_NULL);
		setPadding(0, 0, 0, 0);

		onUpdate();
	}

	@Override
	public void onUpdate() {
		// Date pickers use the shared device date format; any other picker type is read as an
		// expiration and shown through its toString. An unset value leaves day as null.
		String day = null;
		if (nodePicker.field.pickerType == FieldPickerType.DATE) {
			Date date = nodePicker.field.getDate();
			if (date != null) {
				day = DeviceUtils.sDateFormat.format(date);
			}
		} else {
			Expiration expiration = nodePicker.field.getExpiration();
			if (expiration != null) {
				day = expiration.toString();
			}
		}
		TextViewUtils.setAlignedText(this, nodePicker, day, true);

		invalidate();
	}

	@Override
	public boolean hasKey(String key) {
		return nodePicker.field.name.equalsIgnoreCase(key);
	}

	@Override
	public void clearFieldOnPageOpen() {
		if (nodePicker.clearOnPageOpen) {
			clear();
		}
	}

	@Override
	public void clearFieldOnUpload() {
		if (nodePicker.clearOnUpload) {
			clear();
		}
	}

	@Override
	public FieldBase getFieldToUpload() {
		return nodePicker.field;
	}

	/**
	 * The same check as the edit text, but applied to the formatted text, so the valid mask must
	 * match the display format, not the stored value.
	 */
	@Override
	public String passField(boolean isHighlight, boolean force) {
		if (force && getVisibility() != View.VISIBLE) {
			return null;
		}

		String text = getText() != null ? getText().toString() : "";
		boolean isValid = isHighlight ? StringUtils.checkValidToMask(text, nodePicker.validMask) : !TextUtils.isEmpty(text);
		return !isValid ? (nodePicker.hint != null ? nodePicker.hint : nodePicker.field.displayName) : null;
	}


	/**
	 * Clears the underlying field first so that onUpdate then reads and shows the empty value.
	 */
	private void clear() {
		nodePicker.field.clear();
		onUpdate();
	}
}
