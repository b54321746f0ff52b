// Stand-in for the lapism search view: a row with a menu button and an edit field, and the result list
// below it.
package com.lapism.searchview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The library's search view draws a menu icon and opens and closes with its own animation; this
 * stub shows a text label and treats the field gaining or losing focus as opening and closing.
 */
public class SearchView extends LinearLayout {
    private final TextView menuButton;
    private final EditText editText;
    private final RecyclerView results;
    private boolean shouldClearOnClose;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(context);
        menuButton = new TextView(context);
        menuButton.setText("Menu");
        menuButton.setTextSize(18);
        menuButton.setPadding(24, 8, 24, 8);
        row.addView(menuButton);
        editText = new EditText(context);
        editText.setSingleLine(true);
        row.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row);
        results = new RecyclerView(context);
        addView(results);
    }

    public void setOnMenuClickListener(final OnMenuClickListener listener) {
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClick();
            }
        });
    }

    /** Told when the field gains focus (open) and loses it (close). */
    public void setOnOpenCloseListener(final OnOpenCloseListener listener) {
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    listener.onOpen();
                } else {
                    if (shouldClearOnClose) {
                        editText.setText("");
                    }
                    listener.onClose();
                }
            }
        });
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setTextFont(Typeface typeface) {
        editText.setTypeface(typeface);
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    public void setTextSize(int size) {
        editText.setTextSize(size);
    }

    public void setShouldClearOnClose(boolean shouldClearOnClose) {
        this.shouldClearOnClose = shouldClearOnClose;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        results.setAdapter(adapter);
    }

    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return listener.onQueryTextSubmit(v.getText().toString());
            }
        });
    }

    public interface OnMenuClickListener {
        void onMenuClick();
    }

    public interface OnOpenCloseListener {
        boolean onClose();

        boolean onOpen();
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
