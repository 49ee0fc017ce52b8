// Stand-in for the action bar compatibility library's ActionBarHelper: shows a spinner on the "menu_refresh" item.
package com.google.android.actionbarcompat;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class ActionBarHelper {
    private final Activity mActivity;
    private Menu mMenu;
    private boolean mRefreshing;

    ActionBarHelper(Activity activity) {
        mActivity = activity;
    }

    void setMenu(Menu menu) {
        mMenu = menu;
        apply();
    }

    public void setRefreshActionItemState(boolean refreshing) {
        mRefreshing = refreshing;
        apply();
    }

    private void apply() {
        if (mMenu == null) return;
        MenuItem item = mMenu.findItem(mActivity.getResources().getIdentifier("menu_refresh", "id", mActivity.getPackageName()));
        if (item != null) item.setActionView(mRefreshing ? new ProgressBar(mActivity) : null);
    }
}
