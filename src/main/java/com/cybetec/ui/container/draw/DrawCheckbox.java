/*
 * Connects a checkbox node's field to the container. It draws nothing of its own, matches lookup
 * keys against the field name ignoring case, and hands the field out for upload. It unchecks the
 * field when the node's clear-on-upload or clear-on-page-open flag is set, or when its group
 * matches.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;

import com.cybetec.calc.node.ui.UINodeCheckbox;
import com.cybetec.field.type.FieldBase;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFieldView;

public class DrawCheckbox extends DrawObjectBase<UINodeCheckbox> implements IFieldView {
    public DrawCheckbox(UIContainerView parent, UINodeCheckbox node) {
        super(parent, node);
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {

    }

    @Override
    public void onUpdate() {
        ContainerUtils.dynamicFocusChanged(mParent, 9);
    }

    @Override
    public String passField(boolean isFirst, boolean isLast) {
        return null;
    }

    @Override
    public boolean hasKey(String key) {
        return node.field.name.equalsIgnoreCase(key);
    }

    @Override
    public void clearFieldOnUpload() {
        if(node.clearOnUpload) clear();
    }

    @Override
    public void clearFieldOnPageOpen() {
        if(node.clearOnPageOpen) clear();
    }

    @Override
    public FieldBase getFieldToUpload() {
        return node.field;
    }

    public void resetValue(int articleGroup) {
        // Only a node whose group equals articleGroup is unchecked, and unlike clear() no onUpdate
        // follows, so the parent gets no focus-change signal here.
        if(node.group==articleGroup)
            node.field.setChecked(false);
    }

    private void clear() {
        node.field.setChecked(false);
        // Tells the parent container, through ContainerUtils, that the dynamic focus changed, so
        // the new unchecked state can be picked up.
        onUpdate();
    }
}
