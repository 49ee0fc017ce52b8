// Stand-in for the action bar compatibility library's ActionBarActivity: a plain Activity with a refresh indicator helper.
package com.google.android.actionbarcompat;

import android.app.Activity;
import android.view.Menu;

public class ActionBarActivity extends Activity {
    private final ActionBarHelper mActionBarHelper = new ActionBarHelper(this);

    public ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mActionBarHelper.setMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
}
