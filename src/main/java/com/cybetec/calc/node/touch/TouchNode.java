package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * A place on a page that the user can touch, and the article it stands for.
 */
public class TouchNode {
	public final Rect rect;
	public final int screenId;
	public final int levelId;
	public String articleId;

	public TouchNode(Rect r, int screenId, int levelId) {
		this.rect = r;
		this.screenId = screenId;
		this.levelId = levelId;
	}
}
