package com.eltevio.seldefen.activity.basic;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Fragment基类: the tabs' and pages' context is the activity they are attached to.
 */
public class BaseFragment extends Fragment {

    public Context getmContext() {
        return getActivity();
    }

    /**
     * The support library in use (r7) has no nested fragments: the pages a tab holds are kept by
     * the activity's manager, in the tab's own pager.
     */
    public FragmentManager getChildFragmentManager() {
        return getFragmentManager();
    }
}
