package com.eltevio.seldefen.activity.basic;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

/**
 * Fragment基类: the tabs' and pages' context is the activity they were attached to.
 */
public class BaseFragment extends Fragment {

    private Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /** The activity the fragment was attached to, kept for replies that arrive after it left. */
    public Context getmContext() {
        return mContext;
    }

    /**
     * The support library in use (r7) has no nested fragments: the pages a tab holds are kept by
     * the activity's manager, in the tab's own pager.
     */
    public FragmentManager getChildFragmentManager() {
        return getFragmentManager();
    }

    /** The activity's top toast when it is one of the app's screens, else a plain toast. */
    public void showCustomToast(String msg) {
        if (getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).showCustomToast(msg);
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
