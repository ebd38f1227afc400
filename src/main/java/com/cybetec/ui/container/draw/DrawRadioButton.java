/*
 * Wraps a radio-button node as a drawable field view. Its own drawing, value reset, passing and
 * clearing have empty bodies. What remains is matching the node's field name, handing back that
 * field for upload, and telling the parent container through ContainerUtils.dynamicFocusChanged
 * when it updates.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;

import com.cybetec.calc.node.ui.UINodeRadioButton;
import com.cybetec.field.type.FieldBase;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFieldView;

public class DrawRadioButton extends DrawObjectBase<UINodeRadioButton> implements IFieldView
{


	public DrawRadioButton(UIContainerView parent, UINodeRadioButton node)
	{
		super(parent, node);
	}

	@Override
	public void drawOnCanvas(Canvas canvas)
	{

	}



	public void resetValue(int state)
	{

	}


	@Override
	public void onUpdate()
	{
		ContainerUtils.dynamicFocusChanged(mParent, 14);
	}

	@Override
	public boolean hasKey(String key)
	{
		// The match ignores case, so a key "Choice" matches a field named "choice".
		return node.field.name.equalsIgnoreCase(key);
	}

	@Override
	public void clearFieldOnUpload()
	{
		// Only the node's flags decide whether clear() is reached, on upload here or on page open
		// below.
		if (node.clearOnUpload) clear();
	}

	@Override
	public void clearFieldOnPageOpen()
	{
		if (node.clearOnPageOpen) clear();
	}

	@Override
	public String passField(boolean skipPassFieldEvents, boolean callRealCalc)
	{
		return null;
	}

	private void clear()
	{
	}

	@Override
	public FieldBase getFieldToUpload()
	{
		return node.field;
	}
}
