/*
 * Binds an editable text view to a cart node's field and keeps the field value and the shown text
 * in sync in both directions. The constructor sets input type, IME action and focus chain from the
 * node, then calls onUpdate to show the field's current value. User typing passes through the
 * watcher to onTextChanged, which parses the text and writes it to the field. The ignoreUpdate
 * flag stops the container-wide refresh that follows from rewriting the text being edited. Search
 * fields also share cursor position and keyboard state with other views through static fields of
 * UIContainerView.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.cybetec.BuildFlavor;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldUtils;
import com.cybetec.field.type.FieldArticle;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldProduct;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.device.KeyboardUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextViewUtils;

public class ViewFieldEditText extends AppCompatEditText
	implements IFieldView, ILifeCycle, TextView.OnEditorActionListener {

    /**
     * Attached only by onUpdate, after it has set the text, so only edits made while it is
     * attached reach the field.
     */
    private final TextWatcher mWatcher = new TextWatcher() {
	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	    ViewFieldEditText.this.onTextChanged(text);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	    // Runs after every edit, so the panel's clear button tracks whether the text is empty.
	    panelView.updateXButton();
	}
    };

    UINodeCartFieldEdited nodeCart;
    private UIContainerView mParent;
    ViewEditTextPanel panelView;
    VisibilityControllerView visibilityController;

    public ViewFieldEditText(Context context, UIContainerView parent, ViewEditTextPanel edt, UINodeCartFieldEdited nodeCart, boolean search) {
	super(context);
	mParent = parent;
	this.nodeCart = nodeCart;
	panelView = edt;
	isSearch = search;

	// The controller exists only for a positive visibleFlag; otherwise it stays null, and onDelete
	// checks for that.
	if(this.nodeCart.visibleFlag > 0) {
	    visibilityController = new VisibilityControllerView(this, nodeCart);
	}


	setBackgroundColor(0);
	if(this.nodeCart.hint != null) {
	    setHint(this.nodeCart.hint);
	}
	setPadding(0, 0, 0, 0);

	TextViewUtils.setTextStyle(this, this.nodeCart);

	// Single-line unless the node's input type carries the multi-line flag.
	if((nodeCart.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
	    setMaxLines(1);
	    setSingleLine();
	}

	// With the keyboard suppressed, the view takes TYPE_NULL and cannot gain focus. Password
	// masking therefore comes only from the transformation method, not from the input type.
	if(TextViewUtils.isNullKeyboard(nodeCart.inputType)) {
	    if((nodeCart.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
		setTransformationMethod(new PasswordTransformationMethod());
	    }

	    setInputType(InputType.TYPE_NULL);
	    setFocusable(false);
	    setFocusableInTouchMode(false);
	} else {
	    if((nodeCart.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
		// This writes back into the node, so later reads of nodeCart.inputType, including the
		// number check below, see plain text with no suggestions instead of the password
		// variation.
		nodeCart.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		setTransformationMethod(new PasswordTransformationMethod());
	    }

	    setInputType(nodeCart.inputType);
	}

	if(BuildFlavor.AIR_DOCTOR.isCurrent() && this.nodeCart.field.is(FieldName.CARD_NUMBER)) {
	    setImeOptions(EditorInfo.IME_ACTION_NEXT);
	}

	if(isSearch) {
	    setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}

	// This tests for any overlap with the number bit, not for an exact class. TYPE_CLASS_PHONE (3
	// & 2 = 2) also passes, while TYPE_CLASS_DATETIME (4 & 2 = 0) does not.
	if((nodeCart.inputType & InputType.TYPE_CLASS_NUMBER) > 0) {
	    setMaxLines(1);
	}

	setOnEditorActionListener(this);
	// View IDs are tabOrder + 1000, so tabOrder 3 gives ID 1003, and the next field's order is
	// offset the same way. If addViewId returns false, no ID or focus chain is set. If there is no
	// next field, the Done action overrides any Next or Search action set above.
	if(this.nodeCart.tabOrder > 0) {
	    int cartViewId = this.nodeCart.tabOrder + 1000;
	    if(mParent.getPageView().addViewId(cartViewId)) {
		setId(cartViewId);

		int nextId = mParent.getPageView().getNextViewId(this.nodeCart.tabOrder);
		if(nextId > 0) {
		    nextId += 1000;
		    setNextFocusDownId(nextId);
		} else {
		    setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
	    }
	}

	// Loads the current field value and attaches the watcher for the first time.
	onUpdate();
    }

    boolean isSearch;

    /**
     * Finds the search touch node in the container and dispatches it; does nothing when the
     * container has none.
     */
    private void doSearch() {
	TouchNode searchTouchNode = ContainerUtils.findSearchTouchNode(mParent.getMagContainer());
	if(searchTouchNode != null) {
	    mParent.handleTouchNode(searchTouchNode);
	}
    }

    private void clearSearch() {
	mParent.getMagContainer().clearSearch();
    }

    /**
     * In one build flavor, the action on the CVV field opens the expiration picker and consumes
     * the event, and the last-name field opens the birthday picker but continues on. Returning
     * false in the other cases lets the default editor handling, such as moving focus for Next,
     * still run.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

	if(BuildFlavor.AIR_DOCTOR.isCurrent()) {
	    if(nodeCart.field.is(FieldName.CARD_CVV)) {
		FieldPicker field = (FieldPicker) FieldManager.getInstance().getField(FieldName.EXPIRATION);
		mParent.getMagContainer().showExpirationPickerDialog(field);
		KeyboardUtils.closeKeyboard(getContext(), this);
		return true;
	    } else if(nodeCart.field.is(FieldName.SHIPPING_LAST_NAME)) {
		FieldPicker field = (FieldPicker) FieldManager.getInstance().getField(FieldName.BIRTHDAY);
		mParent.getMagContainer().showDatePickerDialog(field);
	    }
	} else if(BuildFlavor.HONEY_LULU.isCurrent()) {
	    nodeCart.field.is(FieldName.EDIT_6);
	}

	if(actionId == EditorInfo.IME_ACTION_SEARCH) {
	    doSearch();
	    clearFocus();
	    KeyboardUtils.closeKeyboard(getContext(), this);
	} else if(actionId == EditorInfo.IME_ACTION_DONE) {
	    KeyboardUtils.closeKeyboard(getContext(), this);
	}

	return false;
    }

    /**
     * Set while setValueToField runs, so onUpdate calls triggered by updateAllFields leave the
     * text being typed untouched.
     */
    private boolean ignoreUpdate;

    @Override
    public void onUpdate() {
	if(ignoreUpdate) {
	    return;
	}
	String value = getValueFromField();
	String valueStr = value == null ? "" : value;
	// The watcher is detached while the text is set, so this programmatic change is not parsed and
	// written back to the field.
	removeTextChangedListener(mWatcher);
	TextViewUtils.setAlignedText(this, nodeCart, valueStr, false);
	setEllipsize(TextUtils.TruncateAt.END);
	// A saved search cursor is restored only when it lies within the new text; otherwise the
	// cursor goes to the end.
	if(isSearch && UIContainerView.sSearchFieldSelection >= 0 && UIContainerView.sSearchFieldSelection <= getText().length()) {
	    setSelection(UIContainerView.sSearchFieldSelection);
	} else { //default behaviour - move cursor to the end, in case value was changed programmatically
	    setSelection(getText().length());
	}
	panelView.updateXButton();
	addTextChangedListener(mWatcher);
    }

    /**
     * Strips direction characters, parses the text by the field's data type and stores the result.
     * In search mode, empty text clears the search. In one flavor, a search starts at three
     * characters: "ab" does nothing, "abc" searches.
     */
    protected void onTextChanged(CharSequence text) {
	CharSequence newText = StringUtils.clearDirChar(text);
	setValueToField(getValueFromInput(newText.toString()));

	TextViewUtils.checkTextAlignment(this, nodeCart, newText);

	if(isSearch) {
	    UIContainerView.sSearchFieldSelection = getSelectionStart();
	    if(TextUtils.isEmpty(newText)) {
		UIContainerView.sShowKeyboardForSearchField = true;
		clearSearch();
	    } else if(BuildFlavor.AIR_DOCTOR.isCurrent()) {
		if(newText.length() >= 3) {
		    UIContainerView.sShowKeyboardForSearchField = true;
		    doSearch();
		}
	    }
	}
    }

    private Object getValueFromInput(String value) {
	return FieldUtils.parseValue(value, nodeCart.field.type);
    }

    /**
     * Article fields are read by the node's article id; all other fields are read per product.
     */
    private String getValueFromField() {
	String strValue;
	if(nodeCart.field instanceof FieldArticle) {
	    strValue = ((FieldArticle) nodeCart.field).getArticleValueString(nodeCart.article, nodeCart.article.id);
	} else {
	    strValue = nodeCart.field.getValueString(nodeCart.product);
	}
	return strValue;
    }

    /**
     * Article fields of non-string type and product fields trigger a refresh of all fields,
     * because other views may show derived values. String article fields do not.
     */
    private void setValueToField(Object value) {
	ignoreUpdate = true;
	if(nodeCart.field instanceof FieldArticle) {
	    FieldArticle field = (FieldArticle) nodeCart.field;
	    field.setArticleValue(nodeCart.article.id, value);
	    if(field.type != FieldDataType.STRING) {
		mParent.getMagContainer().updateAllFields();
	    }
	} else {
	    nodeCart.field.setValue(value, nodeCart.product);
	    if(nodeCart.field instanceof FieldProduct) {
		mParent.getMagContainer().updateAllFields();
	    }

	}
	ignoreUpdate = false;
    }

    @Override
    public boolean hasKey(String key) {
	return nodeCart.field.name.equalsIgnoreCase(key);
    }

    @Override
    public void clearFieldOnPageOpen() {
	if(nodeCart.clearOnPageOpen) {
	    clear();
	}
    }

    @Override
    public void clearFieldOnUpload() {
	if(nodeCart.clearOnUpload) {
	    clear();
	}
    }

    @Override
    public void onDelete() {
	if(visibilityController != null) {
	    visibilityController.destroy();
	}
    }

    private void clear() {
	nodeCart.field.clear();
	onUpdate();
    }

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public FieldBase getFieldToUpload() {
		return nodeCart.field;
	}

	/**
	 * Returns null when the text passes, or when force is set and the view is hidden. Otherwise
	 * returns the hint, or the display name if there is no hint, as the message. Highlight mode
	 * checks the text against the mask; otherwise it only requires non-empty text.
	 */
	@Override
	public String passField(boolean isHighlight, boolean force) {
		if (force && getVisibility() != View.VISIBLE) {
			return null;
		}

		String text = getText() != null ? getText().toString() : "";
		boolean isValid = isHighlight ? StringUtils.checkValidToMask(text, nodeCart.validMask) : !TextUtils.isEmpty(text);
		return !isValid ? (nodeCart.hint != null ? nodeCart.hint : nodeCart.field.displayName) : null;
    }

    /**
     * Passes the field name so user fields in the page container can refresh after editing ends.
     */
    void onFocusLose() {
	ContainerUtils.updateUserFields(mParent.getPageContainer(), nodeCart.field.name);
    }
}
