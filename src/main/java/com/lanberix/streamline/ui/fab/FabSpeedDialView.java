/*
 * A vertical layout that inflates a speed dial: a main floating button that toggles a scrollable
 * column of action chips, and an optional quick-action button shown only while the dial is closed.
 * setMenu rebuilds the chips from a menu's actions and resets everything to closed. toggle then
 * calls either open or close. open spins the button and posts a deferred show that waits until the
 * scroll view has a height. close saves the scroll offset and fades the visible chips out. A
 * generation counter lets late hide callbacks detect that a newer open or close happened. While
 * open, the sensor orientation listener, measure-time orientation checks and configuration changes
 * all force an instant close, and the host window's rotation animation stays a jump cut until a
 * close path restores it.
 */
package com.lanberix.streamline.ui.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanberix.streamline.R;

import java.util.List;

public class FabSpeedDialView extends LinearLayout {

    private static final int CHIP_ANIMATION_DURATION_MS = 200;
    private static final int CHIP_STAGGER_MS = 60;
    /**
     * Distance chips slide up from when shown and back down to when hidden, converted to pixels
     * with dp().
     */
    private static final int CHIP_TRANSLATE_DP = 24;
    private static final int CHIP_HEIGHT_DP = 53;
    private static final int CHIP_MARGIN_BOTTOM_DP = 16;
    private static final int CHIP_ICON_SIZE_DP = 20;
    private static final int CHIP_ICON_MARGIN_END_DP = 8;
    private static final int CHIP_LABEL_PADDING_DP = 32;
    private static final Typeface CHIP_TYPEFACE = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final FastOutSlowInInterpolator INTERPOLATOR = new FastOutSlowInInterpolator();
    private static final int ROTATION_DURATION_MS = 350;

    /**
     * Cap on reposts of the show runnable while the scroll view still reports zero height; after
     * the cap it runs anyway with a zero viewport.
     */
    private static final int VIEWPORT_READY_MAX_RETRIES = 10;

    public interface OnStateChangeListener {
        void onOpen();
        void onClose();
    }

    private NestedScrollView bubblesScrollView;
    private LinearLayout bubblesContainer;
    private ImageButton quickActionButton;
    private FloatingActionButton fab;
    private FrameLayout bubblesFrame;
    private OrientationEventListener orientationEventListener;

    private boolean quickActionSet = false;
    /**
     * Null until the first non-null setMenu; toggle does nothing while it is null.
     */
    private FabMenu currentMenu = null;
    /**
     * Non-null from the moment a show is posted until it runs or is removed; close uses it to tell
     * whether the saved scroll position has been applied yet.
     */
    private Runnable pendingShowRunnable = null;
    private boolean isOpen = false;
    @Nullable
    private OnStateChangeListener stateChangeListener;

    /**
     * Running rotation animator for the main button, or null; its end listener clears it.
     */
    private ObjectAnimator fabIconAnimator = null;

    /**
     * Bumped by open, close and closeInstant; the deferred hide in close compares it with its
     * captured value, so a stale hide cannot hide the frame after a reopen.
     */
    private int hideGeneration = 0;

    /**
     * -1 means nothing is saved, so the next show scrolls to the bottom of the chip list.
     */
    private int savedScrollY = -1;

    private int navBarInsetPx = 0;

    /**
     * Null until a measure or open sees a non-zero root size; the orientation listener ignores
     * every event while it is null.
     */
    @Nullable
    private Boolean lastIsLandscape = null;

    private int viewportReadyRetries = 0;

    public FabSpeedDialView(Context context) {
        super(context);
        init(context);
    }

    public FabSpeedDialView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FabSpeedDialView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors: inflates the layout into this view, wires the main button
     * to toggle, refreshes chip alphas on scroll, and registers the orientation and inset
     * listeners.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.END);

        LayoutInflater.from(context).inflate(R.layout.view_fab_speed_dial, this, true);

        bubblesScrollView = findViewById(R.id.bubblesScrollView);
        bubblesContainer = findViewById(R.id.bubblesContainer);
        quickActionButton = findViewById(R.id.quickActionButton);
        fab = findViewById(R.id.fab);
        bubblesFrame = findViewById(R.id.bubblesFrame);

        fab.setOnClickListener(v -> toggle());

        // Recomputes chip alphas on each scroll, so chips partly outside the viewport fade by how
        // much of them is visible.
        bubblesScrollView.setOnScrollChangeListener(
                (NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> updateFadeIndicators());

        // Reads the device sensor rather than the configuration; it is enabled only by
        // showChipsWithStagger and disabled on every close path and on detach.
        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN || !isOpen || lastIsLandscape == null) return;
                // Angles near 90 or 270 count as landscape and angles near 0 as portrait. The
                // bands 31–59, 121–239 and 301–329 match neither, so they never close the dial.
                // For example, tilting from portrait to 45 keeps it open, but tilting to 80 closes
                // it.
                boolean newLandscape = (orientation >= 60 && orientation <= 120)
                        || (orientation >= 240 && orientation <= 300);
                boolean newPortrait = (orientation <= 30 || orientation >= 330);
                boolean crossedBoundary = (lastIsLandscape && newPortrait) || (!lastIsLandscape && newLandscape);
                if (crossedBoundary) closeInstant();
            }
        };

        // Track the bottom system inset so the bubbles area ends above the navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            int bottom = insets.getSystemWindowInsetBottom();
            // Only a changed inset triggers requestLayout, because onMeasure subtracts this value
            // from the available height.
            if (bottom != navBarInsetPx) {
                navBarInsetPx = bottom;
                requestLayout();
            }
            return insets;
        });
    }

    // --- Public API ---

    public void setQuickAction(int iconResId, View.OnClickListener listener) {
        quickActionButton.setImageResource(iconResId);
        quickActionButton.setOnClickListener(listener);
        // Stays hidden while the dial is open; each close path shows it again from quickActionSet.
        quickActionButton.setVisibility(isOpen ? GONE : VISIBLE);
        quickActionSet = true;
    }

    public void clearQuickAction() {
        quickActionButton.setVisibility(GONE);
        quickActionButton.setOnClickListener(null);
        quickActionSet = false;
    }

    /**
     * Set the system rotation animation on the host Activity's window.
     * Walks the context wrapper chain to find the Activity, since the view may be
     * inflated with a ContextThemeWrapper.
     */
    private void applyRotationAnimation(int rotationAnimation) {
        Context ctx = getContext();
        // If no Activity is found anywhere in the chain, the loop ends without changing the
        // window.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                Window window = ((Activity) ctx).getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // Writes the attributes only when the value differs, so the repeated calls on each
                // open and close leave the window alone when nothing changes.
                if (lp.rotationAnimation != rotationAnimation) {
                    lp.rotationAnimation = rotationAnimation;
                    window.setAttributes(lp);
                }
                return;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
    }

    public boolean hasQuickAction() {
        return quickActionSet;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Use the root view's height as the available height, falling back to the display height.
        View root = getRootView();
        int rootHeight = root != null ? root.getHeight() : 0;
        int rootWidth = root != null ? root.getWidth() : 0;
        int deviceH = getContext().getResources().getDisplayMetrics().heightPixels;
        // If the orientation changed since the last measure, invalidate any stale
        // scroll position saved from the previous orientation.
        if (rootWidth > 0 && rootHeight > 0) {
            // A square root view counts as portrait.
            boolean nowLandscape = rootWidth > rootHeight;
            Boolean prev = lastIsLandscape;
            if (prev != null && nowLandscape != prev) {
                savedScrollY = -1;
                // Orientation changed while open — force-close without animation.
                if (isOpen) {
                    bubblesFrame.setVisibility(GONE);
                    closeInstant();
                }
            }
            lastIsLandscape = nowLandscape;
        }
        int available = rootHeight > 0 ? rootHeight : deviceH;
        // Subtract nav bar inset so the bubbles area ends above the navigation bar
        available = Math.max(0, available - navBarInsetPx);
        // Worked example: a 1000×2000 root with a 100 px nav inset gives 1900 available and a cap
        // of 1330. If the parent demands exactly 1200, the cap drops to 1200, and children are
        // then measured AT_MOST that height.
        int maxBubblesH = (int) (available * 0.70f);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            maxBubblesH = Math.min(maxBubblesH, MeasureSpec.getSize(heightMeasureSpec));
        }
        int constrainedSpec = MeasureSpec.makeMeasureSpec(maxBubblesH, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, constrainedSpec);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Closes before the change is passed on, so no open state or running chip animation is
        // carried into the new configuration.
        if (isOpen) {
            closeInstant();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Set the FAB menu content.
     * Cancels any running animations and resets the dial to its closed state before
     * rebuilding the chips.
     */
    public void setMenu(@Nullable FabMenu menu) {
        // A null menu is ignored, leaving the current chips and state untouched.
        if (menu == null) return;

        if (pendingShowRunnable != null) {
            bubblesScrollView.removeCallbacks(pendingShowRunnable);
            pendingShowRunnable = null;
        }
        for (int i = 0; i < bubblesContainer.getChildCount(); i++) {
            bubblesContainer.getChildAt(i).animate().cancel();
        }
        fab.animate().cancel();
        if (fabIconAnimator != null) {
            // Listeners are removed before cancel; otherwise cancel would run onAnimationEnd and
            // set an icon and rotation over the reset below.
            fabIconAnimator.removeAllListeners();
            fabIconAnimator.cancel();
            fabIconAnimator = null;
        }
        boolean wasOpen = isOpen;
        isOpen = false;
        fab.setRotation(0);
        fab.setImageResource(R.drawable.ic_more_vert_white_24dp);
        bubblesFrame.setVisibility(GONE);
        quickActionButton.setVisibility(quickActionSet ? VISIBLE : GONE);
        orientationEventListener.disable();
        applyRotationAnimation(WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE);
        // onClose fires only if the dial was open, so a menu swap while closed reports nothing.
        if (wasOpen) {
            if (stateChangeListener != null) {
                stateChangeListener.onClose();
            }
        }

        // Forget the saved scroll position when the menu changes
        if (currentMenu != menu) savedScrollY = -1;
        currentMenu = menu;

        bubblesContainer.removeAllViews();

        List<FabAction> items = menu.getActions();
        // Adds actions last-first, so for actions A, B, C the container holds C, B, A and the
        // first action is the last child.
        for (int i = items.size() - 1; i >= 0; i--) {
            View chip = createChip(items.get(i));
            bubblesContainer.addView(chip);
        }
    }

    /** Toggle open/close state. */
    public void toggle() {
        if (currentMenu == null) return;
        if (isOpen) close(); else open();
    }

    public void close() {
        if (!isOpen) return;
        isOpen = false;
        if (stateChangeListener != null) {
            stateChangeListener.onClose();
        }

        // Save scroll position only if the show runnable has already run; otherwise the
        // scroll position hasn't been restored yet and the previously saved value is kept.
        if (pendingShowRunnable == null) {
            savedScrollY = bubblesScrollView.getScrollY();
        }

        float currentFabRot = fab.getRotation();
        // Spins forward to the next multiple of 360. From 90, the resting angle after open, the
        // delta is 270 and the target is 360, which the end listener stores as 0. Caught mid-spin
        // at 200, the target is also 360. Within 1 degree of a whole turn, a full extra turn is
        // made instead.
        float deltaToZero = (currentFabRot % 360f) < 1f ? 360f : (360f - (currentFabRot % 360f));
        float rotationStart = fab.getRotation();
        animateFabIcon(rotationStart + deltaToZero, R.drawable.ic_more_vert_white_24dp);

        quickActionButton.setVisibility(quickActionSet ? VISIBLE : GONE);

        // Captured so the end action can tell whether open or closeInstant ran before the chips
        // finished fading.
        int gen = ++hideGeneration;

        // The callback may run synchronously inside this call when no chip needs to fade.
        hideChipsWithStagger(() -> {
            if (hideGeneration == gen) {
                bubblesFrame.setVisibility(GONE);
                orientationEventListener.disable();
                applyRotationAnimation(WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE);
            }
        });
    }

    /**
     * Synchronous close for orientation and configuration changes: cancels the pending show, the
     * rotation and every chip animation, and applies the closed state at once without saving the
     * scroll position.
     */
    private void closeInstant() {
        if (!isOpen) return;
        isOpen = false;
        // Invalidates any deferred hide still waiting from an earlier animated close.
        hideGeneration++;
        if (pendingShowRunnable != null) {
            bubblesScrollView.removeCallbacks(pendingShowRunnable);
            pendingShowRunnable = null;
        }
        if (fabIconAnimator != null) {
            // Listeners are kept here, so cancel runs the end listener, which sets the rotation
            // and icon from the old target before the lines below reset them to 0 and the menu
            // icon.
            fabIconAnimator.cancel();
            fabIconAnimator = null;
        }
        fab.animate().cancel();
        // Cancel any in-flight chip animations before hiding the bubbles frame.
        for (int i = 0; i < bubblesContainer.getChildCount(); i++) {
            bubblesContainer.getChildAt(i).animate().cancel();
        }
        fab.setRotation(0);
        fab.setImageResource(R.drawable.ic_more_vert_white_24dp);
        bubblesFrame.setVisibility(GONE);
        quickActionButton.setVisibility(quickActionSet ? VISIBLE : GONE);
        orientationEventListener.disable();
        applyRotationAnimation(WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE);
        if (stateChangeListener != null) {
            stateChangeListener.onClose();
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOnStateChangeListener(@Nullable OnStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    // --- Private open/close internals ---

    private void open() {
        // Capture the current orientation from the root view's dimensions.
        View rootV = getRootView();
        if (rootV != null && rootV.getWidth() > 0 && rootV.getHeight() > 0) {
            lastIsLandscape = rootV.getWidth() > rootV.getHeight();
        }

        isOpen = true;
        // Invalidates a deferred hide from a close whose chips are still fading, so it cannot hide
        // the frame this open shows.
        hideGeneration++;

        float currentFabRot = fab.getRotation();
        // Spins forward to one full turn plus 90° past the current turn: from 0 the target is 450,
        // stored as 90 when the animation ends.
        float rotationTarget = currentFabRot + 450f - (currentFabRot % 360f);
        animateFabIcon(rotationTarget, R.drawable.ic_close_white_24dp);

        quickActionButton.setVisibility(GONE);

        showChipsWithStagger();

        if (stateChangeListener != null) {
            stateChangeListener.onOpen();
        }
    }

    private void animateFabIcon(float targetRotation, int iconResAtEnd) {
        // Starts from the button's current angle, so an interrupted spin continues from where it
        // stopped instead of jumping.
        float startRotation = fab.getRotation();

        // Tear down any existing animator, dropping its listeners first
        if (fabIconAnimator != null) {
            fabIconAnimator.removeAllListeners();
            fabIconAnimator.cancel();
            fabIconAnimator = null;
        }

        fabIconAnimator = ObjectAnimator.ofFloat(fab, View.ROTATION, startRotation, targetRotation);
        fabIconAnimator.setDuration(ROTATION_DURATION_MS);
        fabIconAnimator.setInterpolator(INTERPOLATOR);
        fabIconAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Keeps the stored angle within one turn between animations: 450 becomes 90 and
                // 360 becomes 0.
                fab.setRotation(targetRotation % 360f);
                fab.setImageResource(iconResAtEnd);
                fabIconAnimator = null;
            }
        });
        fabIconAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the sensor listener, drops the posted show and stops the rotation without its
        // end listener; isOpen and the other state fields are left as they are.
        orientationEventListener.disable();
        if (pendingShowRunnable != null) {
            bubblesScrollView.removeCallbacks(pendingShowRunnable);
            pendingShowRunnable = null;
        }
        if (fabIconAnimator != null) {
            fabIconAnimator.removeAllListeners();
            fabIconAnimator.cancel();
            fabIconAnimator = null;
        }
        fab.animate().cancel();
    }

    /**
     * Animate chips sliding up from below with a stagger, starting from the bottom chip.
     * Each chip fades to the alpha matching how much of it lies inside the viewport.
     */
    private void showChipsWithStagger() {
        float translateDp = dp(CHIP_TRANSLATE_DP);
        int count = bubblesContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View chip = bubblesContainer.getChildAt(i);
            // Every chip starts transparent and offset downward, so none shows its previous state
            // before the deferred animation starts.
            chip.animate().cancel();
            chip.setAlpha(0f);
            chip.setTranslationY(translateDp);
        }

        // Jump-cut rotation applies only while open; every close path sets the rotate animation
        // back.
        applyRotationAnimation(WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT);
        // Enabled only when the sensor can report angles; without it, only measure and
        // configuration changes close the dial on rotation.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        bubblesFrame.setVisibility(VISIBLE);

        // Defer the scroll restore and animation until the scroll view has been laid out.
        viewportReadyRetries = 0;
        pendingShowRunnable = () -> {
            int viewportH = bubblesScrollView.getHeight();
            // The post-increment lets the runnable repost itself at most ten times; on the
            // eleventh zero-height run it proceeds with a viewport of 0.
            if (viewportH == 0 && viewportReadyRetries++ < VIEWPORT_READY_MAX_RETRIES) {
                // Not laid out yet — try again, up to the retry cap.
                bubblesScrollView.post(this.pendingShowRunnable);
                return;
            }
            viewportReadyRetries = 0;
            pendingShowRunnable = null;
            // Restore the saved scroll position, or scroll to the bottom if there is none.
            bubblesScrollView.scrollTo(0, savedScrollY < 0 ? bubblesContainer.getHeight() : savedScrollY);
            int scrollY = bubblesScrollView.getScrollY();
            float[] alphas = computeAlphasWithHints(scrollY, viewportH);
            int animStagger = 0;
            // Walks from the last child upward, so the first action animates first. Only animated
            // chips advance the stagger, so three visible chips get delays of 0, 60 and 120 ms.
            for (int i = count - 1; i >= 0; i--) {
                View chip = bubblesContainer.getChildAt(i);
                float finalAlpha = alphas[i];
                chip.setAlpha(0f);
                int childBottom = chip.getBottom();
                // Chips entirely above the visible area are set directly without animation.
                boolean fullyAbove = childBottom <= scrollY;
                if (fullyAbove) {
                    chip.setAlpha(finalAlpha);
                    chip.setTranslationY(0f);
                } else {
                    chip.animate()
                            .alpha(finalAlpha)
                            .translationY(0f)
                            .setDuration(CHIP_ANIMATION_DURATION_MS)
                            .setStartDelay((long) animStagger * CHIP_STAGGER_MS)
                            .setInterpolator(INTERPOLATOR)
                            .start();
                    animStagger++;
                }
            }
        };
        bubblesScrollView.post(pendingShowRunnable);
    }

    /**
     * Fade visible chips out and slide them back down.
     * Calls {@code onDone} when the last visible chip has finished fading.
     */
    private void hideChipsWithStagger(Runnable onDone) {
        // If the show-animation hasn't even started yet, skip straight to hidden state.
        if (pendingShowRunnable != null) {
            bubblesScrollView.removeCallbacks(pendingShowRunnable);
            pendingShowRunnable = null;
            bubblesFrame.setVisibility(GONE);
            // Runs the callback before close returns, so the generation check still matches and
            // the frame is hidden at once.
            onDone.run();
            return;
        }

        int count = bubblesContainer.getChildCount();
        if (count == 0) {
            onDone.run();
            return;
        }

        float translateDp = dp(CHIP_TRANSLATE_DP);

        // Find the index of the last chip that is currently visible (alpha > 0).
        int lastVisibleIndex = -1;
        // All fades share the same duration and zero delay, so attaching the callback to exactly
        // one animating chip, the last with alpha above 0, makes onDone run once.
        for (int i = count - 1; i >= 0; i--) {
            if (bubblesContainer.getChildAt(i).getAlpha() > 0f) {
                lastVisibleIndex = i;
                break;
            }
        }

        // Nothing visible — snap to hidden.
        if (lastVisibleIndex == -1) {
            for (int i = 0; i < count; i++) {
                View chip = bubblesContainer.getChildAt(i);
                chip.animate().cancel();
                chip.setTranslationY(translateDp);
            }
            onDone.run();
            return;
        }

        for (int i = 0; i < count; i++) {
            View chip = bubblesContainer.getChildAt(i);
            chip.animate().cancel();

            // Chips pushed fully outside the viewport already have alpha 0 from the fade
            // indicators, so they are repositioned without animating.
            if (chip.getAlpha() <= 0f) {
                // Already invisible; just reset its position.
                chip.setTranslationY(translateDp);
                continue;
            }

            ViewPropertyAnimator anim = chip.animate()
                    .alpha(0f)
                    .translationY(translateDp)
                    .setDuration(CHIP_ANIMATION_DURATION_MS)
                    .setStartDelay(0)
                    .setInterpolator(INTERPOLATOR);

            if (i == lastVisibleIndex) {
                // A ViewPropertyAnimator end action does not run when its animation is cancelled,
                // so a reopen that cancels chip animations also skips this callback.
                anim.withEndAction(onDone::run);
            }
            anim.start();
        }
    }

    // --- Chip factory ---

    private View createChip(FabAction action) {
        // Builds one chip in code: a background, a fixed 53 dp height, end alignment and a 16 dp
        // gap below it.
        Context context = getContext();
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setBackgroundResource(R.drawable.bg_fab_bubble);

        LayoutParams chipLp = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(CHIP_HEIGHT_DP));
        chipLp.bottomMargin  = dp(CHIP_MARGIN_BOTTOM_DP);
        chipLp.gravity       = Gravity.END;
        chip.setLayoutParams(chipLp);

        // An icon id of 0 means no icon, and only the label is added.
        if (action.iconResId != 0) {
            ImageView icon = new ImageView(context);
            int iconSize = dp(CHIP_ICON_SIZE_DP);
            LayoutParams iconLp = new LayoutParams(iconSize, iconSize);
            iconLp.setMarginEnd(dp(CHIP_ICON_MARGIN_END_DP));
            icon.setLayoutParams(iconLp);
            icon.setImageResource(action.iconResId);
            chip.addView(icon);
        }

        TextView label = new TextView(context, null, 0);
        label.setText(action.label);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(14f);
        label.setTypeface(CHIP_TYPEFACE);
        LayoutParams labelLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelLp.setMarginStart(dp(CHIP_LABEL_PADDING_DP));
        labelLp.setMarginEnd(dp(CHIP_LABEL_PADDING_DP));
        label.setLayoutParams(labelLp);
        chip.addView(label);

        // Closes the dial before calling the action's listener, so the listener already sees
        // isOpen as false; a null listener just closes.
        chip.setOnClickListener(v -> {
            close();
            if (action.listener != null) {
                action.listener.onClick(v);
            }
        });

        return chip;
    }

    // --- Fade indicator ---

    /**
     * Alpha for a chip: fraction of its height that falls within the visible viewport.
     * 0.0 = fully outside, 1.0 = fully inside.
     */
    private float computeChipAlpha(View chip, int scrollY, int viewportH) {
        int chipH = chip.getHeight();
        // Zero height means the chip is not laid out yet, and it is treated as fully visible.
        if (chipH == 0) return 1f;
        int chipTop = chip.getTop();
        int chipBottom = chip.getBottom();
        int visibleTop = Math.max(chipTop, scrollY);
        int visibleBottom = Math.min(chipBottom, scrollY + viewportH);
        int visible = Math.max(0, visibleBottom - visibleTop);
        // Worked example: a chip spanning 100–200 with scrollY 150 and viewport 400 shows rows
        // 150–200, so 50/100 gives alpha 0.5.
        return (float) visible / chipH;
    }

    private void updateFadeIndicators() {
        int scrollY = bubblesScrollView.getScrollY();
        int viewportH = bubblesScrollView.getHeight();
        float[] alphas = computeAlphasWithHints(scrollY, viewportH);
        // The array has one entry per container child, so the index maps straight to the chip.
        for (int i = 0; i < alphas.length; i++) {
            bubblesContainer.getChildAt(i).setAlpha(alphas[i]);
        }
    }

    /**
     * Returns final alpha per chip, with hinting at both viewport edges:
     * when a chip at the edge is less than half visible, its fully visible
     * neighbour is dimmed to that chip's alpha plus 0.5.
     */
    private float[] computeAlphasWithHints(int scrollY, int viewportH) {
        int n = bubblesContainer.getChildCount();
        float[] alphas = new float[n];
        for (int i = 0; i < n; i++) {
            alphas[i] = computeChipAlpha(bubblesContainer.getChildAt(i), scrollY, viewportH);
        }

        // Forward pass: top edge of the viewport.
        for (int i = 0; i < n - 1; i++) {
            // The walk stops at the first fully visible chip. For example, alphas [0, 0.2, 1, 1]
            // reach i=1, whose neighbour is full while 0.2 is under half, so the result is [0,
            // 0.2, 0.7, 1]. With [0.6, 1] nothing changes, and if no chip is fully visible the
            // pass changes nothing.
            if (alphas[i] >= 1f) break;
            if (alphas[i + 1] >= 1f) {
                if (alphas[i] < 0.5f) alphas[i + 1] = alphas[i] + 0.5f;
                break;
            }
        }

        // Backward pass: bottom edge of the viewport.
        for (int i = n - 1; i > 0; i--) {
            // Mirror of the forward pass from the last chip: [1, 1, 0.3] becomes [1, 0.8, 0.3]. It
            // sees any value the forward pass already lowered, so a chip dimmed there no longer
            // counts as fully visible.
            if (alphas[i] >= 1f) break;
            if (alphas[i - 1] >= 1f) {
                if (alphas[i] < 0.5f) alphas[i - 1] = alphas[i] + 0.5f;
                break;
            }
        }

        return alphas;
    }

    // --- Helpers ---

    private int dp(int dp) {
        // Rounds dp times display density to the nearest pixel; at density 2.75, 53 dp is 145.75,
        // which gives 146 px.
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }
}
