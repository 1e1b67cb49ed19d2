package com.galvitra.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galvitra.app.R;

/**
 * Cette classe spécifique de DialogFragment constitue la classe mère des dialogues propres au Menu 2D
 */
public abstract class Menu2dDialog extends DialogFragment {

    /**
     * Enumération de tous les types de menus et sous-menus possibles pour la 2D
     */
    public enum MenuType {
        // 0 - Côté arrière
        AddDevice,                      // menu primaire
        ChangeBackgroundColor,          // menu primaire
        ChangeBackImg,                  // menu primaire
        RemoveBackImg,                  // menu primaire

        // 1 - Côté avant
        ModifyWidget,                   // menu primaire
        ModifyAllWidget,                // menu primaire
        ChangeWidgetBackColor,          // menu modification de UN widget
        ChangeWidgetTextColor,          // menu modification de UN widget
        ChangeAllWidgetBackColor,       // sous-menu modification de TOUS les widgets
        ChangeAllWidgetTextColor,       // sous-menu modification de TOUS les widgets
        PopWidgetBackColorChoice,       // popup de choix de couleur d'un UN SEUL widget
        PopWidgetTextColorChoice,       // popup de choix de couleur d'un UN SEUL widget
        PopAllWidgetBackColorChoice,    // popup de choix de couleur de TOUS LES WIDGETS
        PopAllWidgetTextColorChoice,    // popup de choix de couleur de TOUS LES WIDGETS

        // 2 - Sous-menus pour les images de fond
        PopChooseExistingBackImg,
        PopChooseBackImg,
        PopChooseBackPosition,
        PopChooseBackColor,

        // 3 - Côté actions
        ActionPeriph,
        ActionWizard,

        // 4 - Repositionnement d'un background
        BackgroundPosition,

        // Valeur par défaut
        Default
    }

    /**
     * Subclasses set this in their constructor or before dismiss(); it tells the listener which
     * menu closed or which submenu to open next.
     */
    protected MenuType mMenuType = MenuType.Default;

    protected Menu2dDialogListener mListener;

    /**
     * Called from onDismiss with the menu type and a subclass-specific payload, which may be null.
     */
    public interface Menu2dDialogListener {
        public void onMenu2dDismissed(MenuType menuType, Object data);
    }

    public void setMenu2dDialogListener(Menu2dDialogListener listener) {
        mListener = listener;
    }


    /**
     * Retaining the instance keeps fields set through setters such as panels and lists across
     * rotation, since they are not saved in the Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // on force le Dialog à rester, peu importe les rotations
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestWindowFeature must run before the dialog content is set, which is why it is done
        // here on the freshly created Dialog.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // supprimer le titre
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // supprimer l'assombrissement derrière le dialog
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // avoir le fond du dialog complètement transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * With a retained instance, the dismiss message is cleared so that destroying the view on
     * rotation does not fire onDismiss and close the menu.
     */
    @Override
    public void onDestroyView() {
        // pour ne pas supprimer le onDismiss
        if(getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the R.id.blur view of the host activity; does nothing if the activity or the view
        // is absent.
        unblurBackground();
    }


    public void unblurBackground() {
        Activity a = getActivity();
        if (a != null) {
            View viewBlur = a.findViewById(R.id.blur);
            if (viewBlur != null)
                viewBlur.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of unblurBackground; nothing here calls it, so callers show the blur before
     * opening the dialog.
     */
    public void blurBackground() {
        Activity a = getActivity();
        if (a != null) {
            View viewBlur = a.findViewById(R.id.blur);
            if (viewBlur != null)
                viewBlur.setVisibility(View.VISIBLE);
        }
    }

}
