package com.renletra.misc;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.Toast;

import com.renletra.R;
import com.renletra.widget.CCEditText;

/** Caps the faces (image spans) and the characters an edit box holds; a refused input is toasted. */
public class CCEditTextInputFilter implements InputFilter {

	private Context m_context;
	private CCEditText m_edit;
	private int m_emoMax;
	private int m_textMax;

	public CCEditTextInputFilter(Context context, CCEditText edit, int emoMax, int textMax) {
		m_context = context;
		m_edit = edit;
		m_emoMax = emoMax;
		m_textMax = textMax;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		int faces = 0;
		for (ImageSpan span : dest.getSpans(0, dest.length(), ImageSpan.class)) {
			if (dest.getSpanStart(span) < dstart || dest.getSpanEnd(span) > dend) {
				faces++;
			}
		}
		if (source instanceof Spanned) {
			faces += ((Spanned) source).getSpans(start, end, ImageSpan.class).length;
		}
		int keep = m_textMax - (dest.length() - (dend - dstart));
		if (faces > m_emoMax || keep <= 0 && end > start) {
			Toast.makeText(m_context, m_context.getString(R.string.web_sdk_input_max), Toast.LENGTH_SHORT).show();
			return "";
		}
		if (keep >= end - start) {
			return null;
		}
		Toast.makeText(m_context, m_context.getString(R.string.web_sdk_input_max), Toast.LENGTH_SHORT).show();
		return source.subSequence(start, start + keep);
	}
}
