/*
 * Wires the top bar's menu, logo and two mode buttons to one listener, and keeps the current
 * mode's button selected. A tap on the mode button that is already selected does nothing. A tap on
 * the other one first selects it through setSection and then reports TO_ONLINE or TO_EPAPER.
 */
package com.obnomex.baseapp.view;

import android.view.View;

import com.obnomex.baseapp.managers.StartSection;

import de.tortano.epaper.android.uni.R;

/** The main screen's top bar: menu, the e-paper/online switch (the current mode selected) and the logo. */
public class TopBar {

    public enum Action {
        MENU, TO_ONLINE, TO_EPAPER, LOGO
    }

    public interface Listener {
        void onAction(Action action);
    }

    private final View epaperButton;
    private final View onlineButton;

    public TopBar(View root, final Listener listener) {
        epaperButton = root.findViewById(R.id.top_bar_epaper_btn);
        onlineButton = root.findViewById(R.id.top_bar_online_btn);
        root.findViewById(R.id.top_bar_menu_btn).setOnClickListener(v -> listener.onAction(Action.MENU));
        root.findViewById(R.id.top_bar_logo).setOnClickListener(v -> listener.onAction(Action.LOGO));
        onlineButton.setOnClickListener(v -> {
            // The selected state stands for the current mode, so repeated taps never report the
            // same switch twice.
            if (!onlineButton.isSelected()) {
                setSection(StartSection.ONLINE);
                listener.onAction(Action.TO_ONLINE);
            }
        });
        epaperButton.setOnClickListener(v -> {
            if (!epaperButton.isSelected()) {
                setSection(StartSection.E_PAPER);
                listener.onAction(Action.TO_EPAPER);
            }
        });
    }

    /**
     * A section that is neither E_PAPER nor ONLINE leaves both buttons unselected.
     */
    public void setSection(StartSection section) {
        epaperButton.setSelected(section == StartSection.E_PAPER);
        onlineButton.setSelected(section == StartSection.ONLINE);
    }
}
