/*
 * A TextView that paints a filled bar from its left edge across a share of its width set by a
 * progress value from 0 to 100. setProgress clamps the value, stores it and invalidates the view.
 * onDraw then draws the text first and the bar over it, reusing the paint and rectangle allocated
 * in the constructors.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

public class MiProgressView extends TextView {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Kept within 0..100 by setProgress; at 0 the bar has zero width.
     */
    private int progress = 0;
    private Paint paint;
    private RectF rect;

    @Override
    public void onDraw(Canvas canvas) {
        if (!PatchProxy.proxy(new Object[]{canvas}, this,
                changeQuickRedirect, false, 280, new Class[]{Canvas.class}, Void.TYPE).isSupported) {
            super.onDraw(canvas);
            float width = this.getWidth();
            // For example, a width of 300 and progress of 40 give a right edge of 120.
            float right = width * (float)this.progress / 100.0F;
            this.paint.setColor(-13984288);
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.paint.setAntiAlias(true);
            this.rect.left = 0.0F;
            this.rect.top = 0.0F;
            this.rect.right = right;
            this.rect.bottom = (float)this.getHeight();
            canvas.drawRect(this.rect, this.paint);
        }
    }

    public void setProgress(int progress) {
        // Clamps out-of-range input, so -5 is stored as 0 and 150 as 100.
        if (!PatchProxy.proxy(new Object[]{progress}, this, changeQuickRedirect, false, 281, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
            if (progress < 0) {
                progress = 0;
            }
            this.progress = progress > 100 ? 100 : progress;
            this.invalidate();
        }
    }

    public MiProgressView(Context context) {
        super(context);
        // Allocated once here so that each onDraw reuses them instead of creating new objects.
        this.paint = new Paint();
        this.rect = new RectF();
    }

    public MiProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.rect = new RectF();
    }
}
