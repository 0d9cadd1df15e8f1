/*
 * Stand-in for appcompat's PopupMenu, which is served only as an .aar whose resources would have
 * to be linked: the framework's PopupMenu does the work.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {
    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
