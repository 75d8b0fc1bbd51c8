/*
 * Draws a vertical strip of section labels along one side edge of a view and turns drags on it
 * into scrolling of a RecyclerView. Each entry in sections becomes one row, drawn as text or as
 * one of two icons. Touch events update touchX/touchY, and from them handleOffset, handlePosition
 * and a separate handle view. Every change of layout goes through updateLayout, which rebuilds
 * trackBounds, itemHeight and textTopPadding, and draw reads those values. onSizeChanged and
 * onMetricsChanged supply viewWidth and scrollOffset. setSections or either of those callbacks
 * must run before the track has any size.
 */
package dralalio.launcher.scrollbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dralalio.launcher.R;
import dralalio.launcher.core.LauncherComponent;
import dralalio.launcher.util.FavoritesLayoutMetrics;
import dralalio.launcher.util.LauncherUtils;
import dralalio.launcher.util.SwitchCaseException;

import java.util.Collections;
import java.util.List;

import unnamed.HomeScreenController;
import unnamed.HomeScreenMode;
import unnamed.TouchInterceptor;

/**
 * Implements MetricsListener so that layout metrics changes recompute the track and the scroll
 * offset.
 */
public class ScrollbarState implements FavoritesLayoutMetrics.MetricsListener {

    final private ScrollbarView view;
    final private float textSize;
    final private float iconSize;
    final private float handleRadius;
    final private float handleDiameter;
    final private float handleMargin;
    final private float tileMargin;
    final private float tileMarginEnd;
    final private float pressedOffset;
    final private float halfWidth;
    final private float scrollbarWidth;
    final private Paint textPaint;
    final private Resources resources;
    final private ValueAnimator pressAnimator;
    final private ValueAnimator textAnimator;
    final private ScrollbarHandle handle;
    final private TouchInterceptor touchInterceptor;
    final private HomeScreenController homeScreenController;

    /**
     * Length in milliseconds of the visible window started by flash().
     */
    private static final long FLASH_DURATION = 1000L;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * the runnables posted here run on that thread.
     */
    private final Handler handler = new Handler();

    private Drawable normalIcon;
    private Drawable sectionIcon;
    private Drawable currentIcon;
    private boolean dragging = false;
    private RowItem currentTile;
    private ScrollbarAdapter.Section currentSection;
    private final ScrollbarController scrollbarController;
    private boolean settingsOpened;
    private String currentText;
    private float fraction;
    private float textX;
    private float textY;
    private float textTopPadding;
    private float itemHeight;
    private int sectionCount;
    private float iconScale = 1;
    private boolean animating = false;
    private boolean forcedVisible = false;
    private boolean flashing = false;
    private boolean highlighted = false;
    private int highlightColor = Color.WHITE;
    /**
     * -1 means no scroll chain is pending. 1 means a tick has run and its follow-up is posted. 0
     * means the section changed while a follow-up was pending, so that follow-up must tick again.
     */
    private int autoScrollState = -1; // -1 idle, 0 waiting, 1 scrolling

    private int handleLength;
    /**
     * Top y of the track in view coordinates. updateLayout turns it into trackBounds.top.
     */
    private int handlePosition;
    private int minHandlePosition;
    private int maxHandlePosition;
    private int maxOffset;
    // whether the touch started inside the start-side margin
    private boolean touchedAtStart;
    private RectF trackBounds;
    private float trackLeft;
    private float touchX;
    private float touchY;
    /**
     * handleOffset divided by viewWidth. It controls how wide the bounce in computeBounceOffset
     * spreads.
     */
    private float offsetRatio;
    private float handleOffset;
    private float pressProgress;
    /**
     * Index of the row under the finger during a drag, or -1 when no drag is in progress.
     */
    private int touchedSectionIndex = -1;
    /**
     * Stays null until the first updateVisibility call, so that call always starts or reverses
     * textAnimator.
     */
    private Boolean visibleState;
    private int viewWidth;
    private int scrollOffset;

    private LauncherComponent owner;
    private RecyclerView recyclerView;
    private List<ScrollbarAdapter.Section> sections;

    /**
     * Follow-up of onAutoScrollTick. In the waiting state it ticks again for the latest section.
     * Otherwise the chain ends, so ticks stop one 64 ms period after the last section change.
     */
    private final Runnable autoScrollRunnable = () -> {
        if (autoScrollState == 0) {
            autoScrollState = 1;
            onAutoScrollTick();
        } else {
            autoScrollState = -1;
        }
    };

    public ScrollbarState(LauncherComponent owner,
                        ScrollbarView view,
                        ScrollbarHandle handle,
                        RecyclerView recyclerView,
                        TouchInterceptor touchInterceptor) {
        this.owner = owner;
        this.handle = handle;
        this.recyclerView = recyclerView;
        this.touchInterceptor = touchInterceptor;
        this.view = view;

        Context context = owner.getAppContext();
        // Stores the negation of the stored preference flag. getIcon picks a drawable pair from
        // this value.
        settingsOpened = !owner.getPreferences().getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false);
        trackBounds = new RectF();
        resources = context.getResources();
        sections = Collections.emptyList();
        scrollbarController = owner.getScrollBar();
        homeScreenController = owner.getLayoutManager();

        // Load layout attribute
        scrollbarWidth = resources.getDimension(R.dimen.scrollbar_width);
        halfWidth = scrollbarWidth / 2f;
        tileMargin = resources.getDimension(R.dimen.tile_horizontalMargin);
        tileMarginEnd = resources.getDimension(R.dimen.tile_horizontalMargin_end_combined);
        pressedOffset = resources.getDimension(R.dimen.scrollbar_pressed_offset);

        boolean isLightWallpaper = view.isLightWallpaper();

        // On light wallpapers the plain icon is tinted to the wallpaper text color. Otherwise a
        // variant with a baked-in shadow is used.
        normalIcon = context.getDrawable(isLightWallpaper ?
                R.drawable.round_star_border_small : R.drawable.round_star_border_small_shadow);
        if(isLightWallpaper) {
            normalIcon = LauncherUtils.tintDrawable(normalIcon, view.getTextColorOnWallpaper());
        }
        sectionIcon = getIcon();

        textSize = resources.getDimensionPixelSize(R.dimen.primary_text_size);
        textPaint = new Paint();
        textPaint.setColor(view.getTextColorOnWallpaper());
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(owner.getFontManager().getTypeface());
        int textShadowColor = view.getTextShadowColorOnWallpaper();
        if(Color.alpha(textShadowColor) > 0) {
            textPaint.setShadowLayer(
                    resources.getInteger(R.integer.shadow_radius),
                    0,
                    resources.getInteger(R.integer.shadow_dy),
                    textShadowColor);
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Assuming that icon is square
        iconSize = fontMetrics.descent - fontMetrics.ascent;

        handleMargin = resources.getDimension(R.dimen.scrollbar_handle_margin);
        handleDiameter = resources.getDimension(R. dimen.scrollbar_handle_diameter);
        handleRadius = handleDiameter / 2;

        // pressProgress runs from 0 to 1 on press and back to 0 on reverse. Each frame also moves
        // the track through animateHandle.
        pressAnimator = ValueAnimator.ofFloat(0, 1);
        pressAnimator.setDuration(resources.getInteger(R.integer.scrollbar_animation_time_press));
        pressAnimator.addUpdateListener(animation -> {
            pressProgress = pressAnimator.getAnimatedFraction();
            // TODO: I think we don't need to call animateHandle when pressAnimator is reversing
            animateHandle(false);
            view.invalidate();
        });

        pressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The animating flag keeps draw and computeBounceOffset active while the press
                // animation plays, even after dragging has ended.
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
                view.invalidate();
            }
        });

        textAnimator = ValueAnimator.ofFloat(0, 1);
        textAnimator.setDuration(resources.getInteger(R.integer.scrollbar_animation_time_press));
        textAnimator.addUpdateListener(animation -> {
            // Interval: [0.f, 1.f]
            iconScale = textAnimator.getAnimatedFraction();
            // TODO: It needs to be extracted
            textPaint.setTextSize((iconScale == 0.f ? 0.01f : iconScale) * textSize);
            view.invalidate();
        });

        textAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }
        });
    }

    public void setVisible(boolean forcedVisible) {
        if(this.forcedVisible != forcedVisible) {
            this.forcedVisible = forcedVisible;
            updateVisibility();
            view.invalidate();
        }
    }

    public void updateVisibility() {
        // The strip shows only while it is dragged, forced visible or flashing, and only when
        // there are sections.
        boolean newState = (dragging || forcedVisible || flashing) && !sections.isEmpty();
        boolean previousState = visibleState != null && visibleState;
        if(visibleState == null || previousState != newState) {
            visibleState = newState;

            if (newState) {
                if (textAnimator.isRunning()) {
                    // If the animator is still running, it is reversed rather than restarted. This
                    // turns a half-finished hide back into a show without jumping.
                    textAnimator.reverse();
                } else {
                    textAnimator.start();
                }
            } else {
                // ValueAnimator.reverse on an idle animator plays from end to start, so the labels
                // shrink to nothing.
                textAnimator.reverse();
            }
        }
    }

    public Drawable getIcon() {
        boolean isLightWallpaper = view.isLightWallpaper();
        // Picks between four drawables using settingsOpened and the wallpaper lightness. Only the
        // light-wallpaper variants are tinted.
        Drawable drawable = owner.getAppContext().getDrawable(settingsOpened ?
                (isLightWallpaper ? R.drawable.settings_gear : R.drawable.ic_settings_gear_shadow) :
                isLightWallpaper ? R.drawable.settings_small : R.drawable.settings_small_shadow);
        if(isLightWallpaper) {
            drawable = LauncherUtils.tintDrawable(drawable, view.getTextColorOnWallpaper());
        }
        return drawable;
    }

    // TODO: Should be more powerful
    private float computeBounceOffset(float fraction) {
        // No displacement when there is no horizontal pull, or when neither a drag nor the press
        // animation is active.
        if (offsetRatio == 0f || (!animating && !dragging))
            return 0;
        float d = fraction * fraction;
        // Computes 2^(-4·f²/offsetRatio). For offsetRatio 0.25: f=0 gives 1, and f=0.25 gives 2^-1
        // = 0.5. Rows farther from the finger move less, and a larger pull widens the bulge.
        d = (float) Math.pow(2, -4f * d * (1f / offsetRatio));
        if (LauncherUtils.isRtl)
            d = -d;
        // While pressing or releasing, the bulge grows or shrinks with the press animation.
        if (animating)
            d *= pressProgress;
        return d;
    }

    public void draw(Canvas canvas) {
        // Skips all drawing when nothing can be visible, which includes after the hide animation
        // has finished.
        if (!dragging && !forcedVisible && !flashing && !animating && !textAnimator.isRunning())
            return;
        sectionCount = sections.size();
        if (sectionCount == 0)
            return;
        for (int i = 0; i < sectionCount; i++) {
            // a simple trick to draw items between top and bottom
            // TODO: Have to mind about the "fraction" and "touchY" when (sectionCount == 1)
            fraction = (i + 1f) / sectionCount;
            currentTile = sections.get(i).getItem();
            if (currentTile.getType() == 3) {
                currentText = (String) currentTile.getValue();
                // Centers the text within the strip width, then shifts it toward the handle by
                // handleOffset times the bounce factor.
                textX = trackLeft + (scrollbarWidth - textPaint.measureText(currentText)) / 2f;
                textX -= handleOffset * computeBounceOffset(fraction - (touchY - trackBounds.top + itemHeight / 2f) / trackBounds.height());
                // Subtracting ascent, which is negative, turns the top of the text box into the
                // baseline y.
                textY = trackBounds.top + itemHeight * i + textTopPadding - textPaint.ascent();
                canvas.drawText(currentText, textX, textY, textPaint);
            } else {
                // Items of type 5 use the settings icon. All other non-text items use the star
                // icon.
                currentIcon = sections.get(i).getItem().getType() == 5 ? sectionIcon : normalIcon;
                textX = trackLeft + (trackBounds.width() - iconSize) / 2f;
                textX -= handleOffset * computeBounceOffset(fraction - (touchY - trackBounds.top + itemHeight / 2f) / trackBounds.height());
                textY = trackBounds.top + itemHeight * i + textTopPadding;
                if (iconScale == 1) {
                    currentIcon.setBounds((int) textX, (int) textY, (int) (textX + iconSize), (int) (textY + iconSize));
                } else {
                    float d = (iconScale == 1 ? pressProgress : iconScale);
                    // Insets each side by half the shrunk amount, so the icon scales about its
                    // center. With iconScale 0.5 and iconSize 40, the inset is 10 and the icon is
                    // 20 px wide.
                    d = (1f - d) * iconSize * 0.5f;
                    currentIcon.setBounds((int) (textX + d), (int) (textY + d), (int) (textX + iconSize - d), (int) (textY + iconSize - d));
                }
                currentIcon.draw(canvas);
            }
        }
    }

    public void setSections(List<ScrollbarAdapter.Section> sections) {
        // The list is kept as given. updateSections then resizes the track for the new count.
        this.sections = sections;
        updateSections();
        updateVisibility();
    }


    public void scrollToTop() {
        // The layout manager's smooth scroll is called with a null state, toward adapter position
        // 0.
        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
    }

    public void setHintVisible(boolean newState) {
        if(settingsOpened != newState) {
            settingsOpened = newState;
            sectionIcon = getIcon();
            view.invalidate();
        }
    }

    /**
     * Shows the scrollbar for a moment, as a hint that it is there, then hides it again unless it
     * is dragged or forced visible.
     */
    public void flash() {
        flashing = true;
        updateVisibility();
        view.invalidate();
        // Removing the pending end first means repeated flashes restart the one-second window
        // instead of ending at the earliest one.
        handler.removeCallbacks(endFlashRunnable);
        handler.postDelayed(endFlashRunnable, FLASH_DURATION);
    }

    private final Runnable endFlashRunnable = () -> {
        flashing = false;
        updateVisibility();
        ScrollbarState.this.view.invalidate();
    };

    /**
     * A highlighted scrollbar draws its letters in the theme's base color instead of the text
     * color for the wallpaper.
     */
    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            textPaint.setColor(highlighted ? highlightColor : view.getTextColorOnWallpaper());
            view.invalidate();
        }
    }

    public void setColors(int baseColor, int textColor) {
        // textColor is not used here. Only the highlight color is stored, and it is applied at
        // once if the strip is highlighted.
        highlightColor = baseColor;
        if (highlighted) {
            textPaint.setColor(highlightColor);
            view.invalidate();
        }
    }

    /** Returns to the resting state: no drag, no flash and no highlight. */
    public void reset() {
        // stopDrag(false) snaps the handle back without animation, so reset leaves no press
        // animation to play out.
        stopDrag(false);
        handler.removeCallbacks(endFlashRunnable);
        flashing = false;
        setHighlighted(false);
        updateVisibility();
        view.invalidate();
    }

    public void scrollToSection(ScrollbarAdapter.Section section) {
        // The cast requires the RecyclerView to use a LinearLayoutManager. scrollOffset, the top
        // padding from the metrics, keeps the target item below that padding.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(section.getPosition(), scrollOffset);
    }

    public void scrollToPosition(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, scrollOffset);
    }

    public void stopRecyclerScroll() {
        recyclerView.stopScroll();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returns false with no sections, so the drag is never claimed.
            case MotionEvent.ACTION_DOWN: {
                if(sections.size() == 0) {
                    return false;
                }
                // Checks the start-side margin for the layout direction, the right edge in RTL and
                // the left otherwise. This decides whether updateOffsetRatio follows the finger.
                touchedAtStart = LauncherUtils.isRtl ? isInRightMargin(event.getX()) : isInLeftMargin(event.getX());
                dragging = true;
                updateVisibility();
                // Stops the touch interceptor from taking later events of this gesture while the
                // strip is dragged.
                touchInterceptor.setInterceptEnabled(false);
                scrollbarController.updateScrolling(this, true, touchedSectionIndex);
                touchY = event.getY();

                // If a release animation is still running, it is reversed instead, so the handle
                // continues from where it is.
                if (!pressAnimator.isRunning()) {
                    pressAnimator.start();
                } else {
                    pressAnimator.reverse();
                }
            }
            // ACTION_DOWN has no break, so it also runs this block with the same event. Since
            // dragging is now true, a down returns true and claims the gesture.
            case MotionEvent.ACTION_MOVE: {
                if(sections.size() == 0) {
                    return false;
                }
                touchX = event.getX();
                touchY = event.getY();

                if (dragging) {
                    updateOffsetRatio();

                    animateHandle(true);

                    // Clamped to a valid row, so sections.get below cannot go out of range while
                    // sections is non-empty.
                    final int sectionIndex = sectionIndexAt(event.getY());

                    if (touchedSectionIndex != sectionIndex) {
                        touchedSectionIndex = sectionIndex;

                        ScrollbarAdapter.Section next = sections.get(sectionIndex);
                        setCurrentSection(next);
                        // With no chain running, the first section change ticks at once. During a
                        // running chain the change is only marked, and the pending follow-up picks
                        // it up.
                        if (autoScrollState == -1) {
                            autoScrollState = 1;
                            onAutoScrollTick();
                        } else if (autoScrollState == 1) {
                            autoScrollState = 0;
                        }
                    }

                    updateHandlePosition();
                    return true;
                }

                // Outside a drag, moves still reposition the handle but the event is not claimed.
                updateHandlePosition();
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                stopDrag(true);
            }
            break;
        }
        return false;
    }

    public void stopDrag(boolean animated) {
        if(dragging) {
            autoScrollState = -1;

            if(animated) {
                // With animation, the reversing press animator brings the handle back through
                // animateHandle(false) in its update listener.
                pressAnimator.reverse();
            } else {
                handleOffset = 0f;
                offsetRatio = 0;
                // Without animation, the offsets are cleared and the track is put straight back at
                // its resting position.
                handlePosition = maxHandlePosition;
                updateLayout(true);
            }

            touchedSectionIndex = -1;
            setCurrentSection(null);
            dragging = false;
            updateVisibility();

            // Posted so that interception comes back only after the current event is handled. The
            // dragging check skips it if a new drag has already begun.
            new Handler().post(() -> {
                // Restore touch interception only if no new drag has started meanwhile
                if(!dragging) {
                    touchInterceptor.setInterceptEnabled(true);
                    scrollbarController.updateScrolling(this, false, touchedSectionIndex);
                }
            });
        }
    }

    private void onAutoScrollTick() {
        // something went wrong, stop scrolling
        if (currentSection == null) {
            autoScrollState = -1;
            return;
        }

        if (dragging) {
            // Switches the home screen mode first, so the scroll below acts on the mode the
            // controller reports for the current section.
            HomeScreenMode mode = scrollbarController.getCurrentSectionId();
            // Change section if applicable
            if(mode != null && mode != homeScreenController.getScreenMode()) {
                homeScreenController.enterMode(mode, false);
            }

            if(currentSection.isHeader()) {
                // Header items of type 1 scroll to the top unless the home screen is already in
                // its home mode. Any other header type throws SwitchCaseException.
                if(currentSection.getItem().getType() == 1) {
                    if(!homeScreenController.isSameMode(homeScreenController.getHomeScreen())) {
                        scrollbarController.scrollToTop();
                    }
                } else {
                    throw new SwitchCaseException(currentSection.getItem().getType());
                }
            } else {
                scrollToSection(currentSection);
                scrollbarController.applyState(currentSection.getItem());
                homeScreenController.notifySavedItemsChanged();
            }
        }

        // Reposts even when not dragging, so the chain always ends through autoScrollRunnable.
        handler.postDelayed(autoScrollRunnable, 64L);
    }

    public boolean isInRightMargin(float x) {
        // Touches within tileMarginEnd of the right edge count as the right margin.
        return x >= viewWidth - tileMarginEnd;
    }

    public boolean isInLeftMargin(float x) {
        // TODO: If the side where the scroller stays cannot touch, it should return false always
        return x <= tileMargin;
    }

    public void moveHandle(int x, int y) {
        handle.moveTo(x, y);
    }

    private void updateSections() {
        if(sections.size() != 0) {
            FavoritesLayoutMetrics metrics = owner.getFavoritesLayoutMetrics();
            // The track may move between the action bar height (min) and the measured height (max
            // bottom). Its length comes from the section count, and its resting top comes from
            // computeCenteredX.
            minHandlePosition = metrics.getActionBarHeight();
            maxOffset = metrics.getMeasuredHeight();
            handleLength = metrics.getScrollbarSectionOffset(sections.size());
            maxHandlePosition = metrics.computeCenteredX(minHandlePosition, maxOffset, handleLength);
            // During a drag the track keeps following the finger. Only a resting track is moved
            // back to its home position.
            if (!dragging) {
                handlePosition = maxHandlePosition;
            }
            updateLayout(true);
        } else {
            view.invalidate();
        }
    }

    private void updateLayout(boolean invalidate) {
        if(sections.size() != 0) {
            // The strip sits at the right edge for left-to-right layouts and at the left edge for
            // RTL. It spans handleLength down from handlePosition.
            trackBounds = new RectF(
                    LauncherUtils.isRtl ? 0 : viewWidth - scrollbarWidth,
                    handlePosition,
                    LauncherUtils.isRtl ? scrollbarWidth : viewWidth,
                    handlePosition + handleLength);
            itemHeight = trackBounds.height() / sections.size();
            // Centers one line of text in each row. With a track of 400, 4 sections and a text
            // height of 40, itemHeight is 100 and the padding is 30.
            textTopPadding = (itemHeight - (textPaint.descent() - textPaint.ascent())) / 2f;
            trackLeft = trackBounds.left;
        }

        if(invalidate) {
            view.invalidate();
        }
    }

    private void updateOffsetRatio() {
        float currentX;
        float maxX;
        // A touch that started in the start margin pulls by a fixed pressedOffset. Otherwise the
        // pull is the distance from the strip's edge to the finger.
        if (touchedAtStart) {
            currentX = pressedOffset;
            maxX = currentX;
        } else {
            float c = viewWidth - halfWidth;
            currentX = LauncherUtils.isRtl ? touchX : viewWidth - touchX;
            currentX += pressedOffset;
            maxX = c - handleMargin - handleDiameter - handleMargin;
        }
        // Clamped between 0 and a maximum that keeps the handle, its diameter and both margins
        // inside the view. For example, viewWidth 1000, touchX 800 and pressedOffset 20 give 220
        // before clamping, and an offsetRatio of 0.22 after.
        handleOffset = Math.max(Math.min(currentX, maxX), 0);
        offsetRatio = handleOffset / viewWidth;
    }

    private void updateHandlePosition() {
        // Places the handle beside the track center, on the side opposite the screen edge, pushed
        // away by handleOffset. In LTR its own width is also subtracted so that its right edge
        // sits at the margin.
        handle.setX(LauncherUtils.isRtl ?
                trackLeft + trackBounds.width() / 2 + handleOffset + handleMargin :
                trackLeft + trackBounds.width() / 2 - handleOffset - handleMargin - handleDiameter);
        // Centers the handle vertically on the finger. The top inset is added, so the handle's y
        // is offset from touchY by that inset.
        handle.setY(touchY + owner.getFavoritesLayoutMetrics().getTopInset() - handleRadius);
        handle.invalidate();
    }

    void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        updateSections();
    }

    /**
     * Returns 0 above the track, the last index at or below its bottom, and -1 only when there are
     * no sections. For a height of 400, 4 sections and a touch 250 px below the top, the result is
     * 250/100 = 2.
     */
    private int sectionIndexAt(float y) {
        int count = sections.size();
        if (count == 0)
            return -1;
        if (y < trackBounds.top)
            return 0;
        y -= trackBounds.top;
        if (y >= trackBounds.height())
            return count - 1;
        return (int) (y / (trackBounds.height() / count));
    }

    private void setCurrentSection(ScrollbarAdapter.Section section) {
        currentSection = section;
        // Keeps the handle's shown item in step with the section that auto-scroll acts on.
        handle.setCurrentSection(section == null ? null : section.getItem());
    }

    private void animateHandle(boolean useRelativePosition) {
        if (dragging) {
            // Above the track, the top follows the finger down to minHandlePosition. Below it, the
            // bottom follows the finger up to maxOffset. A touch inside the track leaves it in
            // place.
            if (touchY < handlePosition) {
                // Up
                float position = Math.max(minHandlePosition, touchY);
                // LauncherUtils.lerp weights the target against the resting position by
                // pressProgress, so the track slides toward the finger as the press animation
                // runs.
                handlePosition = (int) LauncherUtils.lerp(maxHandlePosition, position, pressProgress);
                updateLayout(useRelativePosition);
            } else if (touchY > handlePosition + handleLength) {
                // Down
                float position = Math.min(maxOffset, touchY) - handleLength;
                handlePosition = (int) LauncherUtils.lerp(maxHandlePosition, position, pressProgress);
                updateLayout(useRelativePosition);
            }
        } else {
            // Outside a drag, the reversing press animation uses pressProgress as the weight from
            // the current position back toward maxHandlePosition.
            handlePosition = (int) LauncherUtils.lerp(maxHandlePosition, handlePosition, pressProgress);
            updateLayout(useRelativePosition);
        }
    }

    @Override
    public void onMetricsChanged(FavoritesLayoutMetrics metrics) {
        // The top padding becomes the offset used by scrollToSection and scrollToPosition.
        scrollOffset = metrics.getTopPadding();
        updateSections();
    }
}
