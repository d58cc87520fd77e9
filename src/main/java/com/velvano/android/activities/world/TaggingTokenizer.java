/*
 * Finds and finishes "@" mention tokens for a multi-autocomplete text field: a token runs from
 * just after an '@' up to the next whitespace, and a chosen completion is colored blue and
 * followed by a space.
 */
package com.velvano.android.activities.world;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.MultiAutoCompleteTextView;

public class TaggingTokenizer implements MultiAutoCompleteTextView.Tokenizer{

	final Character atat = new Character('@');
	
	public int findTokenStart(CharSequence text, int cursor) {
		int returnCursor = cursor;
		
		// walk backwards till we find a '@'
		for(int i=cursor-1;i>=0;i--){
			Character c = text.charAt(i);
			if(c.charValue() == atat.charValue() ){
				returnCursor=i+1;
				break;
			}
			if(Character.isWhitespace(c)){
				break;
			}
		}
		
		return returnCursor;
	}

	/**
	 * With no whitespace after the cursor this returns the text length.
	 */
	public int findTokenEnd(CharSequence text, int cursor) {
		int returnCursor = text.length();
		
		// walk forwards till we find a whitespace
		for(int i=cursor;i<text.length();i++){
			Character c = text.charAt(i);
			if(Character.isWhitespace(c)){
				returnCursor=i;
				break;
			}
		}
		
		return returnCursor;
	}

	public CharSequence terminateToken(CharSequence text) {
		int i = text.length();
		// With no '@', i ends at 0 and the whole text is colored.
		while (i > 0 && text.charAt(i - 1) != '@') {
			i--;
		}

		SpannableString sp = new SpannableString(text+" ");
		sp.setSpan(new ForegroundColorSpan(Color.BLUE), i, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sp;
	}

}
