/*
 * A LinearLayout that prepares a fade animation whose length comes from a styled attribute and
 * whose end hides the panel. The constructor reads the duration, loads the fade resource once,
 * applies the duration and attaches the hiding listener, so every run of that animation object
 * ends with the panel gone. SavedState carries one int through a Parcel after the base view state.
 */
package com.galritro.songs.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation animation = null;

    /**
     * Setting GONE on end takes the panel out of layout as well as out of view.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {}

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Duration is in milliseconds, so the default runs the fade for 0.3 s.
        animation.setDuration(duration);
        animation.setAnimationListener(hideAnimationListener);
    }

    static class SavedState extends BaseSavedState {
        int value;

        /**
         * Reads in the same order that writeToParcel writes: base state first, then the int.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel destination, int flags) {
            super.writeToParcel(destination, flags);
            destination.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
