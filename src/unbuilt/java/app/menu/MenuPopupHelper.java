/*
 * Builds and shows a menu popup for an anchor view, creating it lazily on first use. getPopup
 * picks a cascading popup when the display's smaller real dimension meets a size threshold and a
 * standard one otherwise, then copies the anchor, callback, overlap and gravity settings into it.
 * showAtPoint positions that popup relative to the anchor and shows it; dismiss drops the cached
 * popup so the next show builds a new one.
 */
package app.menu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pelvafen.client.R;

import app.animation.UnsetSentinel;

import java.util.WeakHashMap;

public class MenuPopupHelper {
    public final Context context;
    public final MenuBuilder menu;
    public final boolean overflowOnly;
    public View anchorView;
    public boolean overlapAnchor;
    public MenuPopup popup;
    public MenuPresenterCallback presenterCallback;
    public final int popupStyle;
    public PopupDismissListener onDismissListener;
    public int gravity = Gravity.START;
    public final PopupDismissListener internalDismissListener = new PopupDismissListener(this);

    public MenuPopupHelper(int popupStyle, Context context, View view, MenuBuilder menu, boolean overflowOnly) {
        this.context = context;
        this.menu = menu;
        this.anchorView = view;
        this.overflowOnly = overflowOnly;
        this.popupStyle = popupStyle;
    }

    /**
     * Settings are copied only when the popup is built, so later changes to gravity, overlapAnchor
     * or presenterCallback take effect only after dismiss clears the cache.
     */
    public final MenuPopup getPopup() {
        MenuPopup menuPopup;
        if (this.popup == null) {
            Context context = this.context;
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point point = new Point();
            DisplaySizeHelper.getRealSize(defaultDisplay, point);
            // Cascading submenus only when the smaller screen side is wide enough.
            if (Math.min(point.x, point.y) >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width)) {
                menuPopup = new CascadingMenuPopup(context, this.anchorView, this.popupStyle, this.overflowOnly);
            } else {
                menuPopup = new StandardMenuPopup(this.popupStyle, this.context, this.anchorView, this.menu, this.overflowOnly);
            }
            menuPopup.addMenu(this.menu);
            menuPopup.setOnDismissListener(this.internalDismissListener);
            menuPopup.setAnchorView(this.anchorView);
            menuPopup.setCallback(this.presenterCallback);
            menuPopup.setOverlapAnchor(this.overlapAnchor);
            menuPopup.setGravity(this.gravity);
            this.popup = menuPopup;
        }
        return this.popup;
    }

    public final boolean isShowing() {
        MenuPopup menuPopup = this.popup;
        return menuPopup != null && menuPopup.isShowing();
    }

    public void dismiss() {
        MenuPopup menuPopup = this.popup;
        // Cleared first, so any later getPopup builds afresh; onDismissListener is called even
        // when no popup existed or none was showing.
        this.popup = null;
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
        PopupDismissListener listener = this.onDismissListener;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public final void showAtPoint(int x, int y, boolean useOffsets, boolean showTitle) {
        MenuPopup popup = getPopup();
        popup.setShowTitle(showTitle);
        if (useOffsets) {
            int gravity = this.gravity;
            View view = this.anchorView;
            WeakHashMap weakHashMap = UnsetSentinel.weakMap;
            // The mask 7 keeps the horizontal gravity bits and 5 is RIGHT after START/END are
            // resolved for the layout direction, so a right-aligned popup moves x left by the
            // anchor width.
            if ((Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection()) & 7) == 5) {
                x -= this.anchorView.getWidth();
            }
            popup.setHorizontalOffset(x);
            popup.setVerticalOffset(y);
            // Square of 48dp centred on the given point.
            int halfSize = (int) ((48.0f * this.context.getResources().getDisplayMetrics().density) / 2.0f);
            // With density 2.0, halfSize is 48 * 2 / 2 = 48, giving a 96-pixel square from (x-48,
            // y-48) to (x+48, y+48), using x after any right-gravity shift.
            popup.epicenterBounds = new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
        }
        popup.show();
    }
}
