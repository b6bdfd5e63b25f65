/*
 * Chat input field that tracks whether it holds non-blank text and notifies an attached
 * InputFootBar on every change. Input is limited by a single CCEditTextInputFilter built from the
 * current emotion and text maxima. updateNewFilter installs a new filter only when those maxima
 * change. onSend clears the text and restores the defaults.
 */
package com.renletra.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.renletra.misc.CCEditTextInputFilter;
import com.renletra.misc.CCLog;
import com.renletra.widget.bar.InputFootBar;

public class CCEditText extends EditText {
    public static final int AT_MAX = 50;
    public static final int EMO_MAX = 50;
    public static final int TEXT_MAX = 8000;

    /**
     * This field's current limits; constructing it sets them to the defaults.
     */
    public int m_curEmoMax = EMO_MAX;
    public int m_curTextMax = TEXT_MAX;
    private Context m_act = null;
    private boolean m_isContainText = false;

    private InputFootBar m_footBar = null;

    public CCEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public CCEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CCEditText(Context context) {
        super(context);
        init();
    }

    /**
     * Dispatches only the key-down of the delete key, which acts like one backspace press.
     */
    public void onDelete() {
        KeyEvent eventDelete = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        dispatchKeyEvent(eventDelete);
    }

    public void setChatFootBar(InputFootBar footBar) {
        m_footBar = footBar;
    }

    // ----------------------------------------private
    private void init() {
        m_act = getContext();
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace is trimmed first, so text of only spaces counts as empty.
                if (s != null && s.toString().trim().length() > 0) {
                    m_isContainText = true;
                } else {
                    m_isContainText = false;
                }
                // Until setChatFootBar is called, text changes update only the flag.
                if (m_footBar != null) {
                    m_footBar.editTextChange();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The first filter is built from the defaults, so the early return in updateNewFilter
        // holds for a later call with (EMO_MAX, TEXT_MAX).
        m_curEmoMax = EMO_MAX;
        m_curTextMax = TEXT_MAX;
        InputFilter[] inputFilters = {new CCEditTextInputFilter(m_act, this, m_curEmoMax, m_curTextMax)};
        setFilters(inputFilters);
    }

    /**
     * The text is cleared while the current filter is still installed, and the limits are reset
     * afterwards.
     */
    public void onSend(boolean isGroupChat) {
        cleanText();
        resetMaxFilter();
    }

    public void cleanText() {
        setText("");
    }

    public void resetMaxFilter() {
        updateNewFilter(EMO_MAX, TEXT_MAX);
    }

    /**
     * For example, (10, 500) right after init records the new limits and installs a new filter,
     * while a second call with (10, 500) returns early. setFilters replaces the whole filter
     * array, so no other filter stays on the field.
     */
    public void updateNewFilter(int emoMax, int textMax) {

        CCLog.i("CCEditText, updateNewFilter, maxEmo=" + emoMax + ", maxText=" + textMax);
        // If this field's limits already match, no new filter is installed.
        if (emoMax == m_curEmoMax && textMax == m_curTextMax) {
            return;
        }

        m_curEmoMax = emoMax;
        m_curTextMax = textMax;
        InputFilter[] inputFilters = {new CCEditTextInputFilter(m_act, this, m_curEmoMax, m_curTextMax)};
        this.setFilters(inputFilters);
    }

    public boolean isContainText() {
        return m_isContainText;
    }
}
