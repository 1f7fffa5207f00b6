/*
 * Draws a button as an inset filled rectangle with a bitmap and its caption side by side once a
 * bitmap is set, and falls back to the stock Button drawing when none is set. setBitmap and
 * setCenter only store state, which onDraw reads on every redraw; the fill and text colours switch
 * on the pressed state.
 */
package com.drariza.cnswybao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

public class BmpButton extends Button {
    private Paint mPaint = null;
    private Rect r = null;
    private Bitmap mBitmap = null;
    private String mCaption = null;
    private boolean isCenter = false;
    public BmpButton(Context context,AttributeSet attrs) {
        super(context, attrs);
        mPaint = getPaint();
        r = new Rect();
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setCenter(boolean iscenter) {
        isCenter = iscenter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r holds the visible area in the view's own coordinates, and the fill below is inset 7
        // pixels from each of its sides.
        getLocalVisibleRect(r);
        if (mBitmap != null) {
            if (isPressed()) {
                mPaint.setColor(getResources().getColor(R.color.qingblue));
            } else {
                mPaint.setColor(getResources().getColor(R.color.lightgray));
            }
            mPaint.setStyle(Paint.Style.FILL);
            Rect drawRect = new Rect(r.left + 7, r.top + 7, r.right - 7,r.bottom - 7);
            canvas.drawRect(drawRect, mPaint);
            if (isPressed()) {
                mPaint.setColor(Color.WHITE);
            } else {
                mPaint.setColor(Color.BLACK);
            }
            // Text height is a third of the visible height, e.g. 30 px for a 90 px tall button.
            mPaint.setTextSize(r.height() / 3);
            mPaint.setStrokeWidth(1);
            mCaption = getText().toString(); // 按钮文字
            int textwidth = (int) mPaint.measureText(mCaption);
            Rect tRect = new Rect();
            // Only the first character's bounds are measured, so textheight is that glyph's
            // height, used to centre the baseline vertically.
            mPaint.getTextBounds(mCaption, 0, 1, tRect);
            int textheight = tRect.height();
            int bw = mBitmap.getWidth();
            int bh = mBitmap.getHeight();
            int dleft,dtop;
            int space = 10; //图片和文字的间隔距离
            if (isCenter) {
                // Centred mode splits the leftover width evenly around bitmap, gap and text: a 300
                // px wide button with a 32 px bitmap and 100 px of text gives (300-32-100-10)/2 =
                // 79.
                dleft = (r.width() - bw - textwidth -space) / 2;
            } else {
                dleft = r.width() / 10;
            }
             dtop = (r.height() - bh) / 2;
            canvas.drawBitmap(mBitmap, dleft, dtop, null);
            int textx = dleft + bw + space;
            int texty = r.centerY() + textheight / 2;
            canvas.drawText(mCaption, textx, texty, mPaint);
        } else {
            super.onDraw(canvas);
        }
    }

}
