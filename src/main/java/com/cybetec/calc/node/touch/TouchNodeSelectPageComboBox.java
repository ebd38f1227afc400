/*
 * Holds a touch-area node for a page-selection combo box, which stores an article id plus a level,
 * a filter type and a select-next flag for later handling.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeSelectPageComboBox extends TouchNode {
	public int level;
	public int filterType;
	public boolean selectNext;

	public TouchNodeSelectPageComboBox(Rect r, int screenId, int levelId, String articleId) {
		super(r, screenId, levelId);
		this.articleId = articleId;
	}

	public void setParams(int level, int filterType) {
		this.level = level;
		this.filterType = filterType;
	}

}
