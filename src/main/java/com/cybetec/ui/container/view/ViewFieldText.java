/*
 * Renders a template string in which each field's name is replaced by that field's current value,
 * parsed as HTML. The text is rebuilt from the node's originalText on every onUpdate, so earlier
 * substitutions never build up. The view is read-only: it uploads nothing, reports no validation
 * message and ignores clear requests.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeCartFieldCommon;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldTag;
import com.cybetec.field.type.FieldTagComplex;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.parser.HtmlFixedParser;
import com.cybetec.util.text.TextViewUtils;

public class ViewFieldText extends AppCompatTextView implements IFieldView, ILifeCycle {

    UINodeCartFieldCommon node;
    VisibilityControllerView visibilityController;

    public ViewFieldText(Context context, UINodeCartFieldCommon node) {
	super(context);
	this.node = node;

	if(this.node.visibleFlag > 0) {
	    visibilityController = new VisibilityControllerView(this, node);
	}
	if(this.node.hint != null) {
	    setHint(this.node.hint);
	}

	TextViewUtils.setTextStyle(this, this.node);
	onUpdate();
    }

    private Template getTemplateModel() {
	return NewManager.getInstance().getTemplateModel();
    }

    @Override
    public void onUpdate() {
	// With no original text, onUpdate leaves the view's text unchanged.
	if(node.originalText != null) {
	    String value = null;
	    CharSequence orig = node.originalText;
	    // A final price or total with no product uses the node's own price formatted as money. Tag
	    // fields read the data record of the article currently selected for the node's base id,
	    // complex tags format against the node's product and data, and other fields give their
	    // plain value string.
	    for(FieldBase field : node.fields) {
		if(node.product == null && (field.is(FieldName.FINAL_PRICE) || field.is(FieldName.FINAL_TOTAL))) {
		    value = getTemplateModel().formatMoney(node.price);
		} else if(field instanceof FieldTag) {
		    String baseId = FieldManager.getInstance().getSelectedArticle(getTemplateModel().getArticleBaseId(node.articleId));
		    Data data = getTemplateModel().getDataByBaseId(baseId);
		    value = ((FieldTag) field).getTagValue(data);
		} else if(field instanceof FieldTagComplex) {
		    Data data = getTemplateModel().getData(node.articleId);
		    value = ((FieldTagComplex) field).getFormattedValue(node.product, data);
		} else {
		    value = field.getValueString(node.product);
		}
		CharSequence sequence = value == null ? "" : HtmlFixedParser.fromHtml(value);
		// orig is reassigned on each pass, so later fields are replaced in text that already holds
		// earlier values. A null value replaces the name with empty text.
		orig = TextUtils.replace(orig, new String[] {field.name}, new CharSequence[] {sequence});

	    }
	    TextViewUtils.setAlignedText(this, node, orig, true);
	}
    }

    @Override
    public boolean hasKey(String key) {
	// Matches if any of the node's fields has this name, ignoring case.
	for(FieldBase field : node.fields) {
	    if(field.name.equalsIgnoreCase(key)) {
		return true;
	    }
	}
	return false;
    }

    @Override
    public void clearFieldOnPageOpen() {
    }

    @Override
    public void clearFieldOnUpload() {
    }

    @Override
    public void onDelete() {
	if(visibilityController != null) {
	    visibilityController.destroy();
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
