package com.galvitra.app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.R;
import com.galvitra.app.data.Panel;
import com.galvitra.app.data.Panel2d;
import com.galvitra.app.data.Periph;
import com.galvitra.app.data.Widget2d;
import com.galvitra.app.data.Wizard;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Permet de choisir si l'on veut afficher des périphériques ou des wizards
 * insiste toutefois sur le fait que si on veut FORCER AFFICHAGE (cf Widget2d) des périphs, c'est ICI qu'on le fait
 */
public class Menu2dDeviceDialog extends Menu2dDialog {


    // j'ai besoin de la liste des périphériques pour générer le menu. Cela ne bouge pas. C'est fixe.
    private Panel panel;

    // j'ai besoin de la liste de mon panel pour vérifier si les périphs sont déjà affichés dans un widget ou non
    private Panel2d panel2d;

    private List<Integer> periphDisplayedId = new LinkedList<>();
    private List<Integer> wizardDisplayedId = new LinkedList<>();

    /**
     * Sets the menu type this dialog reports on dismiss; the base class defaults to Default
     * otherwise.
     */
    public Menu2dDeviceDialog() {
        mMenuType = MenuType.AddDevice;
    }

    public void setPanel (Panel panel) {
        this.panel = panel;
    }

    public void setPanel2d (Panel2d panel2d) {
        this.panel2d = panel2d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.menu2d_devicelist, container, false);

        // Both panels must be set before the view is created, or the list gets no adapter and
        // shows empty.
        if (panel != null && panel2d != null) {
            ListView list = (ListView) root.findViewById(R.id.list);
            list.setAdapter(new AddDeviceAdapter());
        }

        return root;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // avant de mettre à jour la liste des widgets 2d, mettre leur valeur Z à jour également
        if (panel2d != null && panel2d.widgetList != null) {
            // Z order is rewritten from list position, so widgets added last get the highest z;
            // e.g. three widgets get 0, 1 and 2.
            int i=0;
            for (Widget2d widget2d : panel2d.widgetList) {
                widget2d.z = i;
                i++;
            }
        }

        // The modified panel2d itself is passed back as data, so the caller sees widgets added or
        // removed by the checkboxes.
        if (mListener != null && panel2d != null)
            mListener.onMenu2dDismissed(mMenuType, panel2d);
    }


    /**
     * Lists peripherals first, then wizards, in one flat index: with 5 peripherals and 3 wizards,
     * positions 0-4 are peripherals and 5-7 are wizards.
     */
    private class AddDeviceAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * The displayed-id lists are built here; the checkbox clicks then keep them up to date, so
         * a recycled row shows the current state.
         */
        public AddDeviceAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // retenir dans une liste la liste des id périphs affichés dans les widgets 2d (s'ils existent)
            // de façon à ne pas afficher comme "affichés" des périphériques qui ne le sont pas
            if (panel2d.widgetList != null) {
                for (Widget2d w : panel2d.widgetList) {
                    // An id of 0 is never recorded, so such an item always shows unchecked; a
                    // widget with a peripheral is never counted as a wizard.
                    if (w.periph != null && w.periph.id != 0)
                        periphDisplayedId.add(w.periph.id);
                    else if (w.wizard != null && w.wizard.id != 0)
                        wizardDisplayedId.add(w.wizard.id);
                }
            }
        }

        @Override
        public int getCount() {
            int i = 0;
            if (panel != null) {
                if (panel.periphList != null)
                    i = i + panel.periphList.size();
                if (panel.wizardList != null)
                    i = i + panel.wizardList.size();
            }
            return i;
        }

        @Override
        public Object getItem(int position) {
            if (panel != null) {
                // Unlike getCount and getView, this dereferences periphList and wizardList without
                // a null check.
                int periph_end_index = panel.periphList.size();

                // gestion des périphériques
                if (position < periph_end_index)
                    return panel.periphList.get(position);
                else if (position < getCount())
                    return panel.wizardList.get(position-periph_end_index);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (panel != null) {

                // Missing lists count as empty, so positions beyond both ranges return the row
                // without filling it.
                int periph_end_index = 0;
                int wizard_end_index = 0;
                if (panel.periphList != null)
                    periph_end_index = panel.periphList.size();
                if (panel.wizardList != null)
                    wizard_end_index = wizard_end_index + panel.wizardList.size();

                AddDeviceViewHolder holder;
                // Rows are recycled through the holder; every branch below must reset title,
                // checkbox and listener, or a reused row keeps old values.
                if (convertView == null) {
                    holder = new AddDeviceViewHolder();

                    convertView = mInflater.inflate(R.layout.menu2d_device_row, parent, false);
                    holder.titre = (TextView) convertView.findViewById(R.id.titre);
                    holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    convertView.setTag(holder);
                } else
                    holder = (AddDeviceViewHolder) convertView.getTag();


                // gestion des périphériques
                if (position < periph_end_index) {
                    Periph periph = panel.periphList.get(position);

                    holder.titre.setText(periph.fullName);
                    holder.checkbox.setChecked(periphDisplayedId.contains(periph.id));
                    holder.checkbox.setOnClickListener(new AddDeviceClickListener(periph, null));
                }
                // gestion des wizards
                else if (position >= periph_end_index && position < wizard_end_index + periph_end_index){
                    Wizard wizard = panel.wizardList.get(position-periph_end_index);

                    String name = wizard.name;
                    // A null wizard name leaves the title empty.
                    holder.titre.setText(name);
                    holder.checkbox.setChecked(wizardDisplayedId.contains(wizard.id));
                    holder.checkbox.setOnClickListener(new AddDeviceClickListener(null, wizard));
                }
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Exactly one of periph or wizard is expected to be non-null; the peripheral takes precedence
     * if both are given.
     */
    private class AddDeviceClickListener implements View.OnClickListener {
        private final Periph periph;
        private final Wizard wizard;
        public AddDeviceClickListener(Periph p, Wizard w) {
            periph = p;
            wizard = w;
        }

        @Override
        public void onClick(View v) {
            // isChecked already holds the new state when onClick runs, since the CheckBox toggles
            // before calling the listener.
            if (((CheckBox)v).isChecked()) {
                final Widget2d widget2d = new Widget2d();
                if (periph != null) {
                    widget2d.periph = periph;
                    widget2d.userWidgetId = periph.userWidgetId;
                    periphDisplayedId.add(periph.id);
                }
                else if (wizard != null) {
                    widget2d.wizard = wizard;
                    widget2d.userWidgetId = wizard.userWidgetId;
                    wizardDisplayedId.add(wizard.id);
                }

                if (panel2d.widgetList == null)
                    panel2d.widgetList = new ArrayList<>();
                // No duplicate check: checking the same item again adds a second widget.
                panel2d.widgetList.add(widget2d);
            } else {
                // Si la case est décochée, je supprime le widget correspondant
                if (periph != null) {
                    periphDisplayedId.remove(Integer.valueOf(periph.id));
                    // Only the first matching widget is removed; breaking right after remove
                    // avoids a ConcurrentModificationException from the for-each iterator.
                    for (Widget2d w : panel2d.widgetList) {
                        if (w.periph != null && w.periph.id == periph.id) {
                            panel2d.widgetList.remove(w);
                            break;
                        }
                    }
                }
                else if (wizard != null) {
                    wizardDisplayedId.remove(Integer.valueOf(wizard.id));
                    for (Widget2d w : panel2d.widgetList) {
                        if (w.wizard != null && w.wizard.id == wizard.id) {
                            panel2d.widgetList.remove(w);
                            break;
                        }
                    }
                }
            }
        }
    }

    private static class AddDeviceViewHolder {
        TextView titre;
        CheckBox checkbox;
    }

}
