package ch.plum.hatintime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/** Touch gamepad over the game surface: a left stick, face and shoulder buttons, triggers, Start
 *  and Back. A drag that starts on no control turns the camera; a touch on no control clicks
 *  while the game shows its cursor. */
final class PadView extends View {
    private static final String[] LABELS = {"A", "B", "X", "Y", "LB", "RB", "LT", "RT", "START", "BACK", "L"};
    /** XInput button masks, as the Windows build reads them; triggers and stick have none. */
    private static final int[] BITS = {0x1000, 0x2000, 0x4000, 0x8000, 0x100, 0x200, 0, 0, 0x10, 0x20, 0};
    private static final int LT = 6, RT = 7, STICK = 10, NONE = -1;

    /** A finger: the control it went down on keeps it until it lifts. */
    private static final class Touch {
        final int control;
        float x, y;

        Touch(int control, float x, float y) {
            this.control = control;
            this.x = x;
            this.y = y;
        }
    }

    final float[] cx = new float[LABELS.length], cy = new float[LABELS.length], r = new float[LABELS.length];
    private final SparseArray<Touch> touches = new SparseArray<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), label = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** buttons, lt, rt, sx, sy as last sent. */
    private int[] sent = new int[5];

    PadView(Context context) {
        super(context);
        label.setColor(0xEEFFFFFF);
        label.setTextAlign(Paint.Align.CENTER);
    }

    private void place(int control, float x, float y, float radius) {
        cx[control] = x;
        cy[control] = y;
        r[control] = radius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float u = Math.min(w, h) / 10f, b = 0.6f * u;
        place(0, w - 2.2f * u, h - 1.0f * u, b);
        place(1, w - 1.0f * u, h - 2.2f * u, b);
        place(2, w - 3.4f * u, h - 2.2f * u, b);
        place(3, w - 2.2f * u, h - 3.4f * u, b);
        place(4, 2.4f * u, u, b);
        place(5, w - 2.4f * u, u, b);
        place(LT, u, u, b);
        place(RT, w - u, u, b);
        place(8, w / 2f + 1.2f * u, u, b);
        place(9, w / 2f - 1.2f * u, u, b);
        place(STICK, 2.2f * u, h - 2.2f * u, 1.6f * u);
        label.setTextSize(0.45f * u);
    }

    /** The control under a point, or NONE. */
    private int hit(float x, float y) {
        for (int i = 0; i < LABELS.length; i++)
            if (Math.hypot(x - cx[i], y - cy[i]) <= r[i]) return i;
        return NONE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean[] pressed = new boolean[LABELS.length];
        for (int k = 0; k < touches.size(); k++)
            if (touches.valueAt(k).control != NONE) pressed[touches.valueAt(k).control] = true;
        for (int i = 0; i < LABELS.length; i++) {
            fill.setColor(pressed[i] ? 0xAAE08A00 : 0x66000000);
            canvas.drawCircle(cx[i], cy[i], r[i], fill);
            canvas.drawText(LABELS[i], cx[i], cy[i] - (label.ascent() + label.descent()) / 2, label);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int index = e.getActionIndex(), id = e.getPointerId(index);
        float x = e.getX(index), y = e.getY(index);
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            touches.put(id, new Touch(hit(x, y), x, y));
            break;
        case MotionEvent.ACTION_MOVE:
            for (int p = 0; p < e.getPointerCount(); p++) {
                Touch t = touches.get(e.getPointerId(p));
                if (t == null) continue;
                float px = e.getX(p), py = e.getY(p);
                if (t.control == NONE && (px != t.x || py != t.y)) HatActivity.nativeLook(px - t.x, py - t.y);
                t.x = px;
                t.y = py;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            Touch t = touches.get(id);
            touches.remove(id);
            if (t != null && t.control == NONE && hit(x, y) == NONE && HatActivity.nativeCursorShown())
                HatActivity.nativeTap(x / getWidth(), y / getHeight());
            break;
        case MotionEvent.ACTION_CANCEL:
            touches.clear();
            break;
        }
        sendPad();
        invalidate();
        return true;
    }

    /** Sends the whole pad state when it differs from what was last sent. */
    private void sendPad() {
        int buttons = 0, lt = 0, rt = 0, sx = 0, sy = 0;
        for (int k = 0; k < touches.size(); k++) {
            Touch t = touches.valueAt(k);
            if (t.control == STICK) {
                float dx = (t.x - cx[STICK]) / r[STICK], dy = (t.y - cy[STICK]) / r[STICK];
                // Past the rim the stick stays at full tilt in the finger's direction.
                float len = Math.max(1f, (float) Math.hypot(dx, dy));
                sx = Math.round(dx / len * 32767);
                sy = Math.round(-dy / len * 32767);
            } else if (t.control == LT) lt = 255;
            else if (t.control == RT) rt = 255;
            else if (t.control != NONE) buttons |= BITS[t.control];
        }
        int[] state = {buttons, lt, rt, sx, sy};
        if (Arrays.equals(state, sent)) return;
        sent = state;
        HatActivity.nativeSetPad(buttons, lt, rt, sx, sy, 0, 0);
    }
}
