/*
 * Applies fonts from the app's assets/fonts folder to text widgets and can uppercase their text.
 * The public setCustomFont reads a font name and an uppercase flag from styled XML attributes. It
 * applies the font through the private overload, which fetches it with getFont, and then
 * uppercases the text if the flag asks for it. Typefaces are cached per name behind soft
 * references in a shared map, and that map is guarded by a lock.
 */
package pt.teldenex.Fastories.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class UiUtil {
    public static final String TAG = "UiUtil";
    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();

    /**
     * fontId and is_uppercase are indexes into attributeSet, not resource IDs.
     */
    public static void setCustomFont(View textViewOrButton, Context ctx, AttributeSet attrs, int[] attributeSet, int fontId, int is_uppercase) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, attributeSet);
        String customFont = a.getString(fontId);
        setCustomFont(textViewOrButton, ctx, customFont);

        //check if it is uppercase
        boolean isUppercase = a.getBoolean(is_uppercase, false);
        if(isUppercase)
            setViewTextToUpper(textViewOrButton);

        // The TypedArray must not be read after recycling.
        a.recycle();
    }

    private static boolean setCustomFont(View textViewOrButton, Context ctx, String asset) {
        boolean success = false;
        // A null or empty name leaves the view unchanged, and the method returns false.
        if (!TextUtils.isEmpty(asset)) {
            try {

                Typeface tf = getFont(ctx, asset);
                // Button extends TextView, so buttons take this branch too.
                if(textViewOrButton instanceof TextView)
                    ((TextView) textViewOrButton).setTypeface(tf);
                else ((Button)textViewOrButton).setTypeface(tf);
                success = true;
            } catch (Exception e) {
                // A failed asset load is logged here, and the method returns false instead of
                // throwing.
                Log.e(TAG, "Could not get typeface: " + asset, e);
            }
        }

        return success;
    }

    public static Typeface getFont(Context c, String name) {
        // The lock makes the lookup and the put below one step, so concurrent callers for the same
        // name do not each build a typeface.
        synchronized (fontCache) {
            Typeface tf = null;
            // A reference the garbage collector has cleared counts as a miss and is replaced
            // below.
            if (fontCache.get(name) != null) {
                SoftReference<Typeface> ref = fontCache.get(name);
                if (ref.get() != null) {
                    tf = ref.get();
                }
            }

            if (tf == null) {
                // For example, the name "title.ttf" loads the asset path fonts/title.ttf.
                tf = Typeface.createFromAsset(c.getAssets(), "fonts/" + name);
                fontCache.put(name, new SoftReference<Typeface>(tf));
            }

            return tf;
        }
    }

    public static void setViewTextToUpper(View textViewOrButton){
        try {
            // The text becomes a plain uppercase string, so this must run after the text is set;
            // errors are only logged.
            if (textViewOrButton instanceof TextView)
                ((TextView) textViewOrButton).setText(((TextView) textViewOrButton).getText().toString().toUpperCase());
            else ((Button) textViewOrButton).setText(((Button) textViewOrButton).getText().toString().toUpperCase());
        }catch(Exception e){
            Log.e("Golfe","setViewTextToUpper Error: "+e.getMessage());
        }
    }
}
