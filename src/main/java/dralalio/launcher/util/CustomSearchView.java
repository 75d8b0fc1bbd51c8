/*
 * A SearchView that removes the left inset of its text area, gives each of its five built-in icons
 * its own mutable drawable so setIconAndTextColors can recolor them, and fills its parent's width
 * while expanded. Setting a query listener also sends the text field's keyboard action to that
 * listener's onQueryTextSubmit with the current query. The constructor mutates all five icons
 * before any tinting can happen, since tintIcon changes the current drawable in place.
 */
package dralalio.launcher.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;

import dralalio.launcher.R;

public class CustomSearchView extends SearchView implements TextView.OnEditorActionListener {
	private final ImageView searchButton, goButton, closeButton, voiceButton, magIcon;
	private final SearchAutoComplete searchSrcText;
	private OnQueryTextListener queryTextListener;

	public CustomSearchView(Context context) {
		this(context, null);
	}

	public CustomSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.searchViewStyle);
	}

	public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		View searchEditFrame = findViewById(R.id.search_edit_frame);
		// The edit frame's params are cast to margin params and edited in place during
		// construction, before the view is first laid out.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchEditFrame.getLayoutParams();
		params.leftMargin = 0;
		searchSrcText = findViewById(R.id.search_src_text);
		// Only the left padding is cleared; top, right and bottom keep their existing values.
		searchSrcText.setPadding(0, searchSrcText.getPaddingTop(), searchSrcText.getPaddingRight(),
				searchSrcText.getPaddingBottom());
		searchButton = findViewById(R.id.search_button);
		goButton = findViewById(R.id.search_go_btn);
		closeButton = findViewById(R.id.search_close_btn);
		voiceButton = findViewById(R.id.search_voice_btn);
		magIcon = findViewById(R.id.search_mag_icon);

		mutateIcon(searchButton);
		mutateIcon(goButton);
		mutateIcon(closeButton);
		mutateIcon(voiceButton);
		mutateIcon(magIcon);
	}

	public static void mutateIcon(ImageView imageView) {
		// wrap and mutate the icon so later tinting only changes this view's copy
		imageView.setImageDrawable(DrawableCompat.wrap(imageView.getDrawable()).mutate());
	}

	/**
	 * Tints the drawable in place; without the earlier mutateIcon call the tint could reach other
	 * views that share the same drawable state.
	 */
	public void tintIcon(ImageView iv, int color) {
		Drawable d = iv.getDrawable();
		DrawableCompat.setTint(d, color);
	}

	public void setIconAndTextColors(int textColor, int iconColor) {
		tintIcon(searchButton, iconColor);
		tintIcon(goButton, iconColor);
		tintIcon(closeButton, iconColor);
		tintIcon(voiceButton, iconColor);
		tintIcon(magIcon, iconColor);
		// The hint is given the same color as the typed text.
		searchSrcText.setTextColor(textColor);
		searchSrcText.setHintTextColor(textColor);
	}

	/**
	 * Runs for any action id, because no id is checked; it always returns true so the action
	 * counts as handled, and nothing is sent while no listener is set.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		CharSequence query = getQuery();
		if (query != null && queryTextListener != null) {
			queryTextListener.onQueryTextSubmit(query.toString());
		}
		return true;
	}

	@Override
	public void setIconified(boolean iconify) {
		super.setIconified(iconify);
		// Needs layout params to already exist on the view; collapsed it takes only its content
		// width, expanded it fills the parent.
		getLayoutParams().width = iconify ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
	}

	@Override
	public void setOnQueryTextListener(OnQueryTextListener listener) {
		super.setOnQueryTextListener(listener);
		// Kept here because onEditorAction calls the listener directly; registering this view on
		// the text field replaces any editor action listener set on it before.
		queryTextListener = listener;
		searchSrcText.setOnEditorActionListener(this);
	}

}
