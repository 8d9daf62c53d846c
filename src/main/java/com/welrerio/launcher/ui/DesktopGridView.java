/*
 * A horizontally scrolling row of tiles, measured and placed by hand from the parallel lists tiles
 * and spans, which must stay the same length and in the same index order. onMeasure sizes each
 * tile by its span and derives contentWidth and maxScrollX. onLayout places each tile at its
 * offset minus scrollOffset instead of using View scrolling, so every scroll change requests a new
 * layout. Touch handling moves scrollOffset, then settle and computeScroll use the OverScroller
 * either to fling or to snap to the nearest tile start. startDrag and animateSiblingsShift support
 * moving tiles with drag-and-drop.
 */
package com.welrerio.launcher.ui;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import core.PasswordPrefs;
import core.TileSource;

public final class DesktopGridView extends LinearLayout {

    // ── Child management ────────────────────────────────────────────────
    public final ArrayList<View> tiles = new ArrayList<>();
    /**
     * Span per tile: 1 gives a half-height tile in the lower half, 0 a quarter-column width, and
     * any other value one full column at full height; span 2 is no wider than span 1.
     */
    public final ArrayList<Integer> spans = new ArrayList<>();
    public TileSource tileSource;
    public int columns = 4;

    // ── Drag state ──────────────────────────────────────────────────────
    public int dragFrom = -1;
    public int dragTo = -1;
    public BiConsumer dropListener;

    // ── Touch / scroll ──────────────────────────────────────────────────
    public boolean scrollEnabled = true;
    public float lastX;
    public float downX;
    public float downY;
    public float dragDistance;
    public final int touchSlop;
    public final int flingThreshold;
    public final OverScroller scroller;
    public VelocityTracker velocityTracker;
    public boolean dragging;
    /**
     * Horizontal scroll in pixels, kept within 0..maxScrollX and applied in onLayout.
     */
    public int scrollOffset = 0;
    public int contentWidth = 0;
    public int maxScrollX = 0;
    public Runnable scrollListener;

    // ── Layout ──────────────────────────────────────────────────────────
    public final int tileGap;
    public final int tileHeight;

    public DesktopGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        tileGap = Math.round(12f * density);
        tileHeight = Math.round(223f * density);
        // Velocity is computed per 1000 ms, so this threshold is 500 dp per second in pixels.
        flingThreshold = (int) (500f * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new OverScroller(context);
        // Turning off child clipping lets tiles that are translated during drag animations draw
        // outside their slots.
        setClipChildren(false);
        setClipToPadding(false);
    }

    // ── Setup ───────────────────────────────────────────────────────────
    public static final int zeroValue = 0;

    public void setBaseColumns(int columns) {
        // At least one column is kept so that tileWidth never divides by zero.
        this.columns = Math.max(1, columns);
        requestLayout();
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getMaxScrollX() {
        return maxScrollX;
    }

    public int getScrollXValue() {
        return scrollOffset;
    }

    public void setOnScrollChangedListener(Runnable listener) {
        this.scrollListener = listener;
    }

    /**
     * Disabling scrolling also jumps back to the start, stops any running fling and relayouts at
     * offset 0.
     */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        if (!enabled) {
            scrollOffset = zeroValue;
            scroller.forceFinished(true);
            dragging = false;
            requestLayout();
            notifyScrollListener();
        }
        invalidate();
    }

    // ── Touch dispatch ──────────────────────────────────────────────────
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // With nothing to scroll, every touch goes straight to the children.
        if (!scrollEnabled || maxScrollX <= 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = ev.getX();
                downY = ev.getY();
                dragDistance = 0f;
                dragging = false;
                scroller.forceFinished(true);
                return false; // let children get DOWN (icons / drag grip need it)
            case MotionEvent.ACTION_MOVE: {
                if (dragging) return false;
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A drag starts only when the finger moves past the slop and more horizontally
                // than vertically. With a slop of 8, dx=10 and dy=4 intercepts, while dx=10 and
                // dy=12 leaves the touch to the child.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    // Resetting lastX makes the first scroll delta start from the interception
                    // point, so the content does not jump by the slop distance.
                    lastX = ev.getX();
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (!scrollEnabled) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = ev.getX();
                downY = ev.getY();
                dragDistance = 0f;
                dragging = false;
                scroller.forceFinished(true);
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(ev);
                return true;
            case MotionEvent.ACTION_MOVE: {
                // When a child received DOWN and the gesture was intercepted later, onTouchEvent
                // never saw DOWN, so the tracker may still be null.
                if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                float dx = ev.getX() - lastX;
                lastX = ev.getX();
                dragDistance += Math.abs(dx);
                if (!dragging) {
                    float tdx = ev.getX() - downX;
                    float tdy = ev.getY() - downY;
                    if (Math.abs(tdx) > touchSlop && Math.abs(tdx) > Math.abs(tdy)) {
                        dragging = true;
                    }
                }
                if (dragging) {
                    int oldX = scrollOffset;
                    // The finger delta is subtracted, so dragging left raises the offset. For
                    // example, an offset of 100 with dx=-30 becomes 130 before clamping.
                    scrollOffset = oldX - (int) dx;
                    if (scrollOffset < 0) scrollOffset = 0;
                    if (scrollOffset > maxScrollX) scrollOffset = maxScrollX;
                    if (scrollOffset != lastLoggedScrollX) {
                        android.util.Log.i("XpCard", "scrollBy: old=" + oldX + " dx=" + (-(int) dx)
                                + " new=" + scrollOffset + " max=" + maxScrollX
                                + " contentW=" + contentWidth + " viewW=" + getMeasuredWidth());
                        lastLoggedScrollX = scrollOffset;
                    }
                    if (oldX != scrollOffset) {
                        // Tile positions come from scrollOffset in onLayout, so a new layout is
                        // needed for the move to show.
                        requestLayout();
                        invalidate();
                        notifyScrollListener();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    // settle receives the horizontal velocity in pixels per second; the tracker is
                    // then recycled and set to null for the next gesture.
                    settle((int) velocityTracker.getXVelocity());
                    velocityTracker.recycle();
                    velocityTracker = null;
                } else {
                    settle(0);
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * Used only to avoid logging the same clamped offset over and over.
     */
    public int lastLoggedScrollX = Integer.MIN_VALUE;

    // Flings on a fast release unless it reverses a long drag; otherwise snaps to the nearest tile.
    private void settle(int velocity) {
        if (maxScrollX <= 0) return;
        boolean hadTouchVelocity = dragDistance > touchSlop
                && Math.abs(velocity) > flingThreshold;
        if (hadTouchVelocity) {
            int dx = (int) (lastX - downX);
            // For example, with a width of 1000, a 400 px drag to the left (dx=-400) released with
            // a positive velocity has opposite signs, so the view snaps instead of flinging back.
            boolean nearFullWidth = Math.abs(dx) > getMeasuredWidth() * 0.33f;
            boolean sameDirection = Integer.signum(velocity) == Integer.signum(dx);
            if (nearFullWidth && !sameDirection) {
                smoothScrollTo(nearestScrollStop());
                return;
            }
            // The velocity is negated because the offset moves opposite to the finger; the fling
            // range is 0..maxScrollX.
            scroller.fling(scrollOffset, 0, -velocity, 0, 0, maxScrollX, 0, 0);
            postInvalidateOnAnimation();
            return;
        }
        smoothScrollTo(nearestScrollStop());
    }

    /**
     * Scans all tile start offsets for the closest one; the strict comparison keeps the earlier
     * stop on a tie. The result is clamped to maxScrollX, so tiles near the end snap to the end of
     * the content.
     */
    public final int nearestScrollStop() {
        int[] stops = computeTileOffsets(spans);
        if (stops.length == 0) return 0;
        int best = 0;
        float bestDist = Float.MAX_VALUE;
        for (int stop : stops) {
            float d = Math.abs(stop - scrollOffset);
            if (d < bestDist) {
                bestDist = d;
                best = stop;
            }
        }
        return Math.max(0, Math.min(best, maxScrollX));
    }

    /**
     * Offsets accumulate tile widths plus gaps. With 4 columns, a width of 1000 and a gap of 12, a
     * column is (1000-36)/4 = 241 px, so spans [1,0,1] give offsets 0, 253 and 325.
     */
    public final int[] computeTileOffsets(ArrayList<Integer> spanList) {
        int[] offsets = new int[spanList.size()];
        int x = 0;
        for (int i = 0; i < spanList.size(); i++) {
            offsets[i] = x;
            x += tileWidth(spanList.get(i)) + tileGap;
        }
        return offsets;
    }

    @Override
    public final void computeScroll() {
        // Called on each animation frame while the scroller runs; each step clamps, relayouts and
        // schedules the next frame.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScrollX) scrollOffset = maxScrollX;
            requestLayout();
            postInvalidateOnAnimation();
            notifyScrollListener();
        }
    }

    public final void notifyScrollListener() {
        if (scrollListener == null) return;
        // Repeated values are skipped; the initial -1 makes the first notification at offset 0
        // still fire.
        if (lastNotifiedScrollX == scrollOffset) return;
        lastNotifiedScrollX = scrollOffset;
        scrollListener.run();
    }

    public int lastNotifiedScrollX = -1;

    @Override
    public final void dispatchDraw(Canvas canvas) {
        canvas.save();
        // The clip spans the larger of the measured width and contentWidth and only the measured
        // height, so tiles are cut vertically but not at the view's right edge by this clip.
        canvas.clipRect(0, 0, Math.max(getMeasuredWidth(), contentWidth), getMeasuredHeight());
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public final void animateSiblingsShift() {
        ArrayList<View> moved = PasswordPrefs.range(tiles, dragFrom, dragTo);
        ArrayList<Integer> movedSpans = PasswordPrefs.range(spans, dragFrom, dragTo);
        // The offsets come only from movedSpans, so they start at 0 for its first entry. Each view
        // other than the dragged tile is translated by that offset minus scrollOffset minus its
        // current left, over 150 ms.
        int[] targetX = computeTileOffsets(movedSpans);
        for (int i = 0; i < moved.size(); i++) {
            View v = moved.get(i);
            if (v == tiles.get(dragFrom)) continue;
            float targetTransX = targetX[i] - scrollOffset - v.getLeft();
            v.animate()
                    .translationX(targetTransX)
                    .translationY(0f)
                    .setDuration(150)
                    .start();
        }
    }

    public final void smoothScrollTo(int targetX) {
        int clamped = Math.max(0, Math.min(targetX, maxScrollX));
        int dx = clamped - scrollOffset;
        if (dx == 0) return;
        // Duration is 4 ms per pixel, clamped to 120..750 ms. A 100 px move takes 400 ms, a 20 px
        // move 120 ms, and a 300 px move 750 ms.
        int duration = Math.min(750, Math.max(120, Math.abs(dx) * 4));
        scroller.startScroll(scrollOffset, 0, dx, 0, duration);
        postInvalidateOnAnimation();
    }

    // Width of a tile for the given span; span 0 takes a quarter of a column.
    public final int tileWidth(int span) {
        if (span == 0) {
            int w = getMeasuredWidth() <= 0 ? 1 :
                    Math.max(1, (getMeasuredWidth() - (columns - 1) * tileGap) / columns);
            return Math.max(1, w / 4);
        }
        if (getMeasuredWidth() <= 0) return 1;
        return Math.max(1, (getMeasuredWidth() - (columns - 1) * tileGap) / columns);
    }

    // ── Measurement ─────────────────────────────────────────────────────
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always the parent spec's size, whatever its mode; content wider than that
        // becomes scroll range.
        int parentW = MeasureSpec.getSize(widthMeasureSpec);
        // Height resolves from the tile height and the parent spec.
        setMeasuredDimension(parentW,
                View.resolveSize(tileHeight, heightMeasureSpec));
        int totalW = 0;
        for (int i = 0; i < tiles.size(); i++) {
            int span = spans.get(i);
            int w = tileWidth(span);
            // The condition reduces to span != 1: only span-1 tiles get half height, minus half a
            // gap.
            int h = span == 2 || span != 1 ? tileHeight : (tileHeight - tileGap) / 2;
            View c = tiles.get(i);
            c.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            totalW += w + tileGap;
        }
        // Total width drops the trailing gap. An empty row counts as the parent width, which makes
        // maxScrollX 0 and disables scrolling.
        contentWidth = tiles.isEmpty() ? parentW : totalW - tileGap;
        maxScrollX = Math.max(0, contentWidth - parentW);
        // Clamping here keeps the offset valid after tiles are removed or the view shrinks.
        if (scrollOffset > maxScrollX) scrollOffset = maxScrollX;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int lastTileRight = -1;
        int[] tileOffsets = computeTileOffsets(spans);
        for (int i = 0; i < tiles.size(); i++) {
            View c = tiles.get(i);
            int span = spans.get(i);
            int childL = tileOffsets[i] - scrollOffset;
            int childT = 0;
            if (span == 1) {
                // A half-height tile starts at half of tileHeight plus tileGap, so its bottom
                // lines up with the full-height tiles.
                childT = (tileHeight + tileGap) / 2;
            }
            c.layout(childL, childT, childL + c.getMeasuredWidth(), childT + c.getMeasuredHeight());
            if (childL + c.getMeasuredWidth() > lastTileRight) lastTileRight = childL + c.getMeasuredWidth();
            // Per-tile logging happens only at either end of the scroll range.
            if (scrollOffset == 0 || scrollOffset >= maxScrollX - 1) {
            android.util.Log.i("XpCard", "  tile[" + i + "] span=" + span
                    + " x=" + tileOffsets[i] + " screenX=" + childL + " w=" + c.getMeasuredWidth());
        }
        }
        if (scrollOffset == 0 || scrollOffset >= maxScrollX - 1) {
        android.util.Log.i("XpCard", "onLayout: scrollX=" + scrollOffset + "/" + maxScrollX
            + " contentW=" + contentWidth + " lastTileRight=" + lastTileRight);
    }
    }

    // ── Drag-and-drop ───────────────────────────────────────────────────
    public final boolean startDrag(FrameLayout tile) {
        // Only views held in tiles can be dragged; anything else returns false and leaves the drag
        // indices unchanged.
        int index = tiles.indexOf(tile);
        if (index < 0) {
            return false;
        }
        dragTo = index;
        dragFrom = index;
        boolean started = tile.startDragAndDrop(ClipData.newPlainText("desktop", "tile"),
                new View.DragShadowBuilder(tile), this, 0);
        if (started) {
            // Hide the original while its shadow is dragged
            tile.setAlpha(0f);
        } else {
            // If the system refuses the drag, both indices go back to -1 and the tile stays
            // visible.
            dragTo = -1;
            dragFrom = -1;
        }
        return started;
    }

}
