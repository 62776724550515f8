/*
 * Immutable crouton display settings, made through a fluent builder. A builder with no setters
 * called gives three seconds on screen with the platform fade-in and fade-out animations.
 */
package com.lanberix.streamline.ui.widget.crouton;

/**
 * How long a {@link Crouton} stays on screen and which animations bring it in and out.
 */
public class Configuration {

    /**
     * Time in milliseconds before the crouton is taken down; Crouton treats negative values as
     * zero.
     */
    public final int durationInMilliseconds;
    /**
     * Animation resource ids loaded with AnimationUtils when the crouton enters and when it
     * leaves.
     */
    public final int inAnimationResId;
    public final int outAnimationResId;

    private Configuration(Builder builder) {
        durationInMilliseconds = builder.duration;
        inAnimationResId = builder.inAnimation;
        outAnimationResId = builder.outAnimation;
    }

    public static class Builder {
        private int duration = 3000;
        private int inAnimation = android.R.anim.fade_in;
        private int outAnimation = android.R.anim.fade_out;

        public Builder setDuration(int durationInMilliseconds) {
            duration = durationInMilliseconds;
            return this;
        }

        public Builder setInAnimation(int animationResId) {
            inAnimation = animationResId;
            return this;
        }

        public Builder setOutAnimation(int animationResId) {
            outAnimation = animationResId;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
