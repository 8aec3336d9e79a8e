/*
 * Lays out a handle and a content child as one column whose position is a single number, the
 * handle's top, which a drag or a ValueAnimator changes. Resting positions come from the opened
 * flag: 0 when open, the view height minus the handle height when closed. While a drag or
 * animation runs, movingTop overrides them, and layoutChildren places both children from whichever
 * value currentTop yields. open() and close() jump at once, animateOpen() and animateClose() glide
 * there, and a released drag starts such an animation; the listeners fire only when opened
 * actually flips.
 */
package com.ellerix.slidingdrawerandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * A drawer that slides up from the bottom of its own area. It has two children named in the
 * layout like android.widget.SlidingDrawer's: android:handle (always visible) and
 * android:content (below the handle). Closed, the handle rests on the bottom edge and the content
 * is hidden; open, the handle is at the top and the content fills the rest.
 *
 * Taps on the handle are left to the handle itself; a vertical drag on it moves the drawer and,
 * on release, it settles open or closed, whichever is nearer.
 */
public class IMSlidingDrawer extends ViewGroup {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int ANIMATION_DURATION_MS = 250;

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private final int handleId;
    private final int contentId;
    /**
     * Resolved in onFinishInflate; measuring, layout and every movement method dereference them,
     * so none of those may run before inflation finishes.
     */
    private View handle;
    private View content;

    /**
     * Changed only by openDrawer and closeDrawer, so during a drag or animation it keeps the old
     * state and flips only when the motion settles.
     */
    private boolean opened = false;
    // Top of the handle while it is dragged or animated; -1 when it rests at its state's place.
    private int movingTop = -1;
    /**
     * The running animation, or null; onAnimationEnd compares itself with this field to tell a
     * normal finish from a cancel by stopMoving.
     */
    private ValueAnimator animator;

    private final int touchSlop;
    /**
     * tracking turns true once a drag is claimed; downY and downTop hold the finger and the handle
     * top at ACTION_DOWN, and each move places the handle at downTop plus the finger's travel.
     */
    private boolean tracking = false;
    private float downY;
    private int downTop;

    private OnDrawerOpenListener onDrawerOpenListener;
    private OnDrawerCloseListener onDrawerCloseListener;

    public IMSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IMSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getAttributeResourceValue gives the default 0 when the attribute is absent or not a
        // resource reference, so both ids must be real references.
        handleId = attrs != null ? attrs.getAttributeResourceValue(ANDROID_NS, "handle", 0) : 0;
        contentId = attrs != null ? attrs.getAttributeResourceValue(ANDROID_NS, "content", 0) : 0;
        if (handleId == 0) {
            throw new IllegalArgumentException("The handle attribute is required and must refer to a valid child.");
        }
        if (contentId == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handleId);
        content = findViewById(contentId);
        if (handle == null) {
            throw new IllegalArgumentException("The handle attribute must refer to an existing child.");
        }
        if (content == null) {
            throw new IllegalArgumentException("The content attribute must refer to an existing child.");
        }
        // The drawer starts closed, matching opened being false.
        content.setVisibility(View.GONE);
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        onDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        onDrawerCloseListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        // Stopping first clears the animator, so the cancelled animation's onAnimationEnd returns
        // early instead of settling the drawer back to its target.
        stopMoving();
        openDrawer();
        invalidate();
        requestLayout();
    }

    public void close() {
        stopMoving();
        closeDrawer();
        invalidate();
        requestLayout();
    }

    public void animateOpen() {
        animateTo(true);
    }

    public void animateClose() {
        animateTo(false);
    }

    private void openDrawer() {
        // Set before the early return: an animation that returns to the open place starts already
        // open, so the state is unchanged but visibility must still be right.
        content.setVisibility(View.VISIBLE);
        if (opened) {
            return;
        }
        opened = true;
        if (onDrawerOpenListener != null) {
            onDrawerOpenListener.onDrawerOpened();
        }
    }

    private void closeDrawer() {
        // An animation back to the closed place starts closed and made the content visible, so it
        // is hidden here even though opened does not change.
        content.setVisibility(View.GONE);
        if (!opened) {
            return;
        }
        opened = false;
        if (onDrawerCloseListener != null) {
            onDrawerCloseListener.onDrawerClosed();
        }
    }

    private int openTop() {
        return 0;
    }

    private int closedTop() {
        // For example, an 800 px view with a 60 px handle gives 740; before the first layout
        // getHeight is 0, so this is 0 too.
        return Math.max(0, getHeight() - handle.getMeasuredHeight());
    }

    private int currentTop() {
        // Tops are clamped to at least 0, so the -1 marker never clashes with a real position.
        if (movingTop >= 0) {
            return movingTop;
        }
        return opened ? openTop() : closedTop();
    }

    private void stopMoving() {
        if (animator != null) {
            // The field is cleared before cancel so that the onAnimationEnd that cancel triggers
            // sees another animator and skips settling.
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
        movingTop = -1;
    }

    private void animateTo(final boolean open) {
        // Read before stopMoving, which resets movingTop and would make the animation start from
        // the resting place instead of where the handle is.
        int from = currentTop();
        stopMoving();
        int to = open ? openTop() : closedTop();
        // The content shows while the drawer moves.
        content.setVisibility(View.VISIBLE);
        final ValueAnimator thisAnimator = ValueAnimator.ofInt(from, to);
        thisAnimator.setDuration(ANIMATION_DURATION_MS);
        thisAnimator.setInterpolator(new DecelerateInterpolator());
        thisAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveHandle((Integer) animation.getAnimatedValue());
            }
        });
        thisAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator != thisAnimator) {
                    // Cancelled by a later call, which takes over.
                    return;
                }
                animator = null;
                movingTop = -1;
                if (open) {
                    openDrawer();
                } else {
                    closeDrawer();
                }
                requestLayout();
                invalidate();
            }
        });
        animator = thisAnimator;
        // Set before start so currentTop reports the start position, not the resting one, until
        // the first update arrives.
        movingTop = from;
        thisAnimator.start();
    }

    private void moveHandle(int top) {
        // Clamped between the two ends: a drag to -30 gives 0, and on an 800 px view with a 60 px
        // handle, 900 gives 740.
        movingTop = Math.max(openTop(), Math.min(closedTop(), top));
        layoutChildren(movingTop);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // The content gets exactly the space below an open handle, 800 - 60 = 740 in the example
        // above, so open it reaches the bottom edge and closed it lies below the view's bounds.
        int contentHeight = Math.max(0, height - handle.getMeasuredHeight());
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(currentTop());
    }

    private void layoutChildren(int handleTop) {
        int width = getWidth();
        // Centres the handle horizontally; if it is wider than the view it starts at 0.
        int handleLeft = Math.max(0, (width - handle.getMeasuredWidth()) / 2);
        int handleBottom = handleTop + handle.getMeasuredHeight();
        handle.layout(handleLeft, handleTop, handleLeft + handle.getMeasuredWidth(), handleBottom);
        content.layout(0, handleBottom, width, handleBottom + content.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = false;
                downY = event.getY();
                downTop = currentTop();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only a press within the handle's vertical span counts (the x position is not
                // checked), and only after it moves farther than touchSlop; until then the
                // children keep the gesture, so taps reach the handle.
                if (!tracking && downY >= downTop && downY <= downTop + handle.getHeight()
                        && Math.abs(event.getY() - downY) > touchSlop) {
                    // A drag that began on the handle: the drawer takes it from here.
                    stopMoving();
                    content.setVisibility(View.VISIBLE);
                    tracking = true;
                }
                // Returning true takes the rest of the gesture from the children, which then
                // receive ACTION_CANCEL.
                return tracking;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a claimed drag the drawer consumes nothing, so touches that no child takes pass
        // on to the parent.
        if (!tracking) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveHandle(downTop + (int) (event.getY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                // Settles at the nearer end: with ends 0 and 740 the midpoint is 370, so a release
                // at 300 opens and one at 400 closes.
                animateTo(currentTop() < (openTop() + closedTop()) / 2);
                return true;
            default:
                return true;
        }
    }
}
