/*
 * Draws a seat-status card and opens a seat settings dialog when its car image is tapped. Drawing
 * works in a 471×223 design space scaled to the view size. A cached bitmap holds the rounded
 * background. On top go the car image (tinted with the accent colour when tinting is enabled), the
 * labels, six heat/vent level tiles and two massage tiles. Tile state comes from CarSettingsBus
 * values, falling back to SeatControl. Attaching posts refreshTask, registers with the bus,
 * subscribes massage for seats the bus lacks and adds carListener. Detaching removes the listener
 * and any pending refreshTask.
 */
package perf;

import app.launcher.LogUtil;
import app.launcher.SeatControl;
import app.launcher.ThemeColors;
import app.aircon.ui.AirConditionerUi;
import app.aircon.ui.AutoDismissLayout;
import app.aircon.ui.DialogDismissListener;
import app.aircon.ui.MassageModeClickListener;
import app.aircon.ui.SeatLevelClickListener;
import adb.provider.CarSettingsBus;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrerio.launcher.LauncherActivity;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class SeatCardView extends View {

    private static final String TAG = "XpSeatCard";

    /**
     * Seat index for each of the six tiles in seatRects: tiles 0 and 1 use seat 0, tiles 2 and 3
     * use seat 1, tile 4 uses seat 2 and tile 5 uses seat 3.
     */
    public static final int[] seatTypes = new int[]{0, 0, 1, 1, 2, 3};
    /**
     * Per tile: when true, the tile reads the vent key, uses ventColors and reads column 1 of
     * SeatControl.seatLevels; when false it uses the heat key, heatColors and column 0.
     */
    public static final boolean[] seatIsRear = new boolean[]{false, true, false, true, false, false};
    public static final String[] seatModeLabels = new String[]{
            "加热", "通风", "加热", "通风", "加热", "加热"
    };
    /**
     * Indexed by level; index 0 is never read, because active levels are clamped to 1..3 before
     * lookup.
     */
    public static final int[] heatColors = new int[]{0, 0xFFF2A35F, 0xFFE06A22, 0xFFB8430C};
    public static final int[] ventColors = new int[]{0, 0xFF7FD6EC, 0xFF2E9FC4, 0xFF0E6B96};
    /**
     * Seat index passed to the massage key lookup and SeatControl.readMassageState for each
     * massage tile.
     */
    public static final int[] massageIndexes = new int[]{0, 1};
    public static final String[] massageLabels = new String[]{"主驾按摩", "副驾按摩"};

    // 车模位图软引用缓存，按资源名索引
    public static final HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();

    /**
     * Fills the card background with the card colour and carries the drop-shadow layer set in the
     * constructor.
     */
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the title, hint and row labels; align, size, bold and colour are reset before each
     * use in onDraw.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint seatFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint seatTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * FILTER_BITMAP_FLAG smooths the car image when it is scaled into drawRect.
     */
    public final Paint seatImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Seat tile bounds in 471×223 design units, multiplied by scaleX/scaleY on every draw.
     */
    public final RectF[] seatRects = new RectF[6];
    public final RectF[] massageRects = new RectF[2];
    /**
     * Bounds of the car image as last drawn, in view pixels; onTouchEvent tests taps against it.
     * It is only updated when a car bitmap is drawn.
     */
    public final RectF hitRect = new RectF();
    /**
     * Scratch rectangle reused for the car image and every tile, so onDraw allocates no
     * rectangles.
     */
    public final RectF drawRect = new RectF();

    public final float density;
    /**
     * Either image may be null when its asset fails to load; onDraw then skips the car.
     */
    public final Bitmap lightCarImage;
    public final Bitmap darkCarImage;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted to mainHandler on attach and removed on detach.
     */
    public final SeatCardCallback refreshTask;

    /**
     * Tinted car bitmaps per theme, each rebuilt only when the accent colour no longer matches its
     * cache key.
     */
    public Bitmap darkSeatCache;
    public Bitmap lightSeatCache;
    public int darkCacheKey;
    public int lightCacheKey;
    /**
     * Pre-rendered background, border and gradient; the buffer* fields record the size, colours
     * and mode it was built for.
     */
    public Bitmap cardBuffer;
    public int bufferWidth;
    public int bufferHeight;
    public int bufferColor = -1;
    public int bufferBorderColor = -1;
    public boolean bufferLightMode;

    public long touchDownTime;
    /**
     * Added to the bus callbacks in onAttachedToWindow and removed in onDetachedFromWindow.
     */
    public final SeatCardCallback carListener = new SeatCardCallback(this, 0);

    /**
     * Computes perceived brightness with 299/587/114 channel weights and ignores alpha. For
     * example, 0xFFF2A35F gives (242·299 + 163·587 + 95·114)/1000 = 178, which is above 160, so it
     * counts as light; 0xFF8A63B4 gives 119, so it counts as dark.
     */
    public static boolean isLightColor(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        return (red * 299 + green * 587 + blue * 114) / 1000 > 160;
    }

    /**
     * Centres the text vertically on y. Ascent is negative, so with ascent −14 and descent 4 the
     * baseline becomes y + 5; leftAlign chooses whether x is the left or the right edge.
     */
    public final void drawLabel(Canvas canvas, String text, float x, float y, boolean leftAlign) {
        textPaint.setTextAlign(leftAlign ? Paint.Align.LEFT : Paint.Align.RIGHT);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = y - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, x, baseline, textPaint);
    }

    /**
     * The cache is checked under the lock, but decoding runs outside it, so two threads may decode
     * the same asset and the later put wins. A null decode or an exception is not cached, so a
     * later call tries again.
     */
    public final Bitmap loadCarImage(String assetName) {
        synchronized (bitmapCache) {
            SoftReference<Bitmap> ref = bitmapCache.get(assetName);
            Bitmap cached = ref == null ? null : ref.get();
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }
        // Closes the asset stream with try-with-resources; any Throwable, including running out of
        // memory while decoding, is logged and turned into null.
        try (InputStream inputStream = getContext().getAssets().open(assetName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                synchronized (bitmapCache) {
                    bitmapCache.put(assetName, new SoftReference<Bitmap>(bitmap));
                }
            }
            return bitmap;
        } catch (Throwable t) {
            Log.w(TAG, "载入车模失败 " + assetName + ": " + t);
            return null;
        }
    }

    /**
     * Converts dp sizes through the display density, loads both car images through the shared
     * cache and fills the tile rectangles with fixed design coordinates.
     */
    public SeatCardView(LauncherActivity context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setClickable(true);
        shadowPaint.setColor(ThemeColors.cardColor());
        // Shadow blur is 30dp, offset 8dp downward, in translucent black.
        shadowPaint.setShadowLayer(30f * density, 0f, 8f * density, 0x59000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1f * density);
        darkCarImage = loadCarImage("xp_seat_car_dark.png");
        lightCarImage = loadCarImage("xp_seat_car_light.png");
        for (int i = 0; i < seatRects.length; i++) {
            seatRects[i] = new RectF();
        }
        for (int i = 0; i < massageRects.length; i++) {
            massageRects[i] = new RectF();
        }
        // Left column spans x 88–188 and right column x 283–383, in three rows of height 32 (72,
        // 112, 160); the massage tiles sit above them at y 32–64.
        seatRects[0].set(88f, 72f, 188f, 104f);
        seatRects[1].set(88f, 112f, 188f, 144f);
        seatRects[2].set(283f, 72f, 383f, 104f);
        seatRects[3].set(283f, 112f, 383f, 144f);
        seatRects[4].set(88f, 160f, 188f, 192f);
        seatRects[5].set(283f, 160f, 383f, 192f);
        massageRects[0].set(88f, 32f, 188f, 64f);
        massageRects[1].set(283f, 32f, 383f, 64f);
        refreshTask = new SeatCardCallback(this, 1);
        SeatControl.initSeatState(context);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps repeated attaches from queueing refreshTask twice.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
        SeatControl.initSeatState(getContext());
        Context context = getContext();
        if (context != null) {
            CarSettingsBus.register(context);
        }
        // 总线里还没有按摩状态的座椅，补订阅
        CarSettingsBus data = CarSettingsBus.instance;
        // For each of seats 0–3, checks under the bus listenerLock whether a massage value exists
        // and subscribes through SeatControl for those that have none.
        for (int i = 0; i <= 3; i++) {
            boolean supported;
            synchronized (data.listenerLock) {
                supported = data.values.containsKey(CarSettingsBus.seatMassageKeys[i < 0 ? 0 : i > 3 ? 3 : i]);
            }
            if (!supported) SeatControl.subscribeMassage(i);
        }
        CarSettingsBus.register(getContext());
        CarSettingsBus.instance.addCallback(carListener);
        Log.i(TAG, "attached 可用=" + SeatControl.isSpeechServiceInstalled() + " 订阅总线=1");
    }

    @Override
    public final void onDetachedFromWindow() {
        // Unregisters before super so bus callbacks stop reaching a detached view.
        CarSettingsBus.instance.removeCallback(carListener);
        mainHandler.removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In EXACTLY mode the given size is kept. Otherwise a size of 0 falls back to 471×223dp
        // and any larger size is capped to it; at density 2 an AT_MOST width of 1200 becomes 942
        // and one of 600 stays 600.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        float scale = density;
        if (widthMode != MeasureSpec.EXACTLY) {
            if (measuredWidth <= 0) {
                measuredWidth = (int) (471f * scale);
            }
            measuredWidth = Math.min(measuredWidth, (int) (471f * scale));
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            if (measuredHeight <= 0) {
                measuredHeight = (int) (223f * scale);
            }
            measuredHeight = Math.min(measuredHeight, (int) (223f * scale));
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Palette slots: 0 card background, 1 primary text, 2 secondary text, 3 hint text; slot 3
        // also tints inactive tile borders.
        int[] palette = new int[]{ThemeColors.cardColor(), ThemeColors.textPrimary(),
                ThemeColors.textSecondary(), ThemeColors.hintTextColor()};
        boolean nightMode = ThemeColors.isDark();
        boolean lightMode = !nightMode;
        float width = getWidth();
        float height = getHeight();
        int defaultBorderColor = ThemeColors.strokeColor();
        Bitmap bufferBitmap = cardBuffer;
        // 卡片底图（背景、渐变、描边）缓存，尺寸或配色变化时重建
        boolean needRebuild = bufferBitmap == null
                || bufferWidth != (int) width
                || bufferHeight != (int) height
                || bufferColor != palette[0]
                || bufferBorderColor != defaultBorderColor
                || bufferLightMode != lightMode;
        // A zero width or height makes Bitmap.createBitmap throw. The catch then leaves cardBuffer
        // null, so the background is skipped this frame and the rebuild is retried on the next
        // draw.
        if (needRebuild) {
            try {
                Bitmap newBuffer = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                Canvas bufferCanvas = new Canvas(newBuffer);
                shadowPaint.setColor(palette[0]);
                float radius = 40f * density;
                bufferCanvas.drawRoundRect(0f, 0f, width, height, radius, radius, shadowPaint);
                // The darkening runs from 45% of the height to the bottom edge, and is stronger in
                // night mode.
                gradientPaint.setShader(new LinearGradient(0f, height * 0.45f, 0f, height,
                        Color.TRANSPARENT,
                        !nightMode ? 0x1E000000 : 0x5E000000,
                        Shader.TileMode.CLAMP));
                bufferCanvas.drawRoundRect(0f, 0f, width, height, radius, radius, gradientPaint);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(Math.max(1f, density));
                borderPaint.setColor(defaultBorderColor);
                // Insets the border by half its stroke width so the whole stroke falls inside the
                // bitmap and is not clipped at the edges.
                float halfStroke = Math.max(1f, density) / 2f;
                bufferCanvas.drawRoundRect(halfStroke, halfStroke, width - halfStroke, height - halfStroke,
                        radius, radius, borderPaint);
                // 换上新缓存并回收旧位图
                Bitmap oldBuffer = cardBuffer;
                cardBuffer = newBuffer;
                bufferWidth = (int) width;
                bufferHeight = (int) height;
                bufferColor = palette[0];
                bufferBorderColor = defaultBorderColor;
                bufferLightMode = lightMode;
                bufferBitmap = cardBuffer;
                // The old bitmap is recycled only after cardBuffer points at the new one, so a
                // recycled bitmap is never drawn.
                if (oldBuffer != null && !oldBuffer.isRecycled()) oldBuffer.recycle();
            } catch (Throwable t) {
                LogUtil.e("卡片底缓存失败: ", t, TAG);
                cardBuffer = null;
                bufferBitmap = null;
            }
        }
        if (bufferBitmap != null) {
            canvas.drawBitmap(bufferBitmap, 0f, 0f, null);
        }
        // Maps design units to pixels; a 942×446 view gives 2.0 on both axes.
        float scaleX = width / 471f;
        float scaleY = height / 223f;
        // When tinting is off, the car image is picked by night mode alone. When it is on, the
        // matching image is tinted with the accent colour and cached per mode.
        boolean keepOriginal = ThemeColors.isTintEnabled();
        Bitmap carBitmap = darkCarImage;
        Bitmap originalCar = lightCarImage;
        if (!keepOriginal) {
            carBitmap = nightMode ? darkCarImage : originalCar;
        } else {
            int accent = ThemeColors.accentColor(nightMode);
            if (!nightMode) {
                if (lightSeatCache == null || lightCacheKey != accent) {
                    lightSeatCache = AirConditionerUi.tintBitmap(originalCar, accent, 0.30f, 0.22f);
                    lightCacheKey = accent;
                }
                carBitmap = lightSeatCache;
            } else {
                if (darkSeatCache == null || darkCacheKey != accent) {
                    darkSeatCache = AirConditionerUi.tintBitmap(carBitmap, accent, 0.16f, 0.10f);
                    darkCacheKey = accent;
                }
                carBitmap = darkSeatCache;
            }
        }
        if (carBitmap != null) {
            float carHeight = 168f * scaleY;
            // Width follows the bitmap's aspect ratio. With scale 1 the image is 168 tall, and 81
            // of that (0.48214287·168) lies above y 111.5, so it spans 30.5–198.5, centred on x
            // 235.5, half of 471.
            float carWidth = carHeight * carBitmap.getWidth() / carBitmap.getHeight();
            float centerX = 235.5f * scaleX;
            float top = 111.5f * scaleY - carHeight * 0.48214287f;
            drawRect.set(
                    centerX - carWidth / 2f,
                    top,
                    centerX + carWidth / 2f,
                    top + carHeight
            );
            hitRect.set(drawRect);
            canvas.drawBitmap(carBitmap, null, drawRect, seatImagePaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(17f * density);
        textPaint.setFakeBoldText(false);
        textPaint.setColor(palette[2]);
        float leftX = 28f * scaleX;
        float titleY = 38f * scaleY;
        // Subtracting the (negative) ascent places the top of the text at titleY instead of its
        // baseline.
        canvas.drawText("座椅", leftX, titleY - textPaint.getFontMetrics().ascent, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(12f * density);
        textPaint.setColor(palette[3]);
        float rightX = 443f * scaleX;
        float hintY = 41f * scaleY;
        canvas.drawText("点车模设置", rightX, hintY - textPaint.getFontMetrics().ascent, textPaint);
        textPaint.setTextSize(15f * density);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(palette[1]);
        // y 108 is midway between the first two tile rows (centres 88 and 128), and 176 is the
        // centre of the third row.
        float gridTopY = 108f * scaleY;
        drawLabel(canvas, "主驾", leftX, gridTopY, true);
        drawLabel(canvas, "副驾", rightX, gridTopY, false);
        float gridBottomY = 176f * scaleY;
        drawLabel(canvas, "后排左", leftX, gridBottomY, true);
        drawLabel(canvas, "后排右", rightX, gridBottomY, false);
        for (int i = 0; i < seatRects.length; i++) {
            RectF design = seatRects[i];
            drawRect.set(design.left * scaleX, design.top * scaleY, design.right * scaleX, design.bottom * scaleY);
            int seatType = seatTypes[i];
            boolean isRear = seatIsRear[i];
            // Clamps the seat index to 0..3 before indexing the bus key arrays.
            int seatIndex = seatType < 0 ? 0 : seatType > 3 ? 3 : seatType;
            Object totalLevel = CarSettingsBus.instance.getValue(isRear
                    ? CarSettingsBus.seatVentKeys[seatIndex] : CarSettingsBus.seatHeatKeys[seatIndex]);
            int level;
            if (totalLevel instanceof Number) {
                level = ((Number) totalLevel).intValue();
            } else {
                level = -1;
            }
            // A bus value that is missing, not a Number or negative falls back to the
            // SeatControl.seatLevels entry for this seat and column.
            if (level < 0) {
                level = SeatControl.seatLevels[seatType][isRear ? 1 : 0];
            }
            boolean active = level > 0;
            int fillColor;
            if (active) {
                int[] colorArray = isRear ? ventColors : heatColors;
                // Colour uses the level clamped to 1..3 while the label shows the raw level, so a
                // bus value of 5 draws colour index 3 with the text "加热 5".
                int clampedLevel = Math.max(1, Math.min(3, level));
                fillColor = colorArray[clampedLevel];
            } else if (!nightMode) {
                fillColor = 0x16000000;
            } else {
                fillColor = 0x22FFFFFF;
            }
            seatFillPaint.setColor(fillColor);
            float cornerRadius = 10f * density;
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, seatFillPaint);
            int strokeColor;
            if (active) {
                // Border and text contrast follow the fill: 0xFFF2A35F counts as light and gets a
                // dark border and text, while 0xFFE06A22 counts as dark and gets a white border
                // and text.
                strokeColor = isLightColor(fillColor) ? 0x33000000 : 0x55FFFFFF;
            } else {
                // Keeps the hint colour's RGB and replaces its alpha with 0x44 for inactive tiles.
                strokeColor = 0x44000000 | (palette[3] & 0x00FFFFFF);
            }
            strokePaint.setColor(strokeColor);
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, strokePaint);
            seatTextPaint.setTextAlign(Paint.Align.CENTER);
            seatTextPaint.setTextSize(13.5f * density);
            seatTextPaint.setFakeBoldText(active);
            int textColor;
            if (active) {
                if (isLightColor(fillColor)) {
                    textColor = 0xFF172026;
                } else {
                    textColor = Color.WHITE;
                }
            } else {
                textColor = palette[2];
            }
            seatTextPaint.setColor(textColor);
            // The level is appended only when it is above 0, so an inactive tile shows the mode
            // name alone.
            String seatText = seatModeLabels[i] + (level > 0 ? " " + level : "");
            Paint.FontMetrics metrics = seatTextPaint.getFontMetrics();
            float textBaseline = drawRect.centerY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(seatText, drawRect.centerX(), textBaseline, seatTextPaint);
        }
        for (int i = 0; i < massageRects.length; i++) {
            RectF design = massageRects[i];
            drawRect.set(design.left * scaleX, design.top * scaleY, design.right * scaleX, design.bottom * scaleY);
            int seatType = massageIndexes[i];
            // When the bus has no massage value yet, the state read through SeatControl is
            // used as the default.
            boolean isOn = CarSettingsBus.instance.getBoolean(
                    CarSettingsBus.seatMassageKeys[seatType < 0 ? 0 : seatType > 3 ? 3 : seatType],
                    SeatControl.readMassageState(seatType));
            int fillColor;
            if (isOn) {
                // This purple measures 119 in isLightColor, so an active massage tile gets white
                // text and a light border.
                fillColor = 0xFF8A63B4;
            } else if (!nightMode) {
                fillColor = 0x16000000;
            } else {
                fillColor = 0x22FFFFFF;
            }
            seatFillPaint.setColor(fillColor);
            float cornerRadius = 11f * density;
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, seatFillPaint);
            int strokeColor;
            if (isOn) {
                strokeColor = isLightColor(fillColor) ? 0x33000000 : 0x55FFFFFF;
            } else {
                strokeColor = 0x44000000 | (palette[3] & 0x00FFFFFF);
            }
            strokePaint.setColor(strokeColor);
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, strokePaint);
            seatTextPaint.setTextAlign(Paint.Align.CENTER);
            seatTextPaint.setTextSize(13.5f * density);
            seatTextPaint.setFakeBoldText(isOn);
            int textColor;
            if (isOn) {
                if (isLightColor(fillColor)) {
                    textColor = 0xFF172026;
                } else {
                    textColor = Color.WHITE;
                }
            } else {
                textColor = palette[2];
            }
            seatTextPaint.setColor(textColor);
            String massageText = massageLabels[i] + (isOn ? " 开" : "");
            Paint.FontMetrics metrics = seatTextPaint.getFontMetrics();
            float textBaseline = drawRect.centerY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(massageText, drawRect.centerX(), textBaseline, seatTextPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent still runs for the view's clickable state, but this method returns
        // true for every action, so the view consumes the whole gesture.
        super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownTime = SystemClock.uptimeMillis();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                long elapsed = SystemClock.uptimeMillis() - touchDownTime;
                ViewConfiguration.get(getContext());
                // A press held longer than the long-press timeout is ignored on release.
                if (elapsed > ViewConfiguration.getLongPressTimeout()) {
                    return true;
                }
                // Event coordinates are view-local pixels, the same space as hitRect.
                if (hitRect.contains(event.getX(), event.getY())) {
                    Log.i(TAG, "点车模 → 座椅设置面板");
                    Context ctx = getContext();
                    if (ctx != null) {
                        AutoDismissLayout dialogLayout = new AutoDismissLayout(ctx);
                        dialogLayout.setOrientation(LinearLayout.VERTICAL);
                        dialogLayout.setPadding(
                                AirConditionerUi.dipToPx(ctx, 28),
                                AirConditionerUi.dipToPx(ctx, 24),
                                AirConditionerUi.dipToPx(ctx, 28),
                                AirConditionerUi.dipToPx(ctx, 22)
                        );
                        dialogLayout.setBackground(AirConditionerUi.roundedBackgroundCompact(
                                AirConditionerUi.dipToPx(ctx, 20),
                                ThemeColors.dialogBackground()));
                        LinearLayout headerLayout = new LinearLayout(ctx);
                        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
                        TextView titleView = new TextView(ctx);
                        titleView.setText("座椅设置");
                        titleView.setTextColor(ThemeColors.textPrimary());
                        titleView.setTextSize(24f);
                        titleView.setTypeface(null, Typeface.BOLD);
                        headerLayout.addView(titleView,
                                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        TextView closeButton = new TextView(ctx);
                        closeButton.setText("✕");
                        closeButton.setTextColor(ThemeColors.textSecondary());
                        closeButton.setTextSize(20f);
                        closeButton.setPadding(
                                AirConditionerUi.dipToPx(ctx, 14),
                                AirConditionerUi.dipToPx(ctx, 2),
                                AirConditionerUi.dipToPx(ctx, 2),
                                AirConditionerUi.dipToPx(ctx, 2)
                        );
                        headerLayout.addView(closeButton);
                        dialogLayout.addView(headerLayout);
                        ScrollView scrollView = new ScrollView(ctx);
                        scrollView.setVerticalScrollBarEnabled(false);
                        LinearLayout contentLayout = new LinearLayout(ctx);
                        contentLayout.setOrientation(LinearLayout.VERTICAL);
                        contentLayout.setPadding(0, AirConditionerUi.dipToPx(ctx, 6), 0, 0);
                        scrollView.addView(contentLayout);
                        // Rows follow AirConditionerUi's four seats. Heat and vent have levels 0
                        // (off) to 3, massage has off/on, and there are six preset modes. Entries
                        // for sections a row does not show stay null.
                        TextView[][] heatButtons = new TextView[4][4];
                        TextView[][] ventButtons = new TextView[4][4];
                        TextView[][] massageButtons = new TextView[4][2];
                        TextView[][] modeButtons = new TextView[4][6];
                        for (int row = 0; row < 4; row++) {
                            // Maps the dialog row to the seat index passed to every listener in
                            // that row.
                            final int seatType = AirConditionerUi.SEAT_PROGRAM_INDEXES[row];
                            String rowLabel = AirConditionerUi.seatNames[row];
                            TextView rowTitle = new TextView(ctx);
                            rowTitle.setText(rowLabel);
                            rowTitle.setTextColor(ThemeColors.textPrimary());
                            rowTitle.setTextSize(17f);
                            rowTitle.setTypeface(null, Typeface.BOLD);
                            rowTitle.setPadding(
                                    AirConditionerUi.dipToPx(ctx, 2),
                                    AirConditionerUi.dipToPx(ctx, 14),
                                    0,
                                    AirConditionerUi.dipToPx(ctx, 4)
                            );
                            contentLayout.addView(rowTitle);
                            ViewGroup heatLayout = AirConditionerUi.addSection(ctx, contentLayout, "加热");
                            for (int level = 0; level <= 3; level++) {
                                String label = level == 0 ? "关" : String.valueOf(level);
                                TextView heatButton = AirConditionerUi.createCompactButton(ctx, label);
                                // The last argument selects the section: 0 for heat, 1 for vent, 2
                                // for massage. Each listener also receives all four button arrays.
                                heatButton.setOnClickListener(new SeatLevelClickListener(ctx, seatType, level,
                                        heatButtons, ventButtons, massageButtons, modeButtons, 0));
                                heatButtons[row][level] = heatButton;
                                heatLayout.addView(heatButton);
                            }
                            // Vent buttons are created only for rows marked in canVentilateSeat.
                            if (AirConditionerUi.canVentilateSeat[row]) {
                                ViewGroup ventLayout = AirConditionerUi.addSection(ctx, contentLayout, "通风");
                                for (int level = 0; level <= 3; level++) {
                                    String label = level == 0 ? "关" : String.valueOf(level);
                                    TextView ventButton = AirConditionerUi.createCompactButton(ctx, label);
                                    ventButton.setOnClickListener(new SeatLevelClickListener(ctx, seatType, level,
                                            heatButtons, ventButtons, massageButtons, modeButtons, 1));
                                    ventButtons[row][level] = ventButton;
                                    ventLayout.addView(ventButton);
                                }
                            }
                            // The massage on/off buttons and the six preset mode buttons are both
                            // created only for rows marked in seatMassageSupport.
                            if (AirConditionerUi.seatMassageSupport[row]) {
                                ViewGroup massageLayout = AirConditionerUi.addSection(ctx, contentLayout, "按摩");
                                for (int level = 0; level <= 1; level++) {
                                    String label = level == 0 ? "关" : "开";
                                    TextView massageButton = AirConditionerUi.createCompactButton(ctx, label);
                                    massageButton.setOnClickListener(new SeatLevelClickListener(ctx, seatType, level,
                                            heatButtons, ventButtons, massageButtons, modeButtons, 2));
                                    massageButtons[row][level] = massageButton;
                                    massageLayout.addView(massageButton);
                                }
                                ViewGroup modeLayout = AirConditionerUi.addSection(ctx, contentLayout, "模式");
                                for (int modeIdx = 0; modeIdx < 6; modeIdx++) {
                                    final String modeName = SeatControl.presetOptions[modeIdx];
                                    TextView modeButton = new TextView(ctx);
                                    modeButton.setText(modeName);
                                    modeButton.setTextSize(13.5f);
                                    modeButton.setTextColor(ThemeColors.textPrimary());
                                    modeButton.setGravity(Gravity.CENTER);
                                    modeButton.setBackground(AirConditionerUi.roundedBackgroundCompact(
                                            AirConditionerUi.dipToPx(ctx, 12), ThemeColors.buttonBackground()));
                                    modeButton.setPadding(
                                            AirConditionerUi.dipToPx(ctx, 2),
                                            AirConditionerUi.dipToPx(ctx, 10),
                                            AirConditionerUi.dipToPx(ctx, 2),
                                            AirConditionerUi.dipToPx(ctx, 10)
                                    );
                                    // Zero width with weight 1 splits the row evenly across the
                                    // six mode buttons, each 42dp tall.
                                    LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(
                                            0, AirConditionerUi.dipToPx(ctx, 42), 1f);
                                    modeParams.leftMargin = AirConditionerUi.dipToPx(ctx, 3);
                                    modeParams.rightMargin = AirConditionerUi.dipToPx(ctx, 3);
                                    modeButton.setLayoutParams(modeParams);
                                    modeButton.setOnClickListener(new MassageModeClickListener(ctx, seatType, modeName,
                                            heatButtons, ventButtons, massageButtons, modeButtons));
                                    modeButtons[row][modeIdx] = modeButton;
                                    modeLayout.addView(modeButton);
                                }
                            }
                        }
                        dialogLayout.addView(scrollView, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        AlertDialog dialog = new AlertDialog.Builder(ctx)
                                .setView(dialogLayout).create();
                        closeButton.setOnClickListener(new DialogDismissListener(dialog, 1));
                        // Marks the current selections on the buttons before the dialog is shown.
                        AirConditionerUi.updateSelections(heatButtons, ventButtons, massageButtons, modeButtons);
                        // If show throws, the window setup and attachDialog are skipped and the
                        // tap is still consumed.
                        try {
                            dialog.show();
                        } catch (Throwable ignored) {
                            return true;
                        }
                        Window dialogWindow = dialog.getWindow();
                        if (dialogWindow != null) {
                            // A transparent window background lets the rounded dialogLayout
                            // background show through; the width is fixed at 680dp.
                            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialogWindow.setLayout(
                                    AirConditionerUi.dipToPx(ctx, 680),
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        // Runs only after show succeeded, handing the live dialog to the layout.
                        dialogLayout.attachDialog(dialog);
                    }
                    return true;
                }
                return true;
            }
            default: {
                return true;
            }
        }
    }

}
