/*
 * Shows a right-aligned row of a speech bubble with a close button, a small triangular tail and a
 * mascot image, at most once for each installed version code. forInstalledVersion returns null
 * when that version's flag is already stored; otherwise the view starts with its parts hidden and,
 * once attached, waits in a pre-draw listener. On the first pre-draw with window focus and a
 * visible area, it stops listening and commits the flag. Only after the flag is stored does it
 * reveal the parts, either through a mascot animation drawn in the root overlay or at once when
 * animators are disabled. The close button, an already-set flag and a failed commit all remove the
 * view from its parent.
 */
package com.soldalia.ime;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// 支持提示气泡；只在真实可见并记录成功后展示，并执行一次入场动画。
final class SettingsSupportGreeting extends LinearLayout implements ViewTreeObserver.OnPreDrawListener {
    static final String MESSAGE = "开发和服务器已消耗大几百元成本，希望得到您的支持，动动小手打赏一下吧~";
    private final SharedPreferences history;
    private final String shownKey;
    private final GradientDrawable bubble = new GradientDrawable();
    private final Paint tailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout speech;
    private final TextView message;
    private final Button close;
    private final View tail;
    private final ImageView mascot;
    private ValueAnimator entrance;
    /**
     * Set only after the flag is committed; it stops the pre-draw listener from being registered
     * again on a later attach and stops focus changes from forcing redraws.
     */
    private boolean presented;

    private SettingsSupportGreeting(Context context, SettingsPalette palette, SharedPreferences history, String shownKey) {
        super(context);
        this.history = history;
        this.shownKey = shownKey;
        setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Forced left-to-right so the children stay in order bubble, tail, mascot in every locale,
        // which keeps the tail pointing at the mascot.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setPadding(dp(14), dp(6), dp(14), dp(2));
        speech = new LinearLayout(context);
        speech.setGravity(Gravity.CENTER_VERTICAL);
        bubble.setCornerRadius(dp(18));
        speech.setBackground(bubble);
        // 关闭按钮是方正 48dp 命中区，右侧紧贴圆角，因此右侧不留内边距。
        int textEdge = dp(12);
        speech.setPadding(textEdge, dp(3), 0, dp(3));
        message = new TextView(context);
        message.setText(MESSAGE);
        message.setTextSize(14);
        message.setIncludeFontPadding(false);
        // 气泡出现时由无障碍服务朗读提示。
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        speech.addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        close = new Button(context);
        close.setPadding(0, 0, 0, 0);
        close.setStateListAnimator(null);
        close.setText("×");
        close.setContentDescription("关闭支持提示");
        close.setTextSize(23);
        close.setGravity(Gravity.CENTER);
        close.setFocusable(true);
        TypedValue ripple = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)) {
            close.setBackgroundResource(ripple.resourceId);
        }
        // Closing writes nothing, because the flag was committed before the parts ever became
        // visible.
        close.setOnClickListener(v -> remove());
        speech.addView(close, new LayoutParams(dp(48), dp(48)));
        addView(speech, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Triangle with a full-height left edge and its point on the right edge at 55% of the
        // height, aimed at the mascot; the path is rebuilt on each size change so onDraw only
        // fills it.
        tail = new View(context) {
            private final Path triangle = new Path();

            @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                triangle.reset(); triangle.moveTo(0, 0); triangle.lineTo(width, height * 0.55f);
                triangle.lineTo(0, height); triangle.close();
            }

            @Override protected void onDraw(Canvas canvas) { canvas.drawPath(triangle, tailPaint); }
        };
        addView(tail, new LayoutParams(dp(6), dp(10)));
        mascot = new ImageView(context);
        mascot.setImageResource(R.drawable.support_mascot);
        mascot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(mascot, new LayoutParams(dp(40), dp(40)));
        applyPalette(palette);
        // Only the children are hidden; the row itself stays visible and laid out, so the isShown
        // and visible-rect checks in onPreDraw can pass and the space is reserved.
        parts(View.INVISIBLE);
    }

    /**
     * The key follows the version code, e.g. code 42 gives "support.42", so every new version
     * shows the greeting once more. Callers must handle null, which comes back when the flag is
     * set or the package lookup fails.
     */
    static SettingsSupportGreeting forInstalledVersion(Context context, SettingsPalette palette) {
        SharedPreferences prefs = context.getSharedPreferences("settings_announcements", Context.MODE_PRIVATE);
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pkg.getLongVersionCode() : pkg.versionCode;
            String shownKey = "support." + code;
            return prefs.getBoolean(shownKey, false) ? null : new SettingsSupportGreeting(context, palette, prefs, shownKey);
        } catch (PackageManager.NameNotFoundException e) { return null; }
    }

    /**
     * The bubble and the tail use one surface colour so the tail reads as part of the bubble; the
     * tail is invalidated because changing its paint alone does not redraw it.
     */
    void applyPalette(SettingsPalette palette) {
        int surface = palette.dark ? 0xff202E40 : 0xffE3EFFF;
        bubble.setColor(surface);
        tailPaint.setColor(surface);
        tail.invalidate();
        message.setTextColor(palette.dark ? 0xffFF9C9E : 0xffAE2534);
        close.setTextColor(palette.muted);
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // 为尾巴、吉祥物和边距留出空间；正文宽度不超过 155dp，不少于 48dp。
        int bubbleSpace = dp(108);
        int incomingWidth = MeasureSpec.getSize(widthSpec);
        // Example at density 1 with 360px offered: 360 − 28 padding − 108 leaves 224, capped to
        // 155. With 150px offered: 150 − 28 − 108 = 14, raised to 48.
        int available = Math.max(dp(48), incomingWidth - getPaddingLeft() - getPaddingRight() - bubbleSpace);
        int textWidth = Math.min(dp(155), available);
        // setMaxWidth is called only on a change, so an unchanged width does not request another
        // layout while measuring.
        if (message.getMaxWidth() != textWidth) message.setMaxWidth(textWidth);
        super.onMeasure(widthSpec, heightSpec);
    }

    private void parts(int visibility) { speech.setVisibility(visibility); tail.setVisibility(visibility); mascot.setVisibility(visibility); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow removes the listener, so a view detached before it was presented
        // registers again here.
        if (!presented) getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // onPreDraw returns early without focus, so regaining focus forces a draw to give it
        // another chance.
        if (hasFocus && !presented) invalidate();
    }

    @Override public boolean onPreDraw() {
        // Returning true still lets the frame draw; the listener stays registered while the window
        // is unfocused, the view hidden, or fully clipped.
        if (!hasWindowFocus() || !isShown() || !getLocalVisibleRect(new Rect())) return true;
        getViewTreeObserver().removeOnPreDrawListener(this);
        // Another instance may have stored the flag after this one was created; removal is posted
        // so the hierarchy is not changed inside the pre-draw pass.
        if (history.getBoolean(shownKey, false)) { post(this::remove); return true; }
        // 只有“已展示”记录成功写入后才允许展示，否则直接移除。
        if (!history.edit().putBoolean(shownKey, true).commit()) { post(this::remove); return true; }
        presented = true;
        // With animators disabled, for example a zero animation scale, the parts appear without
        // the mascot's flight.
        if (ValueAnimator.areAnimatorsEnabled()) animateEntrance();
        else parts(View.VISIBLE);
        return true;
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // end() jumps to onAnimationEnd, which takes the overlay drawable away and shows the
        // parts; the isShown check there then skips the bubble fade.
        if (visibility != View.VISIBLE && entrance != null) entrance.end();
    }

    private void remove() {
        // Does nothing when there is no parent or the parent is not a ViewGroup.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    /**
     * Smoothstep on a clamped input: 3t² − 2t³, e.g. 0.5 gives 0.5 and 0.25 gives 0.15625; inputs
     * outside 0..1 hold at the ends.
     */
    private static float ease(float value) {
        float t = Math.max(0f, Math.min(1f, value));
        return t * t * (3f - 2f * t);
    }

    private void animateEntrance() {
        // The moving mascot is a separate drawable in the root view's overlay, so it can cross the
        // whole window while the real mascot stays invisible.
        ViewGroup host = (ViewGroup) getRootView();
        Drawable actor = getContext().getDrawable(R.drawable.support_mascot).mutate();
        host.getOverlay().add(actor);
        int[] windowHost = new int[2], windowMascot = new int[2];
        entrance = ValueAnimator.ofFloat(0f, 1f);
        // Progress is linear; each phase eases itself through ease().
        entrance.setInterpolator(null);
        entrance.setDuration(1250);
        entrance.addUpdateListener(a -> {
            float progress = (float) a.getAnimatedValue();
            // Over 1250 ms: from 0 to 0.38 the mascot slides in from the right edge and grows,
            // from 0.38 to 0.55 it holds, and from 0.55 to 1 it flies to the real mascot. At
            // progress 0.19, enter = ease(0.5) = 0.5, so size is 36 + 31 = 67dp.
            float enter = ease(progress / 0.38f);
            float travel = ease((progress - 0.55f) / 0.45f);
            // Positions are read on every frame so the end point follows any layout or scrolling
            // during the flight; both are turned into host coordinates.
            host.getLocationInWindow(windowHost); mascot.getLocationInWindow(windowMascot);
            float endX = windowMascot[0] - windowHost[0] + mascot.getWidth() / 2f;
            float endY = windowMascot[1] - windowHost[1] + mascot.getHeight() / 2f;
            // The centre starts 22dp past the host's right edge and, when fully entered, ends 61dp
            // inside it.
            float startX = host.getWidth() + dp(22) - dp(83) * enter;
            float size = dp(36) + dp(62) * enter;
            float x = startX + (endX - startX) * travel;
            float y = host.getHeight() / 2f + (endY - host.getHeight() / 2f) * travel;
            // Half the side length: it shrinks from the entered size to the mascot's width as
            // travel goes from 0 to 1.
            int half = Math.round((size + (mascot.getWidth() - size) * travel) / 2f);
            actor.setBounds(Math.round(x) - half, Math.round(y) - half,
                    Math.round(x) + half, Math.round(y) + half);
        });
        entrance.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                host.getOverlay().remove(actor);
                // Cleared so onVisibilityChanged and onDetachedFromWindow do not end or cancel a
                // finished animator.
                entrance = null;
                parts(View.VISIBLE);
                // 吉祥物落位后，气泡以右侧为轴心轻微缩放并淡入。
                if (isAttachedToWindow() && isShown()) {
                    speech.setAlpha(0f); speech.setScaleX(0.94f); speech.setScaleY(0.94f);
                    speech.setPivotX(speech.getWidth());
                    speech.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160).start();
                }
            }
        });
        entrance.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Covers a view detached before it was presented, when the listener is still registered.
        getViewTreeObserver().removeOnPreDrawListener(this);
        // cancel() also reaches onAnimationEnd, which cleans up the overlay; the
        // isAttachedToWindow check there skips the fade.
        if (entrance != null) entrance.cancel();
        // Resets an interrupted fade so a reattached bubble is not left transparent or shrunk.
        speech.animate().cancel(); speech.setAlpha(1f); speech.setScaleX(1f); speech.setScaleY(1f);
        super.onDetachedFromWindow();
    }
}
