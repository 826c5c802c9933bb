/*
 * Loads a typeface by file name from the app's fonts asset folder and applies it to a TextView or
 * Button, taking the assets from an Activity or directly from an AssetManager. A null name does
 * nothing, and a failed load is logged rather than thrown, leaving the view's font unchanged.
 */
package hoop.hooppremium.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

public class Utilities {

	
	public static void setFont(TextView txt, String font, Activity act)
	{
	    if(font != null){
	        try{
	            // For font "x.ttf" this reads the asset path fonts/x.ttf, and each call creates a
	            // new Typeface.
	            Typeface tf = Typeface.createFromAsset(act.getAssets(), "fonts/" + font);
	            txt.setTypeface(tf);
	        }catch(Exception e){
	            Log.e("FONT", font + " not found", e);
	        }
	    }
	}
	public static void setFont(Button txt, String font, Activity act)
	{
	    if(font != null){
	        try{
	            Typeface tf = Typeface.createFromAsset(act.getAssets(), "fonts/" + font);
	            txt.setTypeface(tf);
	        }catch(Exception e){
	            Log.e("FONT", font + " not found", e);
	        }
	    }
	}
	
	public static void setFont(TextView txt, String font, AssetManager asset){
	    if(font != null){
	        try{
	            Typeface tf = Typeface.createFromAsset(asset, "fonts/" + font);
	            txt.setTypeface(tf);
	        }catch(Exception e){
	            Log.e("FONT", font + " not found", e);
	        }
	    }
	}
}
