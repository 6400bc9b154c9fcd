/*
 * A view that shows a bitmap scaled to fit and centred, and dims everything outside a fixed-size
 * crop frame. The user can drag that frame, and getCropImage cuts the framed area out at the
 * requested output size. The frame is kept in bitmap pixels. scale and imageRect map between
 * bitmap and view, and computeLayout fills them once both a bitmap and a non-zero size exist, so
 * setDrawable may run before layout. Touch moves are divided by scale before moving cropRect, and
 * onDraw multiplies back to place the frame. cropRect is only read or written under its own lock.
 */
package com.bc.sfpt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 图片裁剪控件: 图片按比例缩放居中显示, 上面有一个 outputX:outputY 比例的裁剪框, 可拖动
 * 裁剪框按原图像素坐标保存, 所以 setDrawable 时控件还没有布局也没关系
 */
public class CropImageView extends View {

    /** 裁剪框以外区域的遮罩颜色 */
    private static final int DIM_COLOR = 0x99000000;

    private Bitmap bitmap;
    private int outputX;
    private int outputY;
    /** 裁剪框, 原图像素坐标 */
    private final RectF cropRect = new RectF();

    /** 图片在控件上的显示区域 */
    private final RectF imageRect = new RectF();
    /** 显示缩放比例 = 控件像素 / 原图像素 */
    private float scale = 1f;
    /**
     * Stays false until computeLayout has both a bitmap and a non-zero view size. setDrawable and
     * onSizeChanged clear it so the mapping is fitted again.
     */
    private boolean layoutReady = false;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frameOnView = new RectF();

    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(DIM_COLOR);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * 设置要裁剪的图片和输出尺寸, 裁剪框取该比例下能放下的最大尺寸并居中
     */
    public void setDrawable(Drawable drawable, int outputX, int outputY) {
        this.bitmap = toBitmap(drawable);
        this.outputX = outputX;
        this.outputY = outputY;

        // Worked example: for a 1000x800 bitmap with output 300x400, the full width gives a height
        // of 1000 x 400 / 300 = 1333, which exceeds 800. The frame therefore becomes 600x800 at
        // left 200, top 0: the largest box of the output's aspect ratio that fits.
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        float fw = bw;
        float fh = bw * outputY / outputX;
        if (fh > bh) {
            fh = bh;
            fw = bh * outputX / outputY;
        }
        float left = (bw - fw) / 2;
        float top = (bh - fh) / 2;
        synchronized (cropRect) {
            cropRect.set(left, top, left + fw, top + fh);
        }
        // If the view has no size yet, computeLayout returns early, and onSizeChanged or onDraw
        // completes the fit later.
        layoutReady = false;
        computeLayout();
        invalidate();
    }

    /**
     * 按裁剪框从原图取出 outputX x outputY 的图片
     */
    public Bitmap getCropImage() {
        if (bitmap == null) {
            return null;
        }
        Rect src = new Rect();
        synchronized (cropRect) {
            cropRect.round(src);
        }
        // 四舍五入后仍限制在原图内
        src.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The source rectangle is stretched to exactly outputX by outputY. With the 600x800 frame
        // above and output 300x400, each output pixel covers 2x2 source pixels, filtered by
        // bitmapPaint.
        Bitmap result = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, src, new Rect(0, 0, outputX, outputY), bitmapPaint);
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutReady = false;
        computeLayout();
    }

    /**
     * 计算图片在控件中的缩放比例和位置; 控件尚无尺寸时等以后再算
     */
    private void computeLayout() {
        if (layoutReady || bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        // Fit-inside scaling: a 1000x800 bitmap in a 720x1280 view gives scale min(0.72, 1.6) =
        // 0.72. The image is then 720x576, placed at top (1280 - 576) / 2 = 352.
        scale = Math.min(getWidth() / bw, getHeight() / bh);
        float dw = bw * scale;
        float dh = bh * scale;
        float left = (getWidth() - dw) / 2;
        float top = (getHeight() - dh) / 2;
        imageRect.set(left, top, left + dw, top + dh);
        layoutReady = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeLayout();
        if (bitmap == null || !layoutReady) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

        synchronized (cropRect) {
            // Frame corners go from bitmap pixels to view pixels. With scale 0.72 and
            // imageRect.top 352, a frame top of 0 is drawn at y 352.
            frameOnView.set(imageRect.left + cropRect.left * scale,
                    imageRect.top + cropRect.top * scale,
                    imageRect.left + cropRect.right * scale,
                    imageRect.top + cropRect.bottom * scale);
        }
        int w = getWidth();
        int h = getHeight();
        // 框外四块遮罩
        canvas.drawRect(0, 0, w, frameOnView.top, dimPaint);
        // The top and bottom strips span the full width, while the side strips cover only the
        // frame's height. The four strips never overlap, so the dimming stays even.
        canvas.drawRect(0, frameOnView.bottom, w, h, dimPaint);
        canvas.drawRect(0, frameOnView.top, frameOnView.left, frameOnView.bottom, dimPaint);
        canvas.drawRect(frameOnView.right, frameOnView.top, w, frameOnView.bottom, dimPaint);
        canvas.drawRect(frameOnView, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        computeLayout();
        if (bitmap == null || !layoutReady) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // 控件上的位移换算成原图像素
                float dx = (event.getX() - lastX) / scale;
                float dy = (event.getY() - lastY) / scale;
                // The last position moves on even when clamping absorbs the step. A finger pushed
                // past an edge therefore builds up no backlog to undo before the frame follows
                // again.
                lastX = event.getX();
                lastY = event.getY();
                moveCropRect(dx, dy);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * 移动裁剪框, 并保持在图片范围内
     */
    private void moveCropRect(float dx, float dy) {
        // Clamping the offset keeps the frame inside the bitmap without resizing it. With left 200
        // and right 800 in a 1000-wide bitmap, dx = 300 is cut to 200 and dx = -500 to -200.
        synchronized (cropRect) {
            float maxDx = bitmap.getWidth() - cropRect.right;
            float minDx = -cropRect.left;
            float maxDy = bitmap.getHeight() - cropRect.bottom;
            float minDy = -cropRect.top;
            dx = Math.max(minDx, Math.min(maxDx, dx));
            dy = Math.max(minDy, Math.min(maxDy, dy));
            cropRect.offset(dx, dy);
        }
    }

    /**
     * 取出图片的原始像素; 不是 BitmapDrawable 时按固有尺寸画到新图上
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return result;
    }
}
