package dralalio.launcher.imported;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * This animator fades in the contents of an image. Call {@link #of(ImageView)}
 * to instantiate the object and {@link #prepare()} to create the animators.
 * The animator can then be started with {@link #start()} and reversed with
 * {@link #reverse()}.
 * The start of the animation can be delayed with {@link #setStartDelay(long)}
 * and the duration of the animation can be set with {@link #setDuration}.
 * These two setters return the {@link ImageFadeAnimator} to allow chaining.
 */
public class ImageFadeAnimator {

	/**
	 * The image view that is animated.
	 */
	final ImageView imageView;
	/**
	 * The drawable of {@link #imageView} whose color filter is animated.
	 */
	final Drawable drawable;
	/**
	 * The current fade progress.
	 */
	float fraction;
	/**
	 * Animates {@link #fraction}. Its progress is directly related to the fade
	 * progress.
	 */
	ValueAnimator fadeAnimator;
	/**
	 * Animates the saturation. Runs as long as {@link #fadeAnimator}.
	 */
	ValueAnimator saturationAnimator;
	/**
	 * Animates the alpha of the view.
	 */
	ObjectAnimator alphaAnimator;
	/**
	 * The duration in milliseconds of the fade animation.
	 */
	int duration = 3000;

	private ImageFadeAnimator(ImageView imageView) {
		this.imageView = imageView;
		// The drawable is captured once; a drawable set on the view later is not filtered.
		this.drawable = imageView.getDrawable();
	}

	/**
	 * Creates a new {@link ImageFadeAnimator} that will fade contents of this
	 * {@link ImageView}.
	 *
	 * @param imageView The image view whose contents should be animated.
	 * @return A new fade animator.
	 */
	public static ImageFadeAnimator of(ImageView imageView) {
		return new ImageFadeAnimator(imageView);
	}

	/**
	 * Starts the animation.
	 */
	public void start() {
		// prepare() must have been called first; the animators are null until then and these calls
		// would throw.
		fadeAnimator.start();
		saturationAnimator.start();
		alphaAnimator.start();
	}

	/**
	 * Instantiates the required animators with the current duration.
	 */
	public void prepare() {
		prepareAnimators(duration);
	}

	private void prepareAnimators(int duration) {
		// The fade value animates from 0.2 to 1, but the listener reads the animated fraction, so
		// fraction still runs 0 to 1 and the 0.2 start has no effect on saturation.
		fadeAnimator = ValueAnimator.ofFloat(0.2f, 1);
		fadeAnimator.setDuration(duration);
		fadeAnimator.addUpdateListener(animation ->
				fraction = animation.getAnimatedFraction());

		/*
		 * Each update of the saturation animator builds a new color matrix
		 * from its own progress and applies the current fade fraction of
		 * the fade animator as saturation.
		 */
		saturationAnimator = ValueAnimator.ofFloat(0f, 1f);
		// Saturation ends with the fade, so the last color filter is applied with fraction 1.
		saturationAnimator.setDuration(duration);
		saturationAnimator.addUpdateListener(
				animation -> {
					// The contrast eases from its strongest to none as this animator progresses,
					// and the fade fraction's saturation is applied on top of it.
					ColorMatrix cm = saturationMatrix(1f - animation.getAnimatedFraction());
					ColorMatrix saturation = new ColorMatrix();
					saturation.setSaturation(fraction);
					cm.postConcat(saturation);
					ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
					drawable.setColorFilter(filter);
				});

		alphaAnimator = ObjectAnimator.ofFloat(imageView, View.ALPHA, 0f, 1f);
		// The view is fully opaque after half the duration, 1500 ms by default, while color keeps
		// changing.
		alphaAnimator.setDuration((long) (duration / 2f));
	}

	/**
	 * Sets the duration of the animation. Takes effect on the next call of
	 * {@link #prepare()}.
	 *
	 * @param duration The desired duration in milliseconds.
	 * @return The instance for chaining.
	 */
	public ImageFadeAnimator setDuration(int duration) {
		this.duration = duration;
		return this;
	}

	/**
	 * Reverses the animation so {@link #start()} can be called again.
	 */
	public void reverse() {
		fadeAnimator.reverse();
		saturationAnimator.reverse();
		alphaAnimator.reverse();
	}

	/**
	 * Sets the starting delay of the animators.
	 *
	 * @param startDelay Desired delay in ms.
	 * @return The instance for chaining.
	 */
	public ImageFadeAnimator setStartDelay(long startDelay) {
		// Applies only to animators already created; a later prepare() builds new ones without
		// this delay.
		fadeAnimator.setStartDelay(startDelay);
		saturationAnimator.setStartDelay(startDelay);
		alphaAnimator.setStartDelay(startDelay);
		return this;
	}

	/**
	 * Registers a listener for the fade animator which runs longest.
	 *
	 * @param listener The listener to be notified on animation state changes.
	 */
	public void addListener(Animator.AnimatorListener listener) {
		// Attached to the current fade animator only; calling prepare() again drops the listener.
		fadeAnimator.addListener(listener);
	}

	/**
	 * Creates a {@link ColorMatrix} that scales the color channels by
	 * (1 + saturation) while keeping the channel midpoint fixed.
	 *
	 * @param saturation Between 0 and 1.
	 * @return The thus defined {@link ColorMatrix}.
	 */
	private ColorMatrix saturationMatrix(float saturation) {
		ColorMatrix cm = new ColorMatrix();

		// Worked example: saturation 1 gives f = 2 and offset (-1 + 0.5) * 255 = -127.5, so
		// channel value 127.5 maps to itself while 0 and 255 spread to -127.5 and 382.5.
		float f = saturation + 1f;
		float f2 = (-0.5f * f + 0.5f) * 255;
		float[] mat = {
				f, 0, 0, 0, f2,
				0, f, 0, 0, f2,
				0, 0, f, 0, f2,
				0, 0, 0, 1, 0};

		cm.set(mat);
		return cm;
	}
}
