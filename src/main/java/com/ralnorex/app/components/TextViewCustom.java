/*
 * A text view whose typeface comes from font paths in XML attributes and can switch to a second
 * font while selected. The attribute constructors load both paths through FontUtils, then
 * initialize applies the default font. The code-only constructor uses the project typeface and
 * turns switching off. setSelected swaps fonts only when the selected font loaded from a non-empty
 * path.
 */
package com.ralnorex.app.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ralnorex.app.R;
import com.ralnorex.app.utils.FontUtils;

public class TextViewCustom extends TextView {

    private boolean changeableFont;
    private Typeface mDefaultProjectFont;
    private Typeface mSelectedFont;

    public TextViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpCustomAttributes(context, attrs, defStyle);
        initialize();
    }

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpCustomAttributes(context, attrs, 0);
        initialize();
    }

    public TextViewCustom(Context context) {
        super(context);
        mDefaultProjectFont	= FontUtils.getInstance().getRalnorexTypeFace();
        mSelectedFont		= mDefaultProjectFont;
        changeableFont		= false;
        initialize();
    }

    private void setUpCustomAttributes(Context context, AttributeSet attrs, int default_style){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCustom, default_style, 0);
        String selectedFontPath = a.getString(R.styleable.TextViewCustom_selectedFont);
        String defaultFontPath	= a.getString(R.styleable.TextViewCustom_defaultFont);
        mDefaultProjectFont		= FontUtils.getInstance().loadFromPath(defaultFontPath);
        mSelectedFont			= FontUtils.getInstance().loadFromPath(selectedFontPath);
        // A missing or empty selectedFont attribute keeps the view on one font, and so does a path
        // FontUtils could not turn into a Typeface.
        changeableFont			= mSelectedFont != null && selectedFontPath != null && selectedFontPath.length() > 0;
        a.recycle();
    }

    private void initialize() {
        setTypeface(mDefaultProjectFont);
    }

    @Override
    public void setSelected(boolean selected){
        super.setSelected(selected);
        if(changeableFont){
            if(selected){
                setTypeface(mSelectedFont);
            }else{
                setTypeface(mDefaultProjectFont);
            }
        }
    }

    /**
     * MotionEvent getX and getY are relative to this view, so the rect spans the view's own size
     * from the origin. Rect.contains includes left and top but excludes right and bottom: with
     * width 100 and height 40, a touch at (99,10) is inside and (100,10) is not.
     */
    public boolean intersects(MotionEvent event){
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();
        Rect rect = new Rect(0,0,width,height);
        return rect.contains((int)event.getX(),(int)event.getY());
    }

    public Typeface getSelectedTypeFace(){ return mSelectedFont; }
}
