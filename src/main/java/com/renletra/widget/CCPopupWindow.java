/*
 * Wraps an inflated layout in a PopupWindow that is created again on each show. Every show path
 * calls beforeShow to build a focusable window with a transparent background, outside-touch
 * handling and an optional animation style. Each show path then attaches a dismiss listener that
 * removes the gray cover. dismiss closes and drops the window, so isShowing and changeHeight treat
 * a null window as not shown. coverWindowWithGrayCover does nothing here and is meant to be
 * overridden by subclasses.
 */
package com.renletra.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.renletra.R;
import com.renletra.misc.CCScreenInfo;

public class CCPopupWindow {
    protected Context m_act = null;
    protected View m_view = null;
    protected PopupWindow m_window = null;

    private static final int ITEM_HEIGHT_DP = 60;

    public CCPopupWindow(Context context, int layoutResourceId) {
        m_act = context;
        m_view = View.inflate(m_act, layoutResourceId, null);
        // Menu or Home key-down closes the popup. Returning false lets the key event continue to
        // other handlers.
        m_view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME)
                        && event.getAction() == KeyEvent.ACTION_DOWN) {

                    CCPopupWindow.this.dismiss();
                }
                return false;
            }
        });

        // A tap on the content view that no child consumes closes the popup.
        m_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CCPopupWindow.this.dismiss();
            }
        });
    }

    // ------------------------------------ protected
    protected void beforeShow(int width, int height, int animationId) {
        // The true argument makes the window focusable. Each call replaces any earlier window held
        // in m_window.
        m_window = new PopupWindow(m_view, width, height, true);
        ColorDrawable dw = new ColorDrawable(0x00ffffff);
        m_window.setBackgroundDrawable(dw);
        m_window.setOutsideTouchable(true);

        // An animationId of 0 keeps the platform's default animation.
        if (animationId != 0) {
            m_window.setAnimationStyle(animationId);
        }

        m_window.update();
    }

    // ------------------------------------ member
    public void show(View parentLayout, int layoutHeight, final OnDismissListener lis, int gravity) {

        // In landscape the screen height is used as the width.
        int width = CCScreenInfo.getScreenWidth();

        Configuration configuration = m_act.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = CCScreenInfo.getScreenHeight();
        }

        // Any value other than WRAP_CONTENT is taken as dp; for example, 120 becomes
        // dipToPixel(120).
        int height = (layoutHeight == ViewGroup.LayoutParams.WRAP_CONTENT) ?
                layoutHeight : CCScreenInfo.dipToPixel(layoutHeight, m_act);
        beforeShow(width, height, R.style.menu_pop);

        coverWindowWithGrayCover(true);

        // Wraps the caller's listener so the cover is removed before the caller is notified.
        final OnDismissListener dismissLis = new OnDismissListener() {

            @Override
            public void onDismiss() {
                coverWindowWithGrayCover(false);

                if (lis != null) {
                    lis.onDismiss();
                }
            }
        };

        m_window.setOnDismissListener(dismissLis);
        m_window.showAtLocation(parentLayout, gravity, 0, 0);
        m_window.setFocusable(true);
    }

    public void show(View parentLayout, int layoutHeight, int gravity) {
        show(parentLayout, layoutHeight, null, gravity);
    }

    /**
     * itemCount is passed on as the layout height in dp, and the popup is placed at bottom-left.
     */
    public void show(View parentLayout, int itemCount) {
        show(parentLayout, itemCount, null, Gravity.BOTTOM | Gravity.LEFT);
    }

    public void show(View parentLayout, int itemCount, OnDismissListener lis) {
        show(parentLayout, itemCount, lis, Gravity.BOTTOM);
    }

    /**
     * Drops the popup below parentLayout with itemCount taken as a dp height. No cover is added
     * when showing, and there is no landscape width swap.
     */
    public void showInPositionByView(View parentLayout, int itemCount) {
        int width = CCScreenInfo.getScreenWidth();
        int nMenuHeight = CCScreenInfo.dipToPixel(itemCount, m_act);
        beforeShow(width, nMenuHeight, R.style.expend_menu_pop);

        final OnDismissListener dismissLis = new OnDismissListener() {

            @Override
            public void onDismiss() {
                coverWindowWithGrayCover(false);
            }
        };
        m_window.setOnDismissListener(dismissLis);
        m_window.showAsDropDown(parentLayout);
        m_window.setFocusable(true);
    }

    /**
     * Wrap-content height at the bottom-left, with the same cover and dismiss handling as the
     * other show paths.
     */
    public void show(View v) {
        int width = CCScreenInfo.getScreenWidth();
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        beforeShow(width, height, R.style.menu_pop);

        coverWindowWithGrayCover(true);

        final OnDismissListener dismissLis = new OnDismissListener() {

            @Override
            public void onDismiss() {
                coverWindowWithGrayCover(false);
            }
        };
        m_window.setOnDismissListener(dismissLis);
        m_window.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        m_window.setFocusable(true);
    }

    /**
     * The cover is removed here, and PopupWindow.dismiss also fires the dismiss listener, so
     * coverWindowWithGrayCover(false) can run twice and overrides must allow that. Setting
     * m_window to null makes later calls do nothing.
     */
    public void dismiss() {
        if (m_window != null) {
            m_view.invalidate();

            coverWindowWithGrayCover(false);

            m_window.dismiss();
            m_window = null;
        }
    }

    /**
     * While the window is showing, itemCount is converted from dp and the window is updated at
     * screen width. Otherwise the value is stored as the height without conversion.
     */
    public void changeHeight(int itemCount) {
        if (m_window == null || m_act == null) {
            return;
        }

        int height;
        if (m_window.isShowing()) {
            height = CCScreenInfo.dipToPixel(itemCount, m_act);

            m_window.setHeight(height);
            m_window.update(CCScreenInfo.getScreenWidth(), height);
        } else {
            m_window.setHeight(itemCount);
        }
    }

    public boolean isShowing() {
        if (m_window == null) {
            return false;
        }

        return m_window.isShowing();
    }

    /**
     * Each button adds 60 dp, and every button past the second subtracts 12. For example, 1 gives
     * 60, 2 gives 120, and 4 gives 240 - 24 = 216.
     */
    public int calculateMenuHeightFromBtnCount(int btnCount) {
        if (btnCount <= 0) {
            return 0;
        }

        int height = btnCount * ITEM_HEIGHT_DP;
        if (btnCount > 2) {
            height -= 12 * (btnCount - 2);
        }

        return height;
    }

    /**
     * Hook called with true when a show adds the cover and with false on dismiss.
     */
    public void coverWindowWithGrayCover(boolean isCover) {
    }
}
