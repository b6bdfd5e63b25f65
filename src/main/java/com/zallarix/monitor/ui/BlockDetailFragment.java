/*
 * Shows one cached record as text in a dialog and lets the user delete it. setPath may come before
 * or after the view exists. Delete removes the record from FileLogCache, asks an open
 * BlockListFragment to reload, then closes the dialog.
 */
package com.zallarix.monitor.ui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zallarix.monitor.core.util.ResourceUtil;
import com.zallarix.monitor.uploadlog.BlockBuglyDataPacker;
import com.zallarix.uploaddata.localCache.FileLogCache;

import java.io.File;

/**
 * One record of the upload cache: a block record shows its text (time, CPU, GC, stacks). Delete
 * takes it out of the cache (so it is not uploaded) and goes back to the list.
 */
public class BlockDetailFragment extends DialogFragment {
    private String mPath;
    private TextView mBlockTv;

    public void setPath(String path) {
        mPath = path;
        // mBlockTv is non-null only between onCreateView and onDestroyView. A path set while no
        // view exists is just stored, and onCreateView shows it later.
        if (mBlockTv != null) {
            show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "apm_sdk_block_detail"), container, false);
        // Window features must be requested before the dialog's content is set, which a
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mBlockTv = view.findViewById(ResourceUtil.getId(getActivity(), "block_tv"));
        view.findViewById(ResourceUtil.getId(getActivity(), "image_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(ResourceUtil.getId(getActivity(), "image_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cache finds a record by the part of its file name before the first "_".
                FileLogCache.getInstance().delete(new File(mPath).getName().split(FileLogCache.LOG_FILE_SPLIT)[0]);
                Fragment list = getFragmentManager().findFragmentByTag(BlockListFragment.class.getSimpleName());
                // Only a list whose view exists is refreshed, because its adapter is made in its
                // onCreateView and refreshing before that would use a null adapter.
                if (list instanceof BlockListFragment && list.getView() != null) {
                    ((BlockListFragment) list).refresh();
                }
                dismiss();
            }
        });
        show();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the destroyed TextView stops a later setPath from writing to it.
        mBlockTv = null;
    }

    private void show() {
        Object record = FileLogCache.getInstance().getByPath(mPath);
        // A block record is shown through its blockInfo text. Any other record falls back to its
        // own string form, and a missing one to "no record".
        if (record instanceof BlockBuglyDataPacker) {
            mBlockTv.setText(((BlockBuglyDataPacker) record).blockInfo.toString());
        } else {
            mBlockTv.setText(record == null ? "no record" : String.valueOf(record));
        }
    }
}
