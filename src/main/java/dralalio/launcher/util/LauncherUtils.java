/*
 * Static helpers for the launcher: a shared background thread pool, API-level flags, home-app
 * checks, a short vibration, storage checks, activity transition bundles, drawable tinting, and
 * small list, string and math utilities. isRtl is public mutable state that updateLayoutDirection
 * sets from a configuration. The other helpers work independently of one another and need no call
 * order.
 */
package dralalio.launcher.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import dralalio.launcher.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.CrashReporter;

public class LauncherUtils {

	/**
	 * Pool sizes follow the core count: on an 8-core device the pool has 9 core threads and a
	 * maximum of 17, with tasks held in an unbounded LinkedBlockingQueue.
	 */
	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	private static final int corePoolSize = cpuCount + 1;
	private static final int maxPoolSize = cpuCount * 2 + 1;

	public static final Executor backgroundExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

	/**
	 * Set by updateLayoutDirection; until that runs it stays false, meaning left-to-right.
	 */
	public static boolean isRtl = false;

	/**
	 * Whether the launcher follows Muzei's artwork through its API instead of the wallpaper and
	 * artwork broadcasts; it uses the broadcasts.
	 */
	public static final boolean usesMuzei = false;

	/**
	 * Each flag is computed once, when the class loads, from the running device's SDK level.
	 */
	public static final boolean isApi22OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
	public static final boolean isApi23OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	public static final boolean isApi24OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	public static final boolean isApi25OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
	public static final boolean isApi26OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	public static final boolean isApi27OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
	public static final boolean isApi28OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	public static final boolean isApi29OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;


	/**
	 * Check if the current package is the default launcher
	 *
	 * @param context a context
	 * @return true if the current package is the default home application
	 */

	public static boolean isDefaultHomeApp(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = packageManager.resolveActivity(homeIntent, 0);

		// Defaults to true when the check throws
		boolean isDefault = true;

		try {
			// A null resolveInfo or activityInfo gives false; only a thrown exception leaves the
			// true default in place.
			isDefault = (resolveInfo != null)
					&& (resolveInfo.activityInfo != null)
					&& context.getPackageName().equals(resolveInfo.activityInfo.packageName);
		} catch (Exception e) {
			CrashReporter.report(e);
		}

		return isDefault;
	}


	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// Failsafe
		if (vibrator == null || !vibrator.hasVibrator()) {
			return;
		}

		// A 5 ms one-shot pulse: API 26 and later use VibrationEffect, older devices the plain
		// duration overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vibrator.vibrate(VibrationEffect.createOneShot(5, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			vibrator.vibrate(5);
		}
	}

	public static void setVisible(final View view, boolean visible) {
		// Hidden views use GONE rather than INVISIBLE, so they also give up their layout space.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}


	public static boolean isExternalStorageMounted(Context context) {
		boolean mounted = false;
		try {
			// If the primary storage is removable, its state decides; otherwise the first
			// removable directory among the app's external files dirs decides, and if none is
			// found the result stays false.
			if (Environment.isExternalStorageRemovable()) {
				mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			} else {
				final File[] externalDirectories = context.getExternalFilesDirs(null);
				if (externalDirectories == null) {
					mounted = false;
				} else {
					// Null entries, which stand for volumes not currently available, are skipped;
					// the loop stops at the first removable directory.
					for (File directory : externalDirectories) {
						if (directory != null && Environment.isExternalStorageRemovable(directory)) {
							mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(directory));
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is reported and the method returns false.
			CrashReporter.report(e);
		}
		return mounted;
	}

	public static boolean hasThirdPartyHome(Context context) {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent, 0);
		// True only when the resolved home activity belongs neither to the "android" package nor
		// to this app.
		return resolveInfo != null && !"android".equals(resolveInfo.activityInfo.packageName) &&
				!context.getPackageName().equals(resolveInfo.activityInfo.packageName);
	}


	public static Bundle getViewTransitionOptions(View view) {
		if (view != null) {
			// The reveal starts from the view's full measured bounds, so a view that has not been
			// measured yet gives a zero-size start; a null view gives a null bundle.
			Rect sourceBounds = new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			return ActivityOptionsCompat.makeClipRevealAnimation(view, sourceBounds.left, sourceBounds.top,
					sourceBounds.width(), sourceBounds.height()).toBundle();
		}

		return null;
	}

	public static Bundle getSlideInOptions(Context context) {
		// Enter animation slides in from the bottom, exit animation slides out at the top.
		return ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.slide_out_top).toBundle();
	}


	public static Drawable tintDrawable(Drawable drawable, int color) {
		if (drawable == null) {
			return null;
		}

		// mutate() comes before wrapping so the tint does not spread to other drawables sharing
		// the same state; callers must use the returned drawable in place of the one they passed.
		drawable = DrawableCompat.wrap(drawable.mutate());
		drawable.setTintList(null);
		drawable.setTint(color);

		return drawable;
	}

	public static void tintImageView(ImageView imageView, int color) {
		// Tints through the view's image tint list, unlike tintDrawable, so the drawable object is
		// left untouched.
		ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
	}

	public static void updateLayoutDirection(Resources resources) {
		isRtl = resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	public static void setViewHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Passing the params back through setLayoutParams requests a new layout, which editing the
		// field alone would not; the view must already have layout params.
		params.height = height;
		view.setLayoutParams(params);
	}


	public static String getStringById(Context context, int id) {
		return context.getResources().getString(id);
	}

	public static Drawable mutateDrawable(Drawable drawable) {
		return DrawableCompat.wrap(drawable).mutate();
	}


	public static boolean nullToFalse(Boolean bool) {
		return bool == null ? false : bool;
	}

	/**
	 * data must be sorted by comparator, as binarySearch requires, and must allow removal; each
	 * item of toRemove deletes at most one matching entry, so with data [1, 2, 2, 3] and toRemove
	 * [2] only one 2 is removed.
	 */
	public static <T> void removeAllSorted(List<? extends T> data, List<? extends T> toRemove, Comparator<? super T> comparator) {
		for (T entity : toRemove) {
			int i = Collections.binarySearch(data, entity, comparator);
			if (i >= 0) {
				data.remove(i);
			}
		}
	}


	/**
	 * Converts an id to a display name by replacing underscores with spaces and
	 * capitalizing the first letter of each word.
	 * Also adds a space before the first digit that follows other characters.
	 */
	public static CharSequence toDisplayName(String str) {
		// Capacity covers the input plus the single space the digit rule can add, since each
		// underscore becomes at most one space.
		StringBuilder result = new StringBuilder(str.length() + 1);
		// Starting true capitalizes the first character and drops leading underscores; each
		// underscore sets it again, so a run of underscores collapses into one space.
		boolean previousIsTransformed = true;
		// Never reset, so only the first digit gets a space before it: "a1b2" becomes "A 1b2"; a
		// digit right after an underscore gets no extra space.
		boolean previousIsDigit = false;
		for (int i = 0; i < str.length(); i++) {
			char chr = str.charAt(i);
			if (Character.isDigit(chr)) {
				if (!previousIsTransformed && !previousIsDigit) {
					result.append(' ');
				}
				previousIsDigit = true;
			}
			// Trace of "app_drawer2": "App", the underscore adds a space, "Drawer", then a space
			// before the digit, giving "App Drawer 2"; a trailing underscore leaves a trailing
			// space.
			if (chr == '_') {
				if (!previousIsTransformed) {
					previousIsTransformed = true;
					result.append(' ');
				}
			} else {
				if (previousIsTransformed) {
					chr = Character.toUpperCase(chr);
					previousIsTransformed = false;
				}
				result.append(chr);
			}
		}
		// Returns the builder itself rather than a String.
		return result;
	}


	public static void addWallpaperColorsListener(WallpaperManager wallpaperManager, WallpaperManager.OnColorsChangedListener listener) {
		// The platform listener method exists from API 27, matching isApi27OrLater; the null
		// handler argument is passed straight through.
		wallpaperManager.addOnColorsChangedListener(listener, null);
	}


	public static double lerp(double startValue, double endValue, double progress) {
		// Progress 0 gives startValue and 1 gives endValue, and values outside 0 to 1 extrapolate:
		// lerp(10, 20, 0.25) = 7.5 + 5 = 12.5.
		return startValue * (1 - progress) + endValue * progress;
	}

}
