package com.velnerio.apps.jackofalldominion.widget;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnerio.apps.jackofalldominion.R;

/**
 * Controls the toast bar view (R.id.new_toastbar): a message with an optional action button.
 * A click on the action reports the event id of the shown toast to the listener and hides the bar.
 * The bar hides itself after HIDE_DELAY_MS.
 */
public class ToastBar {
    public interface OnActionListener {
        void onToastAction(int eventId);
    }

    private static final long HIDE_DELAY_MS = 5000;
    private static final long FADE_MS = 200;

    private final View barView;
    private final TextView messageView;
    private final Button actionButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnActionListener listener;
    private int eventId;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(false);
        }
    };

    public ToastBar(View barView, OnActionListener listener) {
        this.barView = barView;
        this.listener = listener;
        messageView = (TextView) barView.findViewById(R.id.toastbar_message);
        actionButton = (Button) barView.findViewById(R.id.toastbar_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(false);
                if (ToastBar.this.listener != null)
                    ToastBar.this.listener.onToastAction(eventId);
            }
        });
    }

    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * With immediate false the bar fades in. It hides itself after HIDE_DELAY_MS.
     */
    public void show(boolean immediate, CharSequence message, int eventId, boolean showAction) {
        this.eventId = eventId;
        messageView.setText(message);
        actionButton.setVisibility(showAction ? View.VISIBLE : View.GONE);

        barView.animate().cancel();
        barView.setAlpha(immediate ? 1f : 0f);
        barView.setVisibility(View.VISIBLE);
        if (!immediate)
            barView.animate().alpha(1f).setDuration(FADE_MS);

        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    /**
     * With immediate false the bar fades out before it is gone.
     */
    public void hide(boolean immediate) {
        handler.removeCallbacks(hideRunnable);
        barView.animate().cancel();
        if (immediate || barView.getVisibility() != View.VISIBLE) {
            barView.setVisibility(View.GONE);
            return;
        }
        barView.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                barView.setVisibility(View.GONE);
            }
        });
    }
}
