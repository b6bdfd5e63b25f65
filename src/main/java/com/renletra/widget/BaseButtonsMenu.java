/*
 * Bottom popup menu backed by nine fixed item slots in its layout. Subclasses call initMenu with
 * button ids and string resources to fill the leading slots, then call displayMenu to restyle the
 * slots and show the popup. Tapping any slot dismisses the popup and passes the button id stored
 * in the slot's tag to the registered listener if there is one, otherwise to onButtonClick. m_map
 * keys holders by button id in insertion order, and its size tells refreshUI how many slots to
 * restyle.
 */
package com.renletra.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renletra.R;
import com.zallarix.uploaddata.upload.misc.structure.HashList;

public abstract class BaseButtonsMenu extends CCPopupWindow {

    private int m_count = 0;
    private Holder[] m_holders = null;
    private HashList<Integer, Holder> m_map = null;

    private OnBaseButtonsMenuClickLser m_lser = null;

    protected BaseButtonsMenu(Context act, int resId) {
        super(act, resId);

        m_holders = null;
        m_lser = null;

        m_map = new HashList<Integer, Holder>();

        // Nine matches both the itemIds array and the loop count. The layout must contain all nine
        // item ids, because each Holder looks up children inside its slot.
        m_holders = new Holder[9];

        OnClickListener itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the button id that initMenu stored on this slot.
                Integer iBtnId = (Integer) v.getTag();
                // The popup is closed before either handler runs.
                BaseButtonsMenu.this.dismiss();

                if (m_lser != null) {
                    m_lser.handleClick(iBtnId);
                } else {
                    onButtonClick(iBtnId);
                }
            }
        };

        final int[] itemIds = {
                R.id.base_buttons_menu_item_1,
                R.id.base_buttons_menu_item_2,
                R.id.base_buttons_menu_item_3,
                R.id.base_buttons_menu_item_4,
                R.id.base_buttons_menu_item_5,
                R.id.base_buttons_menu_item_6,
                R.id.base_buttons_menu_item_7,
                R.id.base_buttons_menu_item_8,
                R.id.base_buttons_menu_item_9
        };


        for (int i = 0; i < 9; i++) {
            m_holders[i] = new Holder(m_view, itemIds[i]);
            m_holders[i].m_rl.setOnClickListener(itemClickListener);
        }
    }

    /**
     * The map is cleared first, so each call replaces the previous mapping. Null arrays, empty
     * arrays or arrays of different lengths leave the map empty and do not touch the slots. Ids
     * beyond the nine slots are ignored. Slots past ids.length are not hidden here.
     */
    protected void initMenu(int[] ids, int[] resIds) {
        m_map.removeAll();

        if ((ids == null) || (resIds == null) ||
                (ids.length == 0) || ids.length != resIds.length) {
            return;
        }

        for (int i = 0; (i < ids.length) && (i < m_holders.length); i++) {
            Holder holder = m_holders[i];
            RelativeLayout rl = holder.m_rl;

            holder.m_tv.setText(m_act.getString(resIds[i]));
            int iBtnId = ids[i];
            m_holders[i].m_rl.setTag(iBtnId);

            m_map.putBack(Integer.valueOf(iBtnId), holder);

            // A slot is made visible only when the hook returns true; otherwise it keeps the
            // visibility it already had.
            if (preInitMenuItem(iBtnId)) {
                rl.setVisibility(View.VISIBLE);
            }
        }
    }

    protected Holder getHolderByKey(int key) {
        return m_map.getByKey(key);
    }

    protected void displayMenu(View parentLayout) {
        refreshUI();
        show(parentLayout, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    }

    /**
     * Only the first m_map.size() slots are scanned, so mapped items must occupy the leading
     * slots. Top, normal, bottom and single backgrounds are assigned by position among visible
     * items. Only the last visible separator is hidden; the other visible items show theirs.
     */
    protected void refreshUI() {
        // For example, with three mapped slots where slot 1 is hidden, slot 0 gets the top
        // background and slot 2 gets the bottom background with its separator hidden. m_count is
        // recounted on every refresh.
        m_count = 0;
        int iTopItemIndex = -1;
        int iBottomItemIndex = -1;
        int iMenuItemCount = m_map.size();

        for (int i = 0; i < iMenuItemCount; i++) {
            if (m_holders[i].m_rl.getVisibility() == View.VISIBLE) {
                m_count++;
                m_holders[i].m_sep_line.setVisibility(View.VISIBLE);
                if (m_count == 1) {
                    m_holders[i].m_rl.setBackgroundResource(R.drawable.sdk_base_buttons_menu_round_corner_button_top);
                    iTopItemIndex = i;
                } else {
                    m_holders[i].m_rl.setBackgroundResource(R.drawable.sdk_base_buttons_menu_round_corner_button_normal);
                }
                iBottomItemIndex = i;

            }
        }

        if (m_count == 0) {
            return;
        } else if (m_count == 1) {
            // With a single visible item, the top and bottom indexes are the same slot, which gets
            // the one-item background and no separator.
            m_holders[iTopItemIndex].m_rl.setBackgroundResource(R.drawable.sdk_base_buttons_menu_round_corner_button_only_one);
            m_holders[iBottomItemIndex].m_sep_line.setVisibility(View.INVISIBLE);
        } else {
            m_holders[iBottomItemIndex].m_rl.setBackgroundResource(R.drawable.sdk_base_buttons_menu_round_corner_button_bottom);
            m_holders[iBottomItemIndex].m_sep_line.setVisibility(View.INVISIBLE);
        }
    }

    public void setBaseButtonsMenuClickLser(OnBaseButtonsMenuClickLser lser) {
        m_lser = lser;
    }

    /**
     * Only holders reachable through the map have their views cleared. m_map is then null, so
     * initMenu and refreshUI must not be called afterwards, since both dereference it.
     */
    public void releaseAllResource() {
        if (m_map != null) {
            for (int i = 0; i < m_map.size(); i++) {
                m_map.getByPosition(i).clearResource();
            }
        }


        m_map = null;
    }

    // --------------------------------------protected
    protected class Holder {
        public RelativeLayout m_rl = null;
        public TextView m_tv = null;
        public ImageView m_iv = null;
        public View m_sep_line = null;

        Holder(View view, int itemId) {
            m_rl = view.findViewById(itemId);
            m_tv = m_rl.findViewById(R.id.tv_content);
            m_iv = m_rl.findViewById(R.id.iv_choose);
            m_sep_line = m_rl.findViewById(R.id.v_sep_line);
        }

        public void clearResource() {
            m_rl = null;
            m_tv = null;
            m_iv = null;
            m_sep_line = null;
        }
    }

    protected abstract void onButtonClick(int buttonId);

    /**
     * Hook called for each mapped item during initMenu. The default returns true, which makes
     * every mapped item visible.
     */
    protected boolean preInitMenuItem(int itemId) { return true; }

    public interface OnBaseButtonsMenuClickLser {
        void handleClick(int buttonid);
    }
}
