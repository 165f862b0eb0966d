/*
 * A RelativeLayout that fills itself with one ViewAnimator and cycles that animator's children
 * every 4000 ms, sliding the current child up and out and the next one in. A Handler message with
 * code MSG_CODE acts as the timer. Each handled message shows the next child and posts itself
 * again, so the cycle runs until removeMessages clears it. setStrings turns a flat array into
 * pairs, with one inflated two-line child per pair.
 */
package com.obvanix.chali.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.obvanix.chali.R;

public class ViewAnimatorWord extends RelativeLayout {
    private Context context;
    private ViewAnimator viewAnimator;
    private String[] strings;
    private final int MSG_CODE = 0x667;
    // 定时器执行周期，单位毫秒
    private final long TIMER_INTERVAL = 4000;

    /**
     * Posting again from inside handleMessage keeps the loop going, with one tick every
     * TIMER_INTERVAL.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_CODE) {
                viewAnimator.setOutAnimation(getContext(), R.anim.slide_out_up);
                viewAnimator.setInAnimation(getContext(), R.anim.slide_in_down);
                // ViewAnimator wraps from the last child back to the first, so the pairs repeat
                // endlessly.
                viewAnimator.showNext();

                Message message = handler.obtainMessage(MSG_CODE);
                handler.sendMessageDelayed(message, TIMER_INTERVAL);
            }
        }
    };

    public ViewAnimatorWord(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        viewAnimator = new ViewAnimator(getContext());
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewAnimator.setLayoutParams(params);
        addView(viewAnimator);

        // The timer starts at construction. onAttachedToWindow checks hasMessages, so attaching
        // right afterwards does not queue a second tick and double the speed.
        Message message = handler.obtainMessage(MSG_CODE);
        handler.sendMessageDelayed(message, TIMER_INTERVAL);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!handler.hasMessages(MSG_CODE)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CODE), TIMER_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching drops the pending tick and stops the loop; the next attach starts it again.
        handler.removeMessages(MSG_CODE);
    }

    public void setStrings(String[] strings) {
        this.strings = strings;
        if (this.strings != null) {
            // Old children are cleared before rebuilding, while a null array leaves the current
            // children in place.
            viewAnimator.removeAllViews();
            // Integer division pairs the strings: {a,b,c,d} gives child 0 showing a,b and child 1
            // showing c,d, and with five strings the fifth is not shown.
            for (int i = 0; i < strings.length / 2; i++) {
                View view = LayoutInflater.from(context).inflate(R.layout.view_home_zi, null);
                TextView tv_one = (TextView) view.findViewById(R.id.tv_one);
                TextView tv_two = (TextView) view.findViewById(R.id.tv_two);
                tv_one.setTextSize(13.5f);
                tv_two.setTextSize(13.5f);
                if (i == 0) {
                    tv_one.setText(strings[0]);
                    tv_two.setText(strings[1]);
                } else {
                    tv_one.setText(strings[i * 2]);
                    tv_two.setText(strings[i * 2 + 1]);
                }

                viewAnimator.addView(view, i);
            }
        }
    }
}
