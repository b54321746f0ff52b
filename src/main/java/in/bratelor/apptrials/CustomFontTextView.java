/*
 * A TextView that reads a font file name from its XML attributes during construction, loads that
 * typeface from the app's assets under fonts/ and applies it. Views made in code get no attribute
 * set and keep the default typeface.
 */
package in.bratelor.apptrials;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(attrs);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont(attrs);
	}

	public CustomFontTextView(Context context) {
		super(context);
		applyCustomFont(null);
	}

	private void applyCustomFont(AttributeSet attrs) {

		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

			// First attribute holds the font file name inside assets/fonts
			String fontName = ta.getString(0);

			if (fontName != null) {
				Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
				setTypeface(font);
			}
			// The TypedArray is recycled after reading, whether or not a font name was given.
			ta.recycle();
		}
	}

}
