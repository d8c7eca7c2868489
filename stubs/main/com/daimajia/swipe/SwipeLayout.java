/*
 * Stand-in for com.daimajia:androidswipelayout's SwipeLayout (not served by any registry):
 * a FrameLayout whose first child is the bottom view and whose last child is the surface.
 * Swiping left slides the surface left by the bottom view's width to reveal it; swiping
 * right slides it back.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    /**
     * The library's SwipeListener also declares onStartOpen, onStartClose, onUpdate and
     * onHandRelease. This stub's interface has only onOpen and onClose.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    public interface DoubleClickListener {
        void onDoubleClick(SwipeLayout layout, boolean surface);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final int touchSlop;
    private final GestureDetector gestureDetector;
    private DoubleClickListener doubleClickListener;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    /**
     * The attrs reach only FrameLayout here, so this stub reads no drag edge or show mode from
     * XML. The library reads both from its styleable attributes.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener == null) {
                    return false;
                }
                View surface = getSurfaceView();
                boolean onSurface = false;
                if (surface != null) {
                    Rect rect = new Rect();
                    surface.getHitRect(rect);
                    onSurface = rect.contains((int) e.getX(), (int) e.getY());
                }
                doubleClickListener.onDoubleClick(SwipeLayout.this, onSurface);
                return true;
            }
        });
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        applyState();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void setOnDoubleClickListener(DoubleClickListener listener) {
        doubleClickListener = listener;
    }

    /**
     * open() and close() in this stub jump straight to the end position. The library's open() and
     * close() animate the surface smoothly by default.
     */
    public void open() {
        boolean changed = !open;
        open = true;
        applyState();
        if (changed) {
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onOpen(this);
            }
        }
    }

    public void close() {
        boolean changed = open;
        open = false;
        applyState();
        if (changed) {
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onClose(this);
            }
        }
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        applyState();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            // The bottom view sits against the right edge, where the surface uncovers it.
            int edge = right - left - getPaddingRight();
            bottomView.layout(edge - bottomView.getMeasuredWidth(), bottomView.getTop(),
                    edge, bottomView.getBottom());
        }
        if (!dragging) {
            applyState();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || checkStartDrag(ev);
            default:
                dragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || checkStartDrag(ev)) {
                    setSurfaceOffset(clampOffset(startOffset + ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float dx = ev.getX() - downX;
                    // On release, any leftward movement opens the row and any rightward movement
                    // closes it. The library decides instead from the release velocity and how far
                    // the surface was dragged.
                    if (dx < 0) {
                        open();
                    } else if (dx > 0) {
                        close();
                    } else {
                        applyState();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                applyState();
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        View surface = getSurfaceView();
        startOffset = surface != null ? surface.getTranslationX() : 0;
    }

    private boolean checkStartDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dx > touchSlop && dx > dy) {
            dragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            View bottomView = getBottomView();
            if (bottomView != null) {
                bottomView.setVisibility(VISIBLE);
            }
        }
        return dragging;
    }

    private float clampOffset(float offset) {
        View bottomView = getBottomView();
        int width = bottomView != null ? bottomView.getWidth() : 0;
        return Math.max(-width, Math.min(0, offset));
    }

    private void applyState() {
        View bottomView = getBottomView();
        int width = bottomView != null ? bottomView.getWidth() : 0;
        setSurfaceOffset(open ? -width : 0);
        if (bottomView != null) {
            bottomView.setVisibility(open ? VISIBLE : INVISIBLE);
        }
    }

    private void setSurfaceOffset(float offset) {
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(offset);
        }
        View bottomView = getBottomView();
        if (bottomView != null) {
            // PullOut drags the bottom view in with the surface; LayDown leaves it in place.
            bottomView.setTranslationX(showMode == ShowMode.PullOut ? bottomView.getWidth() + offset : 0);
        }
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }
}
