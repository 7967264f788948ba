package com.seldefen.app.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.seldefen.app.AppContext;

/**
 * Base of the shopping screens' fragments: the hosting activity as context and the AppContext.
 */
public class BaseFragment extends Fragment {
    private Context mContext;
    private AppContext appContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        appContext = AppContext.of(activity);
    }

    public Context getmContext() {
        return mContext;
    }

    public AppContext getAppContext() {
        return appContext;
    }

    /**
     * This support library has no nested fragments: the pages of a fragment's own ViewPager are
     * kept by the activity's manager (the pagers' ids tell their pages apart).
     */
    public FragmentManager getChildFragmentManager() {
        return getFragmentManager();
    }
}
