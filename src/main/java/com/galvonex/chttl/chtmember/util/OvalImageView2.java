/*
 * Image view that paints a full gray disc, as wide as the view, behind its image.
 */
package com.galvonex.chttl.chtmember.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OvalImageView2 extends ImageView {

    public OvalImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#DADADA"));
        RectF rect = new RectF(0, 0, this.getWidth(), this.getWidth());
        // A 360-degree sweep with useCenter true fills the whole circle, and super.onDraw
        // afterwards draws the image on top.
        canvas.drawArc(rect, -90, 360, true, paint);
        super.onDraw(canvas);
    }
}
