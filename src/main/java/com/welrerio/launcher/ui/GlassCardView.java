/*
 * FrameLayout that paints a glass background behind its children through a BackgroundRenderer and
 * lets a caller switch the whole subtree between the dark and light CardTheme. setDarkTheme stores
 * the chosen theme for its own drawing, releases the renderer, and walks the child tree so each
 * DigitalClockView and AnalogClockView it reaches gets the same theme and a redraw. onDraw uses
 * the stored theme and falls back to CardTheme.current() on the first draw if none was set.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welrerio.launcher.AnalogClockView;
import com.welrerio.launcher.DigitalClockView;

import core.BackgroundRenderer;
import core.CardTheme;

public class GlassCardView extends FrameLayout {

    public void setCardRadius(float r) {
        invalidate();
    }

    public void setSheenEnabled(boolean e) {
    }

    public final BackgroundRenderer glassRenderer = new BackgroundRenderer();
    public CardTheme theme;

    public GlassCardView(Context context) { super(context); initScale(); }
    public GlassCardView(Context context, AttributeSet attrs) { super(context, attrs); initScale(); }
    public GlassCardView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); initScale(); }

    public final void initScale() {
        // ViewGroups skip onDraw by default; without this call the glass background would never be
        // drawn.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Both arguments are the dpi ratio to 160, e.g. 2.0 at 320 dpi.
        CardTheme.scaleFor(getResources().getDisplayMetrics().densityDpi / 160f,
                           getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public final void setDarkTheme(boolean isDark) {
        // A fixed theme object replaces whatever CardTheme.current() gave earlier and stays until
        // the next call.
        theme = isDark ? CardTheme.DARK : CardTheme.LIGHT;
        glassRenderer.release();
        // Direct children get the same treatment propagateTheme gives deeper levels; clock views
        // are matched before the ViewGroup case, so a clock's own children are not visited.
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c instanceof DigitalClockView) {
                DigitalClockView clock = (DigitalClockView) c;
                clock.theme = isDark ? CardTheme.DARK : CardTheme.LIGHT;
                clock.invalidate();
            } else if (c instanceof AnalogClockView) {
                AnalogClockView clock = (AnalogClockView) c;
                clock.theme = isDark ? CardTheme.DARK : CardTheme.LIGHT;
                clock.invalidate();
            } else if (c instanceof ViewGroup) {
                propagateTheme((ViewGroup) c, isDark);
            }
        }
        invalidate();
    }

    /**
     * Recursive depth-first walk: only clock views are updated, and only ViewGroups that are not
     * clocks are descended into.
     */
    public static void propagateTheme(ViewGroup parent, boolean isDark) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c instanceof DigitalClockView) {
                DigitalClockView clock = (DigitalClockView) c;
                clock.theme = isDark ? CardTheme.DARK : CardTheme.LIGHT;
                clock.invalidate();
            } else if (c instanceof AnalogClockView) {
                AnalogClockView clock = (AnalogClockView) c;
                clock.theme = isDark ? CardTheme.DARK : CardTheme.LIGHT;
                clock.invalidate();
            } else if (c instanceof ViewGroup) {
                propagateTheme((ViewGroup) c, isDark);
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        // The theme is resolved once and then kept; later changes to CardTheme.current() reach
        // this card only through setDarkTheme.
        if (theme == null) {
            theme = CardTheme.current();
        }
        int w = getWidth();
        int h = getHeight();
        // FrameLayout draws its children after onDraw, so the background ends up beneath them.
        glassRenderer.draw(canvas, w, h, theme, density);
    }

    @Override
    public final void onDetachedFromWindow() {
        glassRenderer.release();
        super.onDetachedFromWindow();
    }
}
