/*
 * Shows elapsed and total play time for the node's article as minutes:seconds. It registers with
 * the media manager when built and receives progress callbacks until onDelete unregisters it. Only
 * progress callbacks update the text; the other listener events are ignored.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.calc.node.ui.UINodeNowPlayingIndicator;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.PlayListener;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.text.TextViewUtils;

public class ViewMediaNowPlaying extends AppCompatTextView implements ILifeCycle, PlayListener {

    UINodeNowPlayingIndicator node;

    public ViewMediaNowPlaying(Context context, UINodeNowPlayingIndicator node) {
	super(context);
	this.node = node;

	TextViewUtils.setTextStyle(this, node);
	MediaManager.getInstance().addPlayListener(this);
    }

    @Override
    public void onDelete() {
	MediaManager.getInstance().removePlayListener(this);
    }

    int duration;
    int current;

    private void updateTiming() {
	String s = formatTime(current) + "/" + formatTime(duration);
	TextViewUtils.setAlignedText(this, node, s, false);
	invalidate();
    }

    /**
     * Takes whole seconds: 125 gives "2:05" and 600 gives "10:00". Only seconds get a leading
     * zero.
     */
    private String formatTime(int time) {
	int minutes = time / 60;
	int seconds = time % 60;
	StringBuilder sb = new StringBuilder();
	sb.append(minutes);
	sb.append(":");

	if(seconds < 10) {
	    sb.append("0");
	}

	sb.append(seconds);
	return sb.toString();
    }

    /**
     * Duration arrives in milliseconds and progress as a fraction. With progress 0.5 and a
     * duration of 125000, this gives 125 s and 62 s (truncated), shown as "1:02/2:05". Callbacks
     * for other articles are ignored.
     */
    @Override
    public void onProgressChanged(String id, float progress, int duration) {
	if(TextUtils.equals(id, node.articleId)) {
	    this.duration = duration / 1000;
	    current = (int) (progress * this.duration);
	    updateTiming();
	}
    }

    @Override
    public void onSecondaryProgressChanged(String id, float progress) {
    }

    @Override
    public void unlockSlider(String id) {
    }

    @Override
    public void lockSlider(String id) {
    }

    @Override
    public void onAdProgressChanged(String id, float progress) {
    }

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}
}
