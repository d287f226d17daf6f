/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout 1.2.0), which is not served.
 * Only the members the app calls, under the shrinker's names it calls them by:
 * a(DragEdge, View) = addDrag, a(SwipeListener) = addSwipeListener, and SwipeListener's
 * a/b/c/d = onStartOpen/onOpen/onStartClose/onClose. A horizontal drag from an enabled edge
 * moves the surface (the last child) and pulls the drag view in; released past a third of the
 * width it opens, otherwise it closes, and the listeners hear each step.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library, which drags through a ViewDragHelper and also swipes from the top and bottom
 * edges, this stub starts a drag only on a horizontal move, so a Top or Bottom drag view is never
 * revealed by swiping.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Left, Top, Right, Bottom }

    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void a(SwipeLayout layout);

        void b(SwipeLayout layout);

        void c(SwipeLayout layout);

        void d(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final boolean[] swipeEnabled = {true, true, true, true};
    private ShowMode showMode = ShowMode.PullOut;
    private final int touchSlop;
    private float downX;
    private float downY;
    private DragEdge dragging;
    private int offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    /** addDrag: the view pulled in from that edge. */
    public void a(DragEdge edge, View child) {
        dragViews.put(edge, child);
        if (child != null) {
            child.setVisibility(INVISIBLE);
        }
    }

    /** addSwipeListener. */
    public void a(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Left.ordinal()] = enabled;
    }

    public void setTopSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Top.ordinal()] = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Right.ordinal()] = enabled;
    }

    public void setBottomSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Bottom.ordinal()] = enabled;
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** The horizontal edge a drag by dx would pull from, if it is enabled and has a view. */
    private DragEdge edgeFor(float dx) {
        DragEdge edge = dx > 0 ? DragEdge.Left : DragEdge.Right;
        return swipeEnabled[edge.ordinal()] && dragViews.get(edge) != null ? edge : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = null;
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragging == null) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && edgeFor(dx) != null) {
                startDrag(edgeFor(dx));
            }
        }
        return dragging != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (dragging == null && Math.abs(dx) > touchSlop && edgeFor(dx) != null) {
                    startDrag(edgeFor(dx));
                }
                if (dragging != null) {
                    moveTo(dragging == DragEdge.Left ? Math.max(0, Math.min((int) dx, getWidth()))
                            : Math.min(0, Math.max((int) dx, -getWidth())));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != null) {
                    for (SwipeListener l : new ArrayList<>(listeners)) {
                        // The stub always reports zero velocities here, while the library passes
                        // the real release velocity.
                        l.onHandRelease(this, 0f, 0f);
                    }
                    if (Math.abs(offset) > getWidth() / 3) {
                        open();
                    } else {
                        close();
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(DragEdge edge) {
        dragging = edge;
        getParent().requestDisallowInterceptTouchEvent(true);
        dragViews.get(edge).setVisibility(VISIBLE);
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.a(this);
        }
    }

    private void moveTo(int newOffset) {
        offset = newOffset;
        View surface = surface();
        if (surface != null) {
            surface.setTranslationX(offset);
        }
        View drag = dragging == null ? null : dragViews.get(dragging);
        if (drag != null && showMode == ShowMode.PullOut) {
            drag.setTranslationX(dragging == DragEdge.Left ? offset - getWidth() : offset + getWidth());
        }
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onUpdate(this, offset, 0);
        }
    }

    /** Opens fully from the edge being dragged (the left one when none is) and tells onOpen. */
    public void open() {
        if (dragging == null) {
            dragging = edgeFor(1) != null ? DragEdge.Left : DragEdge.Right;
            dragViews.get(dragging).setVisibility(VISIBLE);
        }
        // The stub jumps straight to the open position, while the library's open() animates the
        // slide by default.
        moveTo(dragging == DragEdge.Left ? getWidth() : -getWidth());
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.b(this);
        }
    }

    /** Slides back to the surface and tells onStartClose and onClose. */
    public void close() {
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.c(this);
        }
        // The stub also snaps back at once instead of animating, so onClose follows onStartClose
        // immediately.
        moveTo(0);
        if (dragging != null) {
            dragViews.get(dragging).setVisibility(INVISIBLE);
        }
        dragging = null;
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.d(this);
        }
    }
}
