/*
 * An image button that tells a listener when the user presses and releases it, shrinking slightly
 * while held, and shows a picture and dimming that follow the state set from outside. The `down`
 * flag lets each press produce exactly one onPtt(true) and one matching onPtt(false). The release
 * can come from a finger lift, a cancelled gesture or the view being detached.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zalbemex.R;

/**
 * The PTT face: an image button that swaps its drawable with the radio state
 * and shrinks slightly while held.
 */
public class PttButton extends ImageView {

    public enum State {IDLE, TX, RX, BUSY}
    public interface Listener {void onPtt(boolean down);}

    /**
     * May be null. Every callback checks for null, so presses are ignored until a listener is set.
     */
    private Listener listener;
    private State state = State.IDLE;
    /**
     * True from the first ACTION_DOWN until release. Repeated down or up events while already in
     * that phase produce no further callbacks.
     */
    private boolean down;

    public PttButton(Context context) {
        super(context);
        setClickable(true);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setState(State.IDLE);
    }

    public void setListener(Listener l) {listener = l;}

    /**
     * IDLE and BUSY share the default drawable. BUSY differs only by the reduced alpha below.
     */
    public void setState(State s) {
        state = s;
        switch (s) {
            case TX: setImageResource(R.drawable.interphone_talkback_recording); break;
            case RX: setImageResource(R.drawable.interphone_talkback_recv); break;
            default: setImageResource(R.drawable.interphone_talkback_record); break;
        }
        //busy: shown dimmed
        setAlpha(s == State.BUSY ? 0.45f : 1f);
    }

    public State getState() {return state;}

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Asks for 176dp square. resolveSize honours the parent's limit: at density 2 the desired
        // 352px under an AT_MOST 300px spec becomes 300, and an EXACTLY spec is always used as
        // given.
        int desired = Theme.dp(getContext(), 176);
        setMeasuredDimension(resolveSize(desired, wSpec), resolveSize(desired, hSpec));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view.
            // Other actions, such as MOVE, fall through to super.
            case MotionEvent.ACTION_DOWN:
                if (!down) {
                    down = true;
                    setScaleX(0.97f); setScaleY(0.97f);
                    if (listener != null) listener.onPtt(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (down) {
                    down = false;
                    setScaleX(1f); setScaleY(1f);
                    if (listener != null) listener.onPtt(false);
                }
                return true;
        }
        return super.onTouchEvent(e);
    }

    //release PTT if the view goes away while held
    @Override protected void onDetachedFromWindow() {
        // Same release steps as ACTION_UP. Without them, a view removed mid-press would leave the
        // listener never receiving onPtt(false).
        if (down) {
            down = false;
            setScaleX(1f); setScaleY(1f);
            if (listener != null) listener.onPtt(false);
        }
        super.onDetachedFromWindow();
    }
}
