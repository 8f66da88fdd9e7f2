/*
 * Round back button for the settings screens that draws its own left-pointing chevron. The
 * constructor sets up an oval surface-colored background with an accent ripple, inset 6dp, and a
 * rounded stroke paint in the given color. onDraw rebuilds the chevron around the view's center on
 * each draw.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

final class SettingsBackButton extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();

    SettingsBackButton(Context context, int strokeColor, boolean dark)
    {
        super(context);
        float d = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(SettingsPalette.of(dark).surface);
        ColorStateList ripple = ColorStateList
                .valueOf(SettingsPalette.of(dark).accentSoft);
        // The 6dp inset shrinks the circle and its ripple inside the view bounds, so the touch
        // area stays larger than the visible button.
        setBackground(new InsetDrawable(
                new RippleDrawable(
                        ripple, background, null),
                Math.round(6 * d)));
        // The tag gives other code a stable key for finding this view.
        setContentDescription("返回设置"); setTag("settings.back");
        setFocusable(true); setClickable(true);
        paint.setColor(strokeColor); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * d); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        arrow.reset();
        // Three points, 6.5dp above center, 4dp left of center and 6.5dp below, form the chevron.
        // The tip sits left of center to balance the arms' reach to the right.
        arrow.moveTo(x + 2.5f * d, y - 6.5f * d);
        arrow.lineTo(x - 4f * d, y);
        arrow.lineTo(x + 2.5f * d, y + 6.5f * d);
        canvas.drawPath(arrow, paint);
    }
}
