/*
 * Hosts one seekbar variant, chosen by the slider node's type, inside a FrameLayout, and builds it
 * only after every requested picture (thumb, progress) has loaded. loadContent calls initSeekBar
 * at once and again from each ImageLoader callback; initSeekBar returns early while a requested
 * picture is still missing and creates the bar at most once. A progress image is split in half:
 * the left half becomes the filled track, and the right half is mirrored into a full-width
 * background, both wrapped as nine-patches. Each variant ties the bar to its own source: epub
 * page, media playback, plugin index, text zoom, screen brightness or music volume.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cybetec.Constants;
import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeSlider;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.PlayListener;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.ui.view.ProgressView;
import com.cybetec.util.LogSystem;
import com.cybetec.util.image.NinePatchBitmapFactory;
import com.cybetec.util.thread.BackgroundThread;

/**
 * Slider that implements seekbar view
 *
 */
public class ViewSlider extends FrameLayout implements ILifeCycle, ILoadContent {

	/** Cached pointer to parent container object */
	private UIContainerView mParent;
	
	/** Cached pointer to slider node object */
	private UINodeSlider nodeSlider;
	
	/** Internal seekbar view */
	private AbstractSeekBar seekBar;
	/** Bitmap of background */
	private Bitmap bgBitmap;
	/** Bitmap of progress */
	private Bitmap progressBitmap;
	
	/** Drawable for thumb image */
	private BitmapDrawable thumbDrawable;
	/** Drawable for progress image */
	private BitmapDrawable progressDrawable;
	
	/** Image loader for thumb image */
	private ImageLoader thumbImageLoader;
	/** Image loader for progress image */
	private ImageLoader progressImageLoader;

	public ViewSlider(Context context, UIContainerView parent, UINodeSlider node) {
		super(context);
		mParent = parent;
		nodeSlider = node;
	}

	/**
	 * Loading of the slider content 
	 * 
	 * @param monitor	provider for creation monitoring
	 * @param thread	thread where loading has been started
	 */
	@Override
	public void loadContent(CreationMonitor monitor,
			BackgroundThread thread) {
		// Builds the bar right away when the node has no pictures; otherwise this returns early
		// and the loader callbacks below retry.
		initSeekBar();
		if (nodeSlider.thumbPicture != null) {
			thumbImageLoader = new ImageLoader(nodeSlider.thumbPicture, 0, 0);
			thumbImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
				@Override
				public void onUpdate(BitmapDrawable drawable) {
					thumbDrawable = drawable;
					initSeekBar();
				}
			});
			thumbImageLoader.setMonitor(monitor, thread);
			thumbImageLoader.run();
		}
		if (nodeSlider.progressPicture != null) {
			progressImageLoader = new ImageLoader(nodeSlider.progressPicture, 0, 0);
			progressImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
				@Override
				public void onUpdate(BitmapDrawable drawable) {
					progressDrawable = drawable;
					initSeekBar();
				}
			});
			progressImageLoader.setMonitor(monitor, thread);
			progressImageLoader.run();
		}
	}

	/**
	 * Deleting of slider content
	 */
	@Override
	public void deleteContent() {
		if (seekBar != null) {
			// destroy runs before removal so a variant can release what it registered: the media
			// play listener, or the volume content observer.
			seekBar.destroy();
			removeView(seekBar);
			seekBar = null;
		}
		if (bgBitmap != null) {
			// These bitmaps are created in initSeekBar from the progress image and are owned by
			// this view.
			bgBitmap.recycle();
			bgBitmap = null;
		}
		if (progressBitmap != null) {
			progressBitmap.recycle();
			progressBitmap = null;
		}
		if (thumbImageLoader != null) {
			thumbImageLoader.destroy();
			thumbImageLoader = null;
		}
		if (progressImageLoader != null) {
			progressImageLoader.destroy();
			progressImageLoader = null;
		}
	}

	/**
	 * Initialization of the seekbar during loading of the slider content
	 */
	private void initSeekBar() {
		// A requested picture that has not arrived yet blocks creation, so the bar is only built
		// once all requested drawables exist.
		if ((nodeSlider.progressPicture != null && progressDrawable == null)) {
			return;
		}
		if ((nodeSlider.thumbPicture != null && thumbDrawable == null)) {
			return;
		}

		// Once the bar exists, later loader updates still replace the drawable fields but do not
		// rebuild or restyle the bar.
		if (seekBar == null) {
			// Types 5 and 2/3 leave the bar null when the plugin, or the epub book or article id,
			// is missing, and any other type builds nothing, so nothing is added in those cases.
			switch (nodeSlider.sliderType) {
			case 0:
				seekBar = new TagSeekBar(getContext());
				break;
			case 4:
				seekBar = new BrightnessSeekBar(getContext());
				break;
			case 6:
				seekBar = new FontSizeSeekBar(getContext());
				break;
			case 1:
				seekBar = new MediaSeekBar(getContext());
				break;
			case 7:
				seekBar = new MasterVolumeSeekBar(getContext());
				break;
			case 5:
				if (nodeSlider.plugIn != null) {
					seekBar = new PluginSeekBar(getContext());
				}
				break;
			case 2:
			case 3:
				if (mParent.getMagContainer().getEpubBook() != null && nodeSlider.articleId != null) {
					seekBar = new EpubSeekBar(getContext());
					// Type 3 is the right-to-left form of the epub slider; type 2 is
					// left-to-right.
					seekBar.setRTL(nodeSlider.sliderType == 3);
				}
				break;
			}
			
			if (seekBar != null) {
				int height = 0;
				
				if (progressDrawable != null) {
					Bitmap bmp = progressDrawable.getBitmap();
					int width = bmp.getWidth();
					int bmpHeight = bmp.getHeight();
					// Example: a 200x40 image gives mid 100; columns 0-99 form the progress strip
					// and columns 100-199 the background source.
					int mid = width / 2;
					
					progressBitmap = Bitmap.createBitmap(bmp, 0, 0, mid, bmpHeight);
					NinePatchDrawable progressNinePatchDrawable = NinePatchBitmapFactory.createNinePathWithCapInsets(getResources(), 
							progressBitmap,
							0,
							progressBitmap.getWidth() - 1,
							progressBitmap.getHeight(),
							progressBitmap.getWidth(),
							"");

					// Takes the right half, which is drawn twice below to make a symmetric
					// background as wide as the original image.
					bmp = Bitmap.createBitmap(bmp, mid, 0, mid, bmpHeight);
					bgBitmap = Bitmap.createBitmap(width, bmpHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bgBitmap);
					Paint paint = new Paint();
					paint.setAntiAlias(true);

					Matrix matrix = new Matrix();
					
					// The first draw places the right half unchanged at x = mid, filling the right
					// side of bgBitmap.
					matrix.postTranslate(mid, 0);
					canvas.drawBitmap(bmp, matrix, paint);

					matrix.reset();
					// Scaling by -1 mirrors the half onto x from -mid to 0, and the translate by
					// mid moves it to 0..mid, so the left side is a mirror image of the right.
					matrix.setScale(-1, 1);
					matrix.postTranslate(mid, 0);
					canvas.drawBitmap(bmp, matrix, paint);

					NinePatchDrawable bgNinePatchDrawable = NinePatchBitmapFactory.createNinePathWithCapInsets(getResources(), 
							bgBitmap,
							0,
							mid - 1,
							bmpHeight,
							mid + 1,
							"");

					// The bar height comes from the progress picture's declared height, not from
					// the bitmap.
					seekBar.setProgressDrawable(bgNinePatchDrawable, progressNinePatchDrawable, nodeSlider.progressPicture.picture.height);
				} else if (nodeSlider.progressColor != Integer.MAX_VALUE) {
					seekBar.setProgressColor(nodeSlider.bgColor, nodeSlider.progressColor);
				} else if (nodeSlider.plugIn != null) {
					// A plugin slider with neither a progress image nor a colour has no track
					// drawable and takes its height from the node rectangle; that height is then
					// reused for the thumb.
					height = nodeSlider.rect.height();
					seekBar.clearProgressDrawable();
				}

				if (thumbDrawable != null) {
					// A height of 0 means no earlier branch fixed it, so the thumb falls back to
					// its own picture height.
					if (height == 0) {
						height = nodeSlider.thumbPicture.picture.height;
					}
					seekBar.setThumb(thumbDrawable, height);
				}
			
				// The bar is sized to the node's rectangle, independent of the image sizes.
				addView(seekBar, new FrameLayout.LayoutParams(nodeSlider.rect.width(), nodeSlider.rect.height()));
			}
		}
	}

	/**
	 * Callback that will notify the component about the deletion
	 */
	@Override
	public void onDelete() {
		deleteContent();
	}

	/**
	 * Callback that will notify the component about the pause of parent magazine
	 */
	@Override
	public void onPause() {
		
	}

	/**
	 * Callback that will notify the component about the resume of parent magazine
	 */
	@Override
	public void onResume() {
		
	}

	/**
	 * Updates the progress of the internal seekbar
	 */
	public void updateProgress() {
		// Does nothing before the bar is built or after deleteContent.
		if (seekBar != null) {
			seekBar.updateProgress();
		}
	}

	/**
	 * The slider content is always static
	 */
	@Override
	public boolean isStaticContent() {
		return true;
	}
	
	/**
	 * Base for all variants; the hooks do nothing by default, so only variants that track outside
	 * state or hold registrations override them.
	 */
	private abstract class AbstractSeekBar extends ProgressView {
		AbstractSeekBar(Context context) {
			super(context);
		}
		
		@SuppressWarnings("unused")
		void updateProgress() {
		}
		
		@SuppressWarnings("unused")
		void destroy() {
		}
	}

	/**
	 * Simple slider that will just change its view by processing user interactions 
	 */
	private class TagSeekBar extends AbstractSeekBar {
		TagSeekBar(Context context) {
			super(context);

			// A 0-1000 scale with no outside binding; the bar only reacts to touch.
			setMax(1000);
			setProgress(0);
		}
	}

	/**
	 * Slider that will show the progress of magazine epub and change it via user interactions 
	 */
	private class EpubSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {
		View popupView;
		TextView popupChapterView;
		TextView popupPageView;

		EpubSeekBar(Context context) {
			super(context);
			
			// Progress is the zero-based page index, while the book's pages are one-based: with
			// 120 pages the max is 119, and page 5 shows as progress 4.
			updateProgress();
			setProgressChangeListener(this);

			// The popup is inflated once here and shown only while the thumb is dragged.
			popupView = LayoutInflater.from(context).inflate(R.layout.epub_page_popup, null);
			popupChapterView = popupView.findViewById(R.id.epub_chapter);
			popupPageView = popupView.findViewById(R.id.epub_page);
		}

		@Override
		void updateProgress() {
			setMax(mParent.getMagContainer().getEpubBook().getPageCount() - 1);
			setProgress(mParent.getMagContainer().getEpubBook().getPageNumber(nodeSlider.articleId) - 1);
		}

		@Override
		public void onProgressChanged(int progress, boolean fromUser) {
			LogSystem.d("onProgressChanged " + progress);
			// The popup text follows every change, but the book only navigates when the user moved
			// the thumb, so programmatic updates cause no page jumps.
			popupChapterView.setText(mParent.getMagContainer().getEpubBook().getPageChapter(progress + 1));
			popupPageView.setText(String.format("page %d", progress + 1));
			if (fromUser) {
				mParent.getMagContainer().openEpubPage(progress + 1, false);
			}
		}

		@Override
		protected void onStartTrackingTouch() {
			super.onStartTrackingTouch();
			
			mParent.getMagContainer().onEpubSeekBarStartTracking();
			// The container is told first, then the chapter and page popup is shown anchored to
			// this bar; onStopTrackingTouch reverses both.
			NewManager.getInstance().showPopupView(popupView, this);
		}

		@Override
		protected void onStopTrackingTouch() {
			super.onStopTrackingTouch();
			
			mParent.getMagContainer().onEpubSeekBarStopTracking();
			NewManager.getInstance().hidePopupView();
		}
	}
	
	/**
	 * Slider that will show the progress of the media playback and change it via user interactions
	 */
	private class MediaSeekBar extends AbstractSeekBar implements PlayListener, ProgressView.ProgressChangeListener {
		MediaSeekBar(Context context) {
			super(context);
			
			// Playback position is kept as thousandths of the total.
			setMax(1000);
			setProgress(0);
			
			// Registration with the shared MediaManager lasts until destroy removes it.
			MediaManager.getInstance().addPlayListener(this);
			setProgressChangeListener(this);
		}
		
		@Override
		protected void destroy() {
			MediaManager.getInstance().removePlayListener(this);
		}

		@Override
		public void onProgressChanged(int progress, boolean fromUser) {
			if (fromUser) {
				// Example: progress 250 seeks to fraction 0.25 of the media.
				MediaManager.getInstance().seekToProgress(progress / 1000.0f);
			}
		}

		@Override
		public void onProgressChanged(String playerId, float progress, int duration) {
			// Only updates for the player matching this node's article id move the bar.
			if (TextUtils.equals(playerId, nodeSlider.articleId)) {
				// Playback updates are ignored while the user drags, so the thumb does not jump
				// under the finger.
				if (!isDragging()) {
					setProgress((int) (progress * 1000.0f));
				}
			}
		}
		
		@Override
		public void onAdProgressChanged(String playerId, float progress) {
			//no seekbar for advertisement
		}

		@Override
		public void onSecondaryProgressChanged(String playerId, float progress) {
			//secondary progress is not handled here
		}

		@Override
		public void lockSlider(String playerId) {
			// Lock and unlock toggle touch input for the matching player only.
			if (TextUtils.equals(playerId, nodeSlider.articleId)) {
				setEnabled(false);
			}
		}

		@Override
		public void unlockSlider(String playerId) {
			if (TextUtils.equals(playerId, nodeSlider.articleId)) {
				setEnabled(true);
			}
		}
	}

	/**
	 * Slider that will show the current value of the plugin and change it via user interactions
	 */
	private class PluginSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {
		int valueProgress;

		PluginSeekBar(Context context) {
			super(context);
			
			int sliderValuesCount = nodeSlider.plugIn.getSliderValuesCount();
			setMax(1000);
			// Each plugin value gets an equal step of the 0-1000 range; with 5 values the step is
			// 250, so index 2 sits at 500.
			valueProgress = 1000 / (sliderValuesCount - 1);
			setProgress(nodeSlider.plugIn.getSliderCurrentIndex() * valueProgress);
			setProgressChangeListener(this);
		}

		@Override
		public void onProgressChanged(int progress, boolean fromUser) {
			if (fromUser) {
				for (int index = 0;; ++index) {
					int min = index * valueProgress;
					// Finds the index whose window (min - step/2, min + step/2] contains the
					// progress; both sides are doubled to avoid integer halving. For step 250 and
					// progress 380, index 1 fails (760 > 750) and index 2 matches, snapping to
					// 500.
					if (2 * progress > 2 * min - valueProgress &&
							2 * progress <= 2 * min + valueProgress) {
						final int i = index;
						// Snapping and notifying the plugin are posted to the view's queue instead
						// of running inside the change callback.
						post(new Runnable() {
							@Override
							public void run() {
								setProgress(i * valueProgress);
								nodeSlider.plugIn.sliderChanged(i);
								if (nodeSlider.event != null) {
									mParent.getMagContainer().trackEvent(nodeSlider.event, null);
								}
							}
						});
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Slider that will show the font size and change it via user interactions
	 */
	private class FontSizeSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {
		FontSizeSeekBar(Context context) {
			super(context);
			
			// Progress is an index into the zoom table, so the range matches its entries.
			setMax(Constants.ZOOM_ARRAY.length - 1);
			setProgress(mParent.getMagContainer().getTextZoomNumber());
			setProgressChangeListener(this);
		}

		@Override
		public void onProgressChanged(int progress, boolean fromUser) {
			if (fromUser) {
				mParent.getMagContainer().setTextZoomNumber(progress);
			}
		}
	}

    /**
     * Slider that will show the screen brightness and change it via user interactions
     */
    private class BrightnessSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {
		BrightnessSeekBar(Context context) {
			super(context);
			
			// Brightness 20-255 maps to progress 0-235; progress is the system value minus 20.
			setMax(255 - 20);
			try {
				setProgress(Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) - 20);
			} catch (Exception e) {
				// If the system value cannot be read, the bar keeps its default progress.
				e.printStackTrace();
			}
			setProgressChangeListener(this);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// From API 23, writing system settings needs permission granted by the user, so
			// without it the touch opens that settings screen and is not handled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.System.canWrite(getContext())) {
		            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            getContext().startActivity(intent);
					return false;
				}
			}
			return super.onTouchEvent(event);
		}

		@Override
		public void onProgressChanged(int progress, boolean fromUser) {
			try {
				Settings.System.putInt(getContext().getContentResolver(), 
						Settings.System.SCREEN_BRIGHTNESS, progress + 20);
				// The window brightness gets the same value as a fraction; progress 0 gives
				// 20/255, about 0.078.
				NewManager.getInstance().getContext().setBrightness((progress + 20) / 255.0f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Slider that will show the master volume and change it via user interactions
	 */
	private class MasterVolumeSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {
		AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		ContentObserver observer;

		MasterVolumeSeekBar(Context context) {
			super(context);
			
			// The range is the music stream's own volume steps.
			setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			onVolumeChanged();
			setProgressChangeListener(this);
			
			// Watches all system settings, so any change there, including volume set outside the
			// app, re-reads the current music volume.
			observer = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					onVolumeChanged();
				}
			};
			getContext().getContentResolver().registerContentObserver(
					Settings.System.CONTENT_URI, true, observer);
		}

		@Override
		public void onProgressChanged(int progress, boolean fromUser) {
			// Flags 0 change the volume without showing the system volume UI.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC,
					progress, 0);
		}

		private void onVolumeChanged() {
	        setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
		
		@Override
		void destroy() {
			super.destroy();
			// The observer is unregistered here, so destroy must run before the bar is dropped.
			getContext().getContentResolver().unregisterContentObserver(observer);
		}
	}
}
