/*
 * Builds a paged emoticon grid of 7 columns by 3 lines from the faces held by EmoPool, and draws
 * each cell. The constructor turns the pool into a flat item list in which every 21st slot is a
 * delete key, then hands it to GridPager.init. The pager then gets cell views through
 * newGridPagerItemViewHolder and getGridPagerItemLayoutID, and setValue paints a face bitmap or a
 * delete, send or blank icon according to the item type.
 */
package com.renletra.widget.bar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import com.renletra.R;
import com.renletra.bean.EmoBean;
import com.renletra.pool.EmoPool;
import com.renletra.widget.GridPager;
import com.renletra.widget.GridPagerItem;
import com.renletra.widget.GridPagerItemViewHolder;
import com.renletra.widget.GridPagerOnClickListener;

import java.util.ArrayList;

public class FaceGridPager extends GridPager {
    /**
     * Columns times lines gives the 21 cells per page that the constructor's pattern of 20 faces
     * plus one delete key depends on; changing either shifts the delete keys off the page ends.
     */
    private final static int COLUMNS = 7;
    private final static int LINES = 3;
    public static final float SCALE = 2;

    /**
     * One grid cell; only NORMAL items are built with an EmoBean, the others carry null.
     */
    class FaceItem extends GridPagerItem {
        public static final int NORMAL = 0;
        public static final int DELETE = 1;
        public static final int SEND = 2;
        public static final int BLANK = 3;
        private int m_type = NORMAL;
        EmoBean mEmo;

        public FaceItem(int type, EmoBean emo) {
            m_type = type;
            mEmo = emo;
        }

        public EmoBean getEmoBean() {
            return mEmo;
        }

        public int getType() {
            return m_type;
        }
    }

    EmoPool mEmoPool;

    public FaceGridPager(Context context) {
        super(context);
        mEmoPool = EmoPool.getInstance(context);

        // Each page holds 20 faces followed by a delete button; the last page is padded with blanks
        ArrayList<GridPagerItem> items = new ArrayList<GridPagerItem>();
        // count is the number of faces on the current page. With 45 faces, slots 1 to 20 and 22 to
        // 41 are faces and 21 and 42 delete keys; the third page gets 5 faces, 15 blanks and a
        // delete key, 63 items in all. With 40 faces the loop ends at count 20 and the padding
        // adds only the delete key; with no faces it yields one page of 20 blanks and a delete
        // key.
        int count = 0;
        for (int i = 0; i < mEmoPool.getMapEmo().size(); i++) {
            if (count == 20) {
                items.add(new FaceItem(FaceItem.DELETE, null));
                items.add(new FaceItem(FaceItem.NORMAL,
                        mEmoPool.getMapEmo().getByPosition(i)));
                count = 1;
                continue;
            }
            items.add(new FaceItem(FaceItem.NORMAL,
                    mEmoPool.getMapEmo().getByPosition(i)));
            count++;
        }
        for (; count < 21; count++) {
            if (count == 20) {
                items.add(new FaceItem(FaceItem.DELETE, null));
            } else {
                items.add(new FaceItem(FaceItem.BLANK, null));
            }
        }

        init(COLUMNS, LINES, items, TYPE_CYCLE);

        setOnClickListener(new GridPagerOnClickListener() {

            @Override
            public void onItemClick(GridPagerItem item) {
                FaceItem faceItem = (FaceItem) item;
                switch (faceItem.getType()) {
                    case FaceItem.DELETE:

                        break;

                    case FaceItem.SEND:

                        break;
                }
            }
        });
    }

    /**
     * Valid only for NORMAL items; DELETE and BLANK items hold a null EmoBean, so reading mDes
     * from them throws.
     */
    public String getFaceSign(FaceItem item) {
        return item.mEmo.mDes;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @Override
    public GridPagerItemViewHolder newGridPagerItemViewHolder(View view) {
        return new FaceItemViewHolder(view);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @Override
    public int getGridPagerItemLayoutID() {
        return R.layout.sdk_face_item;
    }

    class FaceItemViewHolder extends GridPagerItemViewHolder {

        private ImageView m_image = null;

        public FaceItemViewHolder(View view) {
            super(view);
            m_image = view.findViewById(R.id.face);
        }

        /**
         * NORMAL cells decode the face's head image bytes and draw them at twice the size through
         * a scaling matrix with filtering, so a 24 by 24 image shows as 48 by 48. If decoding or
         * scaling returns null, the ImageView keeps whatever it showed before.
         */
        public void setValue(GridPagerItem item) {
            FaceItem faceItem = (FaceItem) item;
            switch (faceItem.getType()) {
                case FaceItem.NORMAL:
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            faceItem.mEmo.getHeadImageData().data, 0,
                            faceItem.mEmo.getHeadImageData().data.length);
                    if (bitmap != null) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(SCALE, SCALE);
                        Bitmap resizeBmp =
                                Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                                        true);
                        if (resizeBmp != null) {
                            this.m_image.setImageBitmap(resizeBmp);
                        }
                    }
                    break;

                case FaceItem.DELETE:
                    m_image.setImageResource(R.drawable.sdk_btn_del_face);
                    break;

                case FaceItem.SEND:
                    m_image.setImageResource(R.drawable.sdk_send_face);
                    break;

                case FaceItem.BLANK:
                    m_image.setImageResource(R.drawable.sdk_blank_face);
                    break;

            }
        }
    }
}
