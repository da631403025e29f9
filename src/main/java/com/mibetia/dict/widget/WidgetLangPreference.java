/*
 * Preference that picks one of two languages with a pair of radio buttons and shows a matching
 * flag image. Each call to onCreateView inflates a fresh view and selects a button from the
 * persisted int, falling back to the XML defaultValue. Every later check change writes 0 or 1
 * straight to this preference's key, swaps the flag and calls notifyChanged.
 */
package com.mibetia.dict.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;

public class WidgetLangPreference extends Preference {

    /**
     * Comes from android:defaultValue. It stays 0 when the one-argument constructor is used,
     * because that constructor never calls readAttributes.
     */
    private int defaultValue;
    private int selectedLang;

    private RadioGroup langGroup;
    private ImageView flagImage;

    public WidgetLangPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        readAttributes(context, attrs);
    }

    public WidgetLangPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        readAttributes(context, attrs);
    }

    public WidgetLangPreference(Context context) {
        super(context);
    }

    private static String androidns="http://schemas.android.com/apk/res/android";
    /**
     * Set once when the class loads, so the application instance must already exist by then.
     */
    private static String resNamespace=null;
    static {
    	resNamespace="http://schemas.android.com/apk/res/"+
    			StaticContextApplication.getAppInstance().getPackageName();
    }
    
    private void readAttributes(Context context, AttributeSet attrs) {
		// getAttributeIntValue returns 0 when the attribute is absent.
		defaultValue = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.lang_preference, null);

        // Any persisted value other than 0 selects the second button below.
        selectedLang = getPersistedInt(defaultValue);

        RadioButton button1 = (RadioButton) view.findViewById(R.lang_pref.radiobutton1);
        RadioButton button2 = (RadioButton) view.findViewById(R.lang_pref.radiobutton2);
        
        // detailLangArray must hold at least two entries; index 0 labels the value 0 and index 1
        // labels the value 1.
        button1.setText(getContext().getResources().getStringArray(R.array.detailLangArray)[0]);
        button2.setText(getContext().getResources().getStringArray(R.array.detailLangArray)[1]);

        flagImage = (ImageView) view.findViewById(R.lang_pref.image);
        langGroup = (RadioGroup) view.findViewById(R.lang_pref.radiogroup);

        if (selectedLang == 0) {
            langGroup.check(R.lang_pref.radiobutton1);
            flagImage.setImageResource(R.drawable.lang1);
        } else {
            langGroup.check(R.lang_pref.radiobutton2);
            flagImage.setImageResource(R.drawable.lang2);
        }

        // The listener is attached after the initial check() call, so showing the stored value
        // does not write it back.
        langGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                saveLanguage(checkedId);
            }
        });

        return view;
    }

    /**
     * Any checked id other than the first button counts as language 1.
     */
    private void saveLanguage(int checkedId) {
        SharedPreferences.Editor editor = getEditor();

        if (checkedId == R.lang_pref.radiobutton1) {
            editor.putInt(getKey(), 0);
            selectedLang = 0;

            flagImage.setImageResource(R.drawable.lang1);
        } else {
            editor.putInt(getKey(), 1);
            selectedLang = 1;

            flagImage.setImageResource(R.drawable.lang2);
        }
        editor.commit();

        notifyChanged();
    }
}
