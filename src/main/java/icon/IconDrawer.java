/*
 * Draws direction arrows on a canvas from shapes built into drawIcon, each defined in a 64-unit
 * design space and scaled to the requested size. A direction code picks a shape: its stroke lists
 * run through a small path command interpreter, and its head triangles are filled. resolveIcons
 * turns a lane code into the direction codes drawIcon accepts. Every call shares the two static
 * paints and the static path, so drawIcon resets paint settings and rewinds the path each time.
 */
package icon;

import shared.Tuple;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public abstract class IconDrawer {
    /**
     * Indexed by lane code minus 2 in resolveIcons; each value is a direction code with a shape in
     * drawIcon.
     */
    public static final int[] DIRECTIONS = {8, 2, 1, 4};
    public static final int[] EMPTY = {};

    public static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Path path = new Path();

    public static void drawIcon(Canvas canvas, int direction, float x, float y, float targetSize, int color) {
        // A size of zero or less draws nothing.
        if (targetSize <= 0) return;
        // For targetSize 128, scale is 2 and the translate puts design point (32, 46) exactly at
        // (x, y).
        float scale = targetSize / 64f;
        // Paired with the final restore so the translate and scale do not leak into the caller's
        // canvas.
        canvas.save();
        canvas.translate(x - 32 * scale, y - 46 * scale);
        canvas.scale(scale, scale);

        Tuple shape;
        switch (direction) {
            case 1:
                shape = new Tuple(new float[][]{{0, 32, 88, 1, 32, 30}},
                        new float[][]{{32, 15, 40, 30, 24, 30}}, 10);
                break;
            case 2:
                shape = new Tuple(new float[][]{{0, 46, 88, 1, 46, 50}, {3, 28, 50, 18, 0, -90}},
                        new float[][]{{13, 32, 28, 24, 28, 40}}, 10);
                break;
            case 4:
                shape = new Tuple(new float[][]{{0, 18, 88, 1, 18, 50}, {3, 36, 50, 18, 180, 90}},
                        new float[][]{{51, 32, 36, 40, 36, 24}}, 10);
                break;
            case 8:
                shape = new Tuple(new float[][]{{0, 46, 88, 1, 46, 40}, {3, 34, 40, 12, 0, -180}},
                        new float[][]{{22, 55, 14.5f, 40, 29.5f, 40}}, 10);
                break;
            case 16:
                shape = new Tuple(new float[][]{{0, 46, 88, 1, 46, 58, 2, 46, 40, 30, 40, 30, 30}},
                        new float[][]{{30, 16, 37, 30, 23, 30}}, 10);
                break;
            case 32:
                shape = new Tuple(new float[][]{{0, 18, 88, 1, 18, 58, 2, 18, 40, 34, 40, 34, 30}},
                        new float[][]{{34, 16, 41, 30, 27, 30}}, 10);
                break;
            case 64:
                shape = new Tuple(new float[][]{{3, 32, 46, 18, 0, -270}},
                        new float[][]{{45, 64, 32, 70.5f, 32, 57.5f}}, 10);
                break;
            // Unlisted codes, 0 included, get a plain horizontal line with no head.
            default:
                shape = new Tuple(new float[][]{{0, 16, 46, 1, 48, 46}},
                        new float[0][], 10);
                break;
        }

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(7f);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setColor(color);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);

        // Op codes: 0 moveTo, 1 lineTo, 2 cubicTo, anything else an arc (cx, cy, r, start, sweep).
        for (float[] a : (float[][]) shape.first) {
            path.rewind();
            int i = 0;
            while (i < a.length) {
                // For {0, 46, 88, 1, 46, 50}: moveTo(46, 88), then lineTo(46, 50), ending with i
                // at 6.
                switch ((int) a[i]) {
                    case 0: path.moveTo(a[i+1], a[i+2]); i += 3; break;
                    case 1: path.lineTo(a[i+1], a[i+2]); i += 3; break;
                    case 2:
                        path.cubicTo(a[i+1], a[i+2], a[i+3], a[i+4], a[i+5], a[i+6]);
                        i += 7; break;
                    default:
                        float cx = a[i+1], cy = a[i+2], r = a[i+3];
                        path.addArc(new RectF(cx - r, cy - r, cx + r, cy + r), a[i+4], a[i+5]);
                        i += 6; break;
                }
            }
            // Each array is stroked as its own path, so a shape's line and arc are drawn as
            // separate strokes.
            canvas.drawPath(path, strokePaint);
        }

        for (float[] a : (float[][]) shape.second) {
            path.rewind();
            path.moveTo(a[0], a[1]);
            path.lineTo(a[2], a[3]);
            path.lineTo(a[4], a[5]);
            path.close();
            canvas.drawPath(path, fillPaint);
        }

        canvas.restore();
    }

    /**
     * Lane code (2..5 for the raw lanes 1..4, see NavigationCardView.setNavigationInfo) to the
     * direction codes drawIcon takes; any other code gives EMPTY.
     */
    public static int[] resolveIcons(int laneCode) {
        // Lane code 3 gives index 1 and so {2}; lane code 6 gives index 4, which is past the end.
        int i = laneCode - 2;
        return i >= 0 && i < DIRECTIONS.length ? new int[]{DIRECTIONS[i]} : EMPTY;
    }
}
