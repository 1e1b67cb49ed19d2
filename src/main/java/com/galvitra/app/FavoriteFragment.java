/*
 * Shows the favorite devices panel and leads the user to FavoriteEditFragment. When the activity
 * is created and the panel is empty, a FavoriteEmptyDialog is shown, and its click opens the
 * editor. The edit menu item also opens the editor, except for group id 4, which gets a toast
 * instead. The dismiss item pops the back stack.
 */
package com.galvitra.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.galvitra.app.dialogs.FavoriteEmptyDialog;

public class FavoriteFragment extends PanelFragment implements FavoriteEmptyDialog.FavoriteEmptyDialogListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isPanelEmpty()) {
            // dismiss old dialog if present
            Fragment prev = getFragmentManager().findFragmentByTag("favorite_emty");
            if (prev != null) {
                ((DialogFragment) prev).dismiss();
            }
            // The listener makes the dialog's click call onFavoriteEmptyDialogClick, which opens
            // the editor.
            FavoriteEmptyDialog favoriteEmptyDialog = new FavoriteEmptyDialog();
            favoriteEmptyDialog.setListener(this);
            favoriteEmptyDialog.show(getFragmentManager(), "favorite_emty");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces any inherited items with the favorite menu alone.
        menu.clear();
        inflater.inflate(R.menu.favoritemenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.actionmenu_edit ) {
            if (AppSettings.getGroupId() == AppSettings.GROUP_ID_DEMO) {
                Toast.makeText(getActivity(), R.string.demo_forbidden,Toast.LENGTH_LONG).show();
            } else {
                displayEditFavoriteFragment();
            }
        } else if (itemId == R.id.actionmenu_favorite_dismiss) {
            // Any exception from popBackStack is ignored, and the item is still reported as
            // handled.
            try {
                getFragmentManager().popBackStack();
            } catch (Exception ignored) {
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFavoriteEmptyDialogClick() {
        displayEditFavoriteFragment();
    }

    private void displayEditFavoriteFragment() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // getActivity is null once the fragment is detached, and then the editor is not opened.
        if (mainActivity != null) {
            mainActivity.replaceDetailFrag(this, new FavoriteEditFragment());
        }
    }
}
