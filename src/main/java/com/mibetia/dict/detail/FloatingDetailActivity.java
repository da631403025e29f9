/*
 * Shows the detail screen as a dimmed floating window: it resets themeApplied, applies the
 * transparent theme named in AppSettings, requests an action bar, dims the content behind it by
 * half and sizes the window from dimension resources. All of this happens before the base
 * DetailActivity's onCreate runs, since Android requires requestWindowFeature before any content
 * view is set.
 */
package com.mibetia.dict.detail;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;

public class FloatingDetailActivity extends DetailActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		themeApplied = false;
		
		String transparentTheme = AppSettings.getInstance().getTransparentThemeName();
		
		setTheme(getResources().getIdentifier(transparentTheme, "style", getPackageName()));

		requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
        WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = getResources().getDimensionPixelSize(R.dimen.floating_detail_width);
		lp.height = getResources().getDimensionPixelSize(R.dimen.floating_detail_height);
		
		lp.alpha = 1.0f;
		lp.dimAmount = 0.5f;		
		getWindow().setAttributes(lp);
		
		super.onCreate(savedInstanceState);
    }	
}
