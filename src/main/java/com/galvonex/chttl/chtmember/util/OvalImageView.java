/*
 * Image view that paints a filled wedge behind its image, sweeping angleFloat degrees clockwise
 * from the top.
 */
package com.galvonex.chttl.chtmember.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OvalImageView extends ImageView {

    /**
     * Sweep in degrees: 0 draws nothing, 90 a quarter circle and 360 a full disc.
     */
    private float  angleFloat=0;

    public OvalImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public float getAngleFloat() {
        return angleFloat;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint myPaint = new Paint();
        myPaint.setColor(Color.parseColor("#3AB0C0"));
        //由頂端(-90度)起畫出 angleFloat 角度的扇形
        RectF rect = new RectF(0,0,getWidth(),getWidth());
        canvas.drawArc(rect, -90, angleFloat, true, myPaint);
        // Drawing the wedge first keeps it under the image.
        super.onDraw(canvas);
    }

    public void setAngleFloat(float angle){
        // Does not invalidate, so the new angle shows only on the next redraw.
        angleFloat = angle;
    }
}
