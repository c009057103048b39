/*
 * Draws the moon for a phase fraction by painting a black disc row by row, then a white span
 * across each row whose ends move with Phase. Only the view width sets the disc size. setPhase
 * stores the value and invalidates the view so that onDraw repaints. The ImageView's own drawable
 * is painted afterwards, on top of the disc.
 */
package com.telnovel.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MoonPhaseView extends ImageView {

    /**
     * At 0 or 1 every row is fully white; at 0.5 every white span has zero length.
     */
    double Phase = 0;
    int Xpos, Xpos1, Xpos2, Ypos, Rpos;

    public MoonPhaseView(Context context) {
        super(context);
    }

    public MoonPhaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = new Paint();
        p.setStyle(Style.FILL);
        p.setColor(Color.BLACK);
        Paint p1 = new Paint();
        p1.setStyle(Style.FILL);
        p1.setColor(Color.WHITE);
        int w1 = getWidth();
        int m = w1/2;

        // m is both the radius of the disc and its centre coordinate
        for (Ypos = 0; Ypos <= m; Ypos++){
            Xpos = (int) Math.sqrt((m*m)-(Ypos*Ypos));
            Point e1 = new Point(m - Xpos, m + Ypos);
            Point e2 = new Point(m + Xpos, m + Ypos);
            Point e3 = new Point(m - Xpos, m - Ypos);
            Point e4 = new Point(m + Xpos, m - Ypos);
            canvas.drawLine(e1.x, e1.y, e2.x, e2.y, p);
            canvas.drawLine(e3.x, e3.y, e4.x, e4.y, p);
            // Rpos is the full chord length of this row, and Xpos is half of it.
            Rpos = Xpos*2;

            // Example with m=50 and Ypos=30: Xpos=40 and Rpos=80. Phase 0.25 gives Xpos1=-40 and
            // Xpos2=80-40-40=0, so white runs from x=10 to the centre at x=50.
            if (Phase < 0.5) {
                Xpos1 = -Xpos;
                Xpos2 = (int) (Rpos - 2 * Phase * Rpos - Xpos);
            } else {
                Xpos1 = Xpos;
                Xpos2 = (int) (Xpos - 2 * Phase * Rpos + Rpos);
            }
            e1 = new Point(Xpos1 + m, m - Ypos);
            e2 = new Point(Xpos2 + m, m - Ypos);
            e3 = new Point(Xpos1 + m, m + Ypos);
            e4 = new Point(Xpos2 + m, m + Ypos);
            canvas.drawLine(e1.x, e1.y, e2.x, e2.y, p1);
            canvas.drawLine(e3.x, e3.y, e4.x, e4.y, p1);
        }
        super.onDraw(canvas);
    }


    public void setPhase(double phase){
        this.Phase = phase;
        invalidate();
    }
}
