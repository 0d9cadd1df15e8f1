/*
 * Abstract base for a video control overlay. Subclasses create the start, replay, pause, mute and
 * unmute buttons and the countdown text in initialize, and the constructor runs it before wiring
 * click listeners to whichever of those buttons exist. Button clicks and tagged link clicks go to
 * the single ControlListener set through setVideoViewControl, and until it is set they do nothing.
 * Helpers build bordered text views scaled to the screen size, size square icon views, and tag
 * views with a URL that onClick passes on to onLinkClick.
 */
package jp.obnotia.adgplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.obnotia.adgplayer.ADGPlayerError;
import jp.obnotia.adgplayer.cache.AdgLog;
import jp.obnotia.adgplayer.cache.ViewUtils;

public abstract class ControlPanelView extends FrameLayout implements View.OnClickListener {
    /**
     * Returning true marks the long press as consumed, so no further long-click handling follows
     * on that view.
     */
    private class ConsumeLongClickListener implements OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

    public interface ControlListener {
        void onLinkClick(String linkUrl);
        void onStartClick();
        void onReplayClick();
        void onPauseClick();
        void onUnmuteClick();
        void onMuteClick();
    }

    /**
     * Null until setVideoViewControl is called; every click path checks for null before calling
     * it.
     */
    private ControlListener controlListener;

    protected ImageView startButton;
    protected ImageView replayButton;
    protected TextView countDownText;
    protected ImageView pauseButton;
    protected ImageView muteButton;
    protected ImageView unmuteButton;

    public ControlPanelView(@NonNull final Context context) {
        super(context);
        // initialize runs inside the superclass constructor, before a subclass's field
        // initializers and constructor body, so those values are not yet set while it runs.
        setup(context);
    }

    private void setup(@NonNull final Context context){
        initialize(context);
        // Must follow initialize, because only the buttons that are non-null at this point get
        // listeners; a button created later stays unwired.
        addClickListeners();
    }

    private void addClickListeners() {
        if (startButton != null) {
            startButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controlListener != null) {
                        controlListener.onStartClick();
                    }
                }
            });
        }
        if (replayButton != null) {
            replayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controlListener != null) {
                        controlListener.onReplayClick();
                    }
                }
            });
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controlListener != null) {
                        controlListener.onPauseClick();
                    }
                }
            });
        }
        if (muteButton != null) {
            muteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controlListener != null) {
                        controlListener.onMuteClick();
                    }
                }
            });
        }
        if (unmuteButton != null) {
            unmuteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controlListener != null) {
                        controlListener.onUnmuteClick();
                    }
                }
            });
        }
    }

    protected TextView createTextView(final int gravity, final String text, final ViewGroup viewGroup, final int padding, final int margins) {
        // -1 means no minimum width is applied.
        return createTextView(gravity, text, viewGroup, padding, margins, -1);
    }

    protected TextView createTextView(final int gravity, final String text, final ViewGroup viewGroup, final int padding, final int margins, final int minWidth) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);

        float rate = 1f;
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Worked example: with a shorter screen side of 1080 px, rate = 2.25 and the text is 33.75
        // px. When the shorter side is 200 px or less, the text is 12sp and rate stays 1.
        if (size > 200) {
            rate = size / 480f;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * rate);
        } else {
            view.setTextSize(12);
        }
        // padding is given in dp and converted with density, and the horizontal padding is twice
        // the vertical: padding 4 at density 2 gives 16, 8, 16, 8 px.
        int pad = (int)Math.floor(padding * density);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        view.setGravity(Gravity.CENTER);
        if (minWidth > 0) {
            // Scaled by rate only, not by density.
            view.setMinWidth((int)(minWidth * rate));
        }

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.argb(128, 0, 0, 0));
        gradientDrawable.setStroke(1, Color.WHITE);
        // Gives a corner radius of 7.5 px times rate, which is half of the 15 base text size.
        gradientDrawable.setCornerRadius(15 * 0.5f * rate);
        ViewUtils.setBackground(view, gradientDrawable);

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;
        // Scaled by both density and rate: margins 5 at density 3 with rate 2.25 gives
        // floor(33.75) = 33 px on each side.
        int margin = (int)Math.floor((margins * density) * rate);
        layoutParams.setMargins(margin, margin, margin, margin);

        viewGroup.addView(view, layoutParams);
        return view;
    }

    /**
     * Does nothing here; subclasses override it to restore their own state.
     */
    public void reset() {}

    abstract protected void initialize(@NonNull final Context context);

    /**
     * size, padding and margin are used as raw pixels, with no density scaling.
     */
    protected void layoutView(View view, int gravity, int size, int padding, int margin) {
        view.setAlpha(1.0f);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setPadding(padding, padding, padding, padding);

        LayoutParams params = new LayoutParams(size, size);
        params.gravity = gravity;
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
    }

    /**
     * The tag string is the URL that onClick later sends to onLinkClick; with swallow set, long
     * presses are consumed as well.
     */
    protected void bindClickTag(View view, String tag, boolean swallow) {
        view.setTag(tag);
        view.setOnClickListener(this);

        if (swallow) {
            view.setOnLongClickListener(new ConsumeLongClickListener());
        }
    }

    /**
     * Any failure is logged and swallowed, and the image view is left unchanged.
     */
    protected void loadImage(ImageView imgView, String uri) {
        Context c = getContext();
        try {
            ViewUtils.loadImage(c, imgView, uri);
        } catch (Exception e) {
            AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
        }
    }

    protected void dispatchAction(String linkUrl) {
        if (controlListener != null) {
            controlListener.onLinkClick(linkUrl);
        }
    }

    public abstract void showEndCard();
    public abstract void hideEndCard();

    /**
     * The mute and unmute buttons occupy opposite states. INVISIBLE keeps their layout space.
     */
    public void showMuteButton() {
        if (muteButton != null) {
            muteButton.setVisibility(VISIBLE);
        }
        if (unmuteButton != null) {
            unmuteButton.setVisibility(INVISIBLE);
        }
    }

    public void showUnmuteButton() {
        if (muteButton != null) {
            muteButton.setVisibility(INVISIBLE);
        }
        if (unmuteButton != null) {
            unmuteButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Object tag = v.getTag();
            // Tags that are not strings are ignored, so views tagged for other purposes never
            // trigger a link dispatch.
            if (tag != null && tag instanceof String) {
                String url = (String) tag;
                dispatchAction(url);
            }
        }
    }

    public abstract void setLinkText(String linkText);

    public void setCountDownText(int countDownValue) {
        if (countDownText != null) {
            // Shows the value as a plain integer with no units or formatting.
            countDownText.setText(Integer.toString(countDownValue));
        }
    }

    public void setVideoViewControl(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

}
