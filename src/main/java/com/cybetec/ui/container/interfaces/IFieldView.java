/*
 * Contract for views bound to one data field, so a container can find, refresh, clear and upload
 * them.
 */
package com.cybetec.ui.container.interfaces;

import com.cybetec.field.type.FieldBase;

public interface IFieldView
{
	void onUpdate();

	boolean hasKey(String fieldName);

	void clearFieldOnUpload();

	void clearFieldOnPageOpen();

	String passField(boolean skipPassFieldEvents, boolean callRealCalc);

	FieldBase getFieldToUpload();
}
