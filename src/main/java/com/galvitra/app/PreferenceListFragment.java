package com.galvitra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Support fragment showing framework preferences, inflated from the XML resource xmlId set by the
 * subclass, in a list. Values are kept in the default SharedPreferences. Subclasses wire their
 * preferences in onPreferenceAttached.
 */
public class PreferenceListFragment extends BaseFragment {

    protected int xmlId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        PreferenceScreen root = inflatePreferences();
        if (root != null) {
            root.bind(listView);
        }
        onPreferenceAttached(root, xmlId);
        return listView;
    }

    /**
     * Called once the preferences are inflated; root is null if inflating failed.
     */
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
    }

    /**
     * PreferenceManager's constructor and inflateFromResource are hidden APIs, so they are reached
     * through reflection.
     */
    private PreferenceScreen inflatePreferences() {
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            PreferenceManager manager = constructor.newInstance(getActivity(), 100);
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            return (PreferenceScreen) inflate.invoke(manager, getActivity(), xmlId, null);
        } catch (Exception e) {
            Log.e("[PreferenceListFragment]", "Cannot inflate preferences", e);
            return null;
        }
    }
}
