/*
 * Shows video in a SurfaceView measured to keep the player's aspect ratio, with a loading overlay
 * that starts hidden. The surface's create and destroy callbacks bind and unbind this view with
 * MediaManager, which then takes the holder from getHolder and toggles the overlay. The article id
 * is ignored, so every article gets the same surface and container.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeVideoOutput;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.VideoHolderCallback;

/**
 * Video output view container
 *
 */
public class ViewVideoOutput extends RelativeLayout implements SurfaceHolder.Callback,
		VideoHolderCallback {

    /** Surface holder for video playing */
    private SurfaceHolder mHolder;
    /** Loading progress view, shown when video is buffering */
    private View mLoadingIcon;
    private boolean mInFocus;

    /** Pointer to video output node description */
    private UINodeVideoOutput node;

    public ViewVideoOutput(Context context, UINodeVideoOutput node) {
        super(context);

        this.node = node;

        SurfaceView surfaceView = new SurfaceView(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int videoWidth = MediaManager.getInstance().getPlayerWidth();
				int videoHeight = MediaManager.getInstance().getPlayerHeight();
				// Starts from the size the parent allows, then shrinks one side; 1920x1080 video
				// in 1000x1000 gives 1920*1000 > 1000*1080, so the height becomes 1000*1080/1920 =
				// 562.
				int width = getDefaultSize(videoWidth, widthMeasureSpec);
				int height = getDefaultSize(videoHeight, heightMeasureSpec);
				// keep the aspect ratio of the video
				if (videoWidth > 0 && videoHeight > 0) {
					if (videoWidth * height > width * videoHeight) {
						height = width * videoHeight / videoWidth;
					} else if (videoWidth * height < width * videoHeight) {
						width = height * videoWidth / videoHeight;
					}
				}
				setMeasuredDimension(width, height);
			}
        };
        RelativeLayout.LayoutParams layoutSurfaceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(layoutSurfaceParams);
        surfaceView.getHolder().addCallback(this);
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        surfaceView.setZOrderOnTop(false);
        // Index 0 keeps the surface behind the loading overlay added below.
        addView(surfaceView, 0, layoutSurfaceParams);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against this layout for its params but not attached, so it can be added and
        // hidden explicitly.
        mLoadingIcon = inflater.inflate(R.layout.waiting_dialog, this, false);
        mLoadingIcon.findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
        addView(mLoadingIcon, layoutSurfaceParams);
        mLoadingIcon.setVisibility(View.GONE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	mHolder = holder;
    	// Binding waits for surface creation so MediaManager only ever gets a holder that has a
    	// surface.
    	MediaManager.getInstance().bindVideoHolder(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	MediaManager.getInstance().unbindVideoHolder(this);
        // Cleared after unbinding, so getHolder returns null while no surface exists.
        mHolder = null;
    }

    @Override
    public SurfaceHolder getHolder(String articleId) {
        return mHolder;
    }

    @Override
    public void showLoadingIcon(String articleId, boolean show) {
        mLoadingIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public ViewGroup getAddContainer(String articleId) {
        return this;
    }

}
