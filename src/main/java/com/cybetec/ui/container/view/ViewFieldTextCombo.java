/*
 * Shows a combo field as one line of text: the chosen item's name when there is a single value,
 * otherwise a summary of the checked items. The visibility controller, if created, is destroyed in
 * onDelete. Clearing works only when the combo is a FieldBase, and upload and validation are left
 * to other views.
 */
package com.cybetec.ui.container.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeComboBox;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.text.TextViewUtils;

import java.util.Set;

public class ViewFieldTextCombo extends AppCompatTextView implements IFieldView, ILifeCycle {

    UINodeComboBox nodeCombo;
    VisibilityControllerView visibilityController;

    public ViewFieldTextCombo(Context context, UINodeComboBox node) {
	super(context);
	this.nodeCombo = node;

	if(this.nodeCombo.visibleFlag > 0) {
	    visibilityController = new VisibilityControllerView(this, nodeCombo);
	}

	TextViewUtils.setTextStyle(this, this.nodeCombo);
	onUpdate();
    }

    @Override
    public void onUpdate() {
	String text;
	// Without a single value, an empty or missing checked set shows the empty hint. Otherwise the
	// combo's own hint is used when present, then the default hint.
	if(nodeCombo.combo.getValue() != null) {
	    text = nodeCombo.combo.getValue().name;
	} else {
	    Set<FieldComboItem> checkedItems = nodeCombo.combo.getValuesSet();
	    if(checkedItems == null || checkedItems.size() <= 0) {
		text = getContext().getString(R.string.cart_hint_empty);
	    } else if(nodeCombo.combo.getHint() != null) {
		text = nodeCombo.combo.getHint();
	    } else {
		text = getContext().getString(R.string.cart_hint_def);
	    }
	}
	TextViewUtils.setAlignedText(this, nodeCombo, text == null ? "" : text, true);
	invalidate();
    }

    @Override
    public boolean hasKey(String key) {
	// Combos that are not a FieldBase have no name, so they never match a key.
	return (nodeCombo.combo instanceof FieldBase && ((FieldBase) nodeCombo.combo).name.equalsIgnoreCase(key));
    }

    @Override
    public void clearFieldOnPageOpen() {
	if(nodeCombo.clearOnPageOpen) {
	    clear();
	}
    }

    @Override
    public void clearFieldOnUpload() {
	if(nodeCombo.clearOnUpload) {
	    clear();
	}
    }

    @Override
    public void onDelete() {
	if(visibilityController != null) {
	    visibilityController.destroy();
	}
    }

    /**
     * onUpdate runs only after a clear that actually happened, so a non-FieldBase combo keeps its
     * text.
     */
    private void clear() {
	if(nodeCombo.combo instanceof FieldBase) {
	    ((FieldBase) nodeCombo.combo).clear();
	    onUpdate();
	}
    }

	@Override
	public FieldBase getFieldToUpload() {
		return null;
	}

	@Override
	public String passField(boolean isHighlight, boolean force) {
		return null;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}
}
