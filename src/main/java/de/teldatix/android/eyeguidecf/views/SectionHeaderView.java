/*
 * A TextView that, once setDividerLine(true) is called, draws a light grey line across its full
 * width after the text, just inside its bottom edge.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The header text of a section on a detail screen, optionally with a divider line along its
 * bottom edge.
 */
public class SectionHeaderView extends AppCompatTextView {

    private final Paint dividerPaint = new Paint();
    private boolean dividerLine;

    public SectionHeaderView(Context context) {
        // Delegates so the divider paint is set up in one constructor.
        this(context, null);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dividerPaint.setColor(0xFFCCCCCC);
        // One pixel per density unit and at least 1: density 2.0 gives 2 px, and 0.75 gives 1 px.
        dividerPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void setDividerLine(boolean dividerLine) {
        this.dividerLine = dividerLine;
        // invalidate triggers a redraw, so the change shows at once.
        invalidate();
    }

    public void setHeaderPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dividerLine) {
            // Centring the stroke half its width above the bottom keeps it inside the view: height
            // 48 and stroke 2 give y 47, so the line covers 46 to 48.
            float y = getHeight() - dividerPaint.getStrokeWidth() / 2;
            canvas.drawLine(0, y, getWidth(), y, dividerPaint);
        }
    }
}
