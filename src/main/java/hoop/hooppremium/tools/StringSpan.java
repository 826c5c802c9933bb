/*
 * Highlights a search term inside display text by setting bold, colored and enlarged spans on a
 * SpannableString. span marks the first match of one term, and span2 marks the first match of each
 * of several terms. Matching lowercases the text but not the term, so a term containing uppercase
 * letters normally finds no match. When the default locale's language is French, span replaces the
 * shared size span with a smaller scale, and that replacement persists for later calls of both
 * methods.
 */
package hoop.hooppremium.tools;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.util.Locale;

public class StringSpan {

	/**
	 * These span objects are static, so every call of span reuses the same style instances. span2
	 * styles several terms of one text, so it sets a copy of each for every term.
	 */
	private static StyleSpan fontStyle = new StyleSpan(Typeface.BOLD); 
	private static ForegroundColorSpan colorStyle = new ForegroundColorSpan(0xff57135b);
	private static RelativeSizeSpan sizeStyle = new RelativeSizeSpan(1.5f);
	
	/**
	 * Applies the same three spans as span, but onto the SpannableString passed in, and returns
	 * that same object.
	 */
	private static SpannableString singleSpan(SpannableString output, String rawstring, String toFind){
		
		if (toFind!=null)
		{
			String lowRawString = rawstring.toLowerCase();
			int indexSTART = lowRawString.indexOf(toFind);
			int indexEND = toFind.length()+indexSTART;
			if (indexSTART>=0){
				output.setSpan(fontStyle,(indexSTART),(indexEND),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				output.setSpan(colorStyle,(indexSTART),(indexEND),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				output.setSpan(sizeStyle,(indexSTART),(indexEND),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return output;
		}
		
		return new SpannableString(toFind);
	}
	
	public static SpannableString span(String rawstring, String toFind){
	
		SpannableString output;
		output = new SpannableString(rawstring); 
		
		if ((Locale.getDefault().getLanguage()).equals("fr"))
			sizeStyle=new RelativeSizeSpan(1.25f);
		
		if (toFind!=null)
		{
			String lowRawString = rawstring.toLowerCase();
			int indexSTART = lowRawString.indexOf(toFind);
			int indexEND = toFind.length()+indexSTART;
			if (indexSTART>=0){
				output.setSpan(fontStyle,(indexSTART),(indexEND),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				output.setSpan(colorStyle,(indexSTART),(indexEND),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				output.setSpan(sizeStyle,(indexSTART),(indexEND),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		return output;
	}
	
	public static SpannableString span2(String rawstring, String... toFind){
		
		SpannableString output;
		output = new SpannableString(rawstring); 

		if (toFind!=null)
		{
			for (String i: toFind){
				String lowRawString = rawstring.toLowerCase();
				int indexSTART = lowRawString.indexOf(i);
				int indexEND = i.length()+indexSTART;
				if (indexSTART>=0){
					// A fresh span per term copies the shared style values, because setting one
					// span instance again on the same text moves it rather than marking a second
					// range.
					output.setSpan(new StyleSpan(fontStyle.getStyle()),(indexSTART),(indexEND),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					output.setSpan(new ForegroundColorSpan(colorStyle.getForegroundColor()),(indexSTART),(indexEND),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					output.setSpan(new RelativeSizeSpan(sizeStyle.getSizeChange()),(indexSTART),(indexEND),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		return output;
	}
	
}
