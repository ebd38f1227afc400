/*
 * Shows a node's picture, and an optional focused picture, either as a bitmap drawn through a
 * rotate, scale and translate matrix, or as an animated movie in a child view of the parent.
 * loadContent starts image loaders whose callbacks repaint or rebuild the movie view. It may also
 * register a media listener that hides the image once playback for the same article moves forward.
 * deleteContent releases all of this, and onScreenChanged switches between the two using isInit.
 * drawOnCanvas lays out the bitmap again on each frame through ConfigureBounds.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.model.data.Picture;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.PlayListener;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.util.image.MovieBody;
import com.cybetec.util.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.List;

public class DrawImage extends DrawObjectBase<UINodeImage> implements ILifeCycle, IScreenChanged, ILoadContent {
    /**
     * Set by loadContent and cleared by deleteContent. onScreenChanged therefore loads only
     * released content and deletes only loaded content.
     */
    private boolean isInit;

    /**
     * Working state for one frame. drawMatrix maps drawable coordinates, with the origin at 0,0,
     * onto the canvas. clipRect, in those same coordinates, limits drawing to the node box. dwidth
     * and dheight start at the picture size and become the scaled size. dx and dy are the gravity
     * offsets.
     */
    private class ConfigureBounds {
        private float dwidth;
        private float dheight;
        private int l, t, w, h;
        private float dx;
        private float dy;
        final Matrix drawMatrix = new Matrix();
        final Rect clipRect = new Rect();

        /**
         * Scales the tracked size and sets rounded bounds. For example, 200x100 at scale 0.5 gives
         * bounds of 0,0,100,50.
         */
        private void setScale(Drawable r, float scale) {
            dwidth *= scale;
            dheight *= scale;
            r.setBounds(0, 0, Math.round(dwidth), Math.round(dheight));
        }

        // 2 - center, 1 - right
        private void calcXOffset(int gravity) {
            // Any other gravity keeps the dx of 0 set by update, which aligns to the left. For
            // example, w 300, dwidth 200 and center gravity give dx 50.
            if (gravity == 2) dx = (w - dwidth) / 2;
            else if (gravity == 1) dx = w - dwidth;
        }

        // 2 - center, 1 - bottom
        private void calcYOffset(int gravity) {
            // Any other gravity keeps dy at 0, which aligns to the top.
            if (gravity == 2) dy = (h - dheight) / 2;
            else if (gravity == 1) dy = h - dheight;
        }

        /**
         *
         * @param d - drawable
         * @param picture - picture model
         * @param backScale - image scale (pictureScale)
         */
        void update(Drawable d, Picture picture, float backScale) {
            // Returning early leaves the previous frame's matrix and clip in place.
            if (d == null || picture == null) return;

            dwidth = picture.width;
            dheight = picture.height;

            l = node.rect.left;
            t = node.rect.top;
            w = node.rect.width();
            h = node.rect.height();
            dx = dy = 0;

            // Rotates about the center of the node rect. Later translations are appended after
            // this rotation.
            drawMatrix.setRotate(node.rotation, l + w / 2, t + h / 2);

                // Only plus or minus 90 degrees counts as a quarter turn. In that case the box
                // width and height are swapped so the image is laid out in the rotated frame,
                // while 180 or any other angle keeps the original sizes.
                boolean horizontal = (node.rotation + 90) == 0 || (node.rotation - 90) == 0;
                if (horizontal) {
                    int swap = w;
                    w = h;
                    h = swap;
                }

                if (node.scaleType == 1) {
                    // stretch to bounds
                    d.setBounds(0, 0, w, h);
                } else if (node.scaleType == 2) {
                    // fill bounds, cropping the excess
                    if (node.roundCorners > 0) {
                        // With rounded corners the drawable is stretched to the box and no gravity
                        // offset is applied.
                        d.setBounds(0, 0, w, h);
                    } else if (dwidth * h - w * dheight > 0) {
                        setScale(d, h / dheight);
                        calcXOffset(node.horGravity);
                    } else {
                        setScale(d, w / dwidth);
                        calcYOffset(node.vertGravity);
                    }
                } else if (node.scaleType == 0) {
                    // fit inside bounds
                    if (dwidth * h - w * dheight < 0) {
                        setScale(d, h / dheight);
                        calcXOffset(node.horGravity);
                    } else {
                        setScale(d, w / dwidth);
                        calcYOffset(node.vertGravity);
                    }
                } else {
                    float scale;

                    // A backScale of -1 falls back to the picture's own scale. A positive scale
                    // shrinks by its inverse, so 2 gives half size. Zero or a negative value keeps
                    // the natural size.
                    if (backScale == -1) backScale = picture.scale;
                    if (backScale > 0) scale = 1 / backScale;
                    else scale = 1;

                    setScale(d, scale);
                    calcXOffset(node.horGravity);
                    calcYOffset(node.vertGravity);
                }

            // For a quarter turn the translation ignores dx and dy and centers the rotated image
            // using the scaled size against the swapped box sides.
            if (horizontal)
                drawMatrix.postTranslate(l + (dheight - w) / 2, t + (h - dwidth) / 2);
            else
                drawMatrix.postTranslate(l + dx, t + dy);

            // The box expressed in drawable coordinates. With dx -50 and w 100 the clip runs from
            // 50 to 150 across the 200-wide drawable, which crops the excess.
            clipRect.set(Math.round(-dx), Math.round(-dy),
                    Math.round(w - dx), Math.round(h - dy));
        }
    }

    /**
     * The bitmap last chosen by drawOnCanvas, cleared in deleteContent.
     */
    private BitmapDrawable toDraw;
    private ImageLoader bgImageLoader, bgFocusedImageLoader;
    /**
     * Inserted at child index 0 of the parent, beneath the other children. helpView sits above it
     * and repaints the painters that overlap it.
     */
    private MovieView movieView;
    private View helpView;

    public DrawImage(UIContainerView parent, UINodeImage node) {
        super(parent, node);
    }

    @Override
    public void loadContent(CreationMonitor monitor, BackgroundThread thread) {
        isInit = true;

        // Both loaders share the same wiring. A new bitmap triggers a repaint, and a new movie
        // rebuilds the movie view. Each receives the given monitor and thread before run.
        if (node.picture != null) {
            bgImageLoader = new ImageLoader(node.picture, node.scaleType, node.roundCorners);
            bgImageLoader.setListener(
                    new ImageLoader.OnDrawableUpdated() {
                        @Override
                        public void onUpdate(BitmapDrawable bitmap) {
                            invalidate();
                        }
                    });

            bgImageLoader.setMovieListener(
                    new ImageLoader.OnMovieUpdated() {
                        @Override
                        public void onUpdate(MovieBody movie) {
                            invalidateMovie();
                        }
                    });

            bgImageLoader.setMonitor(monitor, thread);
            bgImageLoader.run();
        }
        if (node.focusedPicture != null) {
            bgFocusedImageLoader = new ImageLoader(node.focusedPicture, node.scaleType, node.roundCorners);
            bgFocusedImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
                @Override
                public void onUpdate(BitmapDrawable bitmap) {
                    invalidate();
                }
            });
            bgFocusedImageLoader.setMovieListener(new ImageLoader.OnMovieUpdated() {
                @Override
                public void onUpdate(MovieBody movie) {
                    invalidateMovie();
                }
            });
            bgFocusedImageLoader.setMonitor(monitor, thread);
            bgFocusedImageLoader.run();
        }

        // Playback or ad progress above 0 for this node's article id hides the image. The listener
        // is kept so deleteContent can unregister it.
        if (node.visibleWhileVideoLoading) {
            mediaListener = new PlayListener() {
                @Override
                public void lockSlider(String id) {

                }

                @Override
                public void unlockSlider(String id) {

                }

                @Override
                public void onProgressChanged(String id, float progress, int duration) {
                    if (TextUtils.equals(id, node.articleId))
                        if (progress > 0) hide();
                }

                @Override
                public void onSecondaryProgressChanged(String id, float progress) {

                }

                @Override
                public void onAdProgressChanged(String id, float progress) {
                    if (TextUtils.equals(id, node.articleId))
                        if (progress > 0) hide();
                }
            };
            MediaManager.getInstance().addPlayListener(mediaListener);
        }
    }

    /**
     * Lets the image load on its own when the screen turns on. The monitor is incremented before
     * loadContent and decremented after it, and the thread is started only once the loaders are
     * set up.
     */
    public void init() {
        BackgroundThread thread = new BackgroundThread();

        CreationMonitor monitor = new CreationMonitor();
        monitor.increment();
        loadContent(monitor, thread);
        monitor.decrement();
        thread.start(true);
    }

    private PlayListener mediaListener;

    @Override
    public boolean isStaticContent() {
        return node.isStatic;
    }

    @Override
    public void deleteContent() {
        isInit = false;

        if (bgImageLoader != null) {
            bgImageLoader.destroy();
            bgImageLoader = null;
        }
        if (bgFocusedImageLoader != null) {
            bgFocusedImageLoader.destroy();
            bgFocusedImageLoader = null;
        }
        toDraw = null;
        deleteMovieView();
        if (mediaListener != null) {
            MediaManager.getInstance().removePlayListener(mediaListener);
            mediaListener = null;
        }
    }

    /**
     * Always removes any current movie view first. The focused loader is chosen under the same
     * conditions as in drawOnCanvas, and no movie is shown while needDraw is false.
     */
    private void invalidateMovie() {
        deleteMovieView();
        MovieBody mb = null;
        if (needDraw) {
            if (node.haveFocusState && node.currentFocus && bgFocusedImageLoader != null)
                mb = bgFocusedImageLoader.getMovie();
            else if (bgImageLoader != null)
                mb = bgImageLoader.getMovie();
        }
        if (mb != null) setMovieView(mb.movie);
    }

    /**
     * The movie view is rebuilt for the new focus state before the base class handles the change.
     */
    @Override
    protected void onFocusChanged() {
        invalidateMovie();
        super.onFocusChanged();
    }

    private void deleteMovieView() {
        if (movieView != null) {
            mParent.removeView(movieView);
            movieView = null;
        }
        if (helpView != null) {
            mParent.removeView(helpView);
            helpView = null;
        }
    }

    /**
     * With visibleWhileVideoLoading, node.rect is replaced by a movie-sized rect centered in the
     * old one. For example, 0,0,400,300 with a 200x100 movie becomes 100,100,300,200. The change
     * stays in node.rect for later layouts.
     */
    private void setMovieView(Movie movie) {
        deleteMovieView();
        movieView = new MovieView(mParent.getContext(), mParent, movie, node);
        if (node.visibleWhileVideoLoading) {
            int width = movie.width();
            int height = movie.height();
            int left = node.rect.left + (node.rect.width() - width) / 2;
            int top = node.rect.top + (node.rect.height() - height) / 2;
            node.rect = new Rect(left, top, left + width, top + height);
        }
        // The movie view is placed using top and left margins taken from node.rect.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(node.rect.width(), node.rect.height());
        params.gravity = Gravity.TOP;
        params.topMargin = node.rect.top;
        params.leftMargin = node.rect.left;
        mParent.addView(movieView, 0, params);
        //add helper if needed
        final List<DrawObjectBase> aboveObjects = new ArrayList<>();
        // Collects the other painters whose deep is greater than this node's and whose rect
        // intersects it, so they can be drawn over the movie view.
        for (DrawObjectBase painter : mParent.painters)
            if (painter != this && painter.node.deep > node.deep && Rect.intersects(painter.node.rect, node.rect))
                aboveObjects.add(painter);
        if (aboveObjects.size() > 0) {
            // A full-size overlay added after the movie view, which redraws only the collected
            // painters so they remain visible on top.
            helpView = new View(mParent.getContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    mParent.drawPainters(canvas, aboveObjects);
                }
            };
            // Without clearing this flag a plain View skips onDraw and the overlay would paint
            // nothing.
            helpView.setWillNotDraw(false);
            FrameLayout.LayoutParams helpParams = new FrameLayout.LayoutParams(mParent.getWidth(), mParent.getHeight());
            helpParams.gravity = Gravity.TOP;
            mParent.addView(helpView, helpParams);
        }
    }

    /**
     * Repaints only when needDraw was still true. The movie view is removed, but helpView is left
     * in place.
     */
    private void hide() {
        if (needDraw) {
            needDraw = false;
            invalidate();
        }
        if (movieView != null) {
            mParent.removeView(movieView);
            movieView = null;
        }
    }


    /**
     * Reused on every frame, so drawing allocates no new matrix or rect.
     */
    private ConfigureBounds config = new ConfigureBounds();

    @Override
    public void onScreenChanged(boolean isOn) {
        if (isOn && !isInit) {
            init();
        } else if (!isOn && isInit) {
            onDelete();
        }
    }

    @Override
    public void onDelete() {
        deleteContent();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        if (!needDraw) return;

        // The focused picture is used only when the node has a focus state, is focused, and has a
        // focused loader. Otherwise the normal picture is used, or nothing when no loader exists.
        if (node.haveFocusState && node.currentFocus && bgFocusedImageLoader != null) {
            toDraw = bgFocusedImageLoader.getDrawable();
            config.update(toDraw, node.focusedPicture.picture, node.pictureScale);
        } else if (bgImageLoader != null) {
            toDraw = bgImageLoader.getDrawable();
            config.update(toDraw, node.picture.picture, node.pictureScale);
        } else {
            toDraw = null;
        }

        // A recycled bitmap cannot be drawn, so it is skipped.
        if (toDraw != null && !toDraw.getBitmap().isRecycled()) {
            // Restoring to this count undoes the save, concat and clip together, whatever the
            // canvas state was before.
            int saveCount = canvas.getSaveCount();

            canvas.save();
            // tiled image
            if (node.scaleType == 4) {
                config.drawMatrix.reset();
                config.clipRect.set(node.rect);
                toDraw.setBounds(node.rect);
                toDraw.setTileModeX(Shader.TileMode.REPEAT);
                toDraw.setTileModeY(Shader.TileMode.REPEAT);
            }

            canvas.concat(config.drawMatrix);
            canvas.clipRect(config.clipRect);
            toDraw.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }
}
