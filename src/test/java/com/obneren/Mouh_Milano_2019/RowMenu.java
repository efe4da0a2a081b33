/*
 * Builds the context menu that a long press on one list row would build, so tests can read its
 * items by group id and hand one to the screen. It lays the list out, makes the platform's
 * internal context menu builder through reflection, and lets the row's view fill it through
 * createContextMenu.
 */
package com.obneren.Mouh_Milano_2019;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The context menu that a long press on a row of a screen's list builds, as the platform builds
 * it.
 */
final class RowMenu {

    private final Menu menu;

    RowMenu(RecyclerView list, int position) throws ClassNotFoundException {
        // Measuring and laying out makes the list bind view holders for its rows. Without that,
        // findViewHolderForAdapterPosition returns null and the last line throws.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        Class<?> builder = Class.forName("com.android.internal.view.menu.ContextMenuBuilder");
        menu = (Menu) ReflectionHelpers.callConstructor(builder,
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, list.getContext()));
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu((ContextMenu) menu);
    }

    List<Integer> groups() {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Returns the first item with that group id, in menu order. A missing group fails the test and
     * lists the groups that are there.
     */
    MenuItem group(int groupId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No item of group " + groupId + " in " + groups());
    }
}
