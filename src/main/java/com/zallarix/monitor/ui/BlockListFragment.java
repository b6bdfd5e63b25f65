/*
 * Lists the file paths FileLogCache holds, shows each by its file name, and opens the detail for a
 * tapped row. refresh rebuilds both mPaths and the adapter from the cache in the same order, so
 * row position i always names mPaths.get(i). BlockDetailFragment calls refresh after a delete.
 */
package com.zallarix.monitor.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallarix.monitor.core.util.ResourceUtil;
import com.zallarix.uploaddata.localCache.FileLogCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The records waiting in the upload cache (the block records among them), one row each by file
 * name; a row opens its detail.
 */
public class BlockListFragment extends DialogFragment {
    /**
     * Holds the full paths behind the rows. The adapter holds only their names, so clicks look up
     * the path here by position.
     */
    private final List<String> mPaths = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "apm_sdk_block_list"), container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Starts empty and refresh fills it. Rows use the item layout and put their text in
        // block_name_tv.
        mAdapter = new ArrayAdapter<>(getActivity(), ResourceUtil.getLayoutId(getActivity(), "apm_sdk_block_list_item"),
                ResourceUtil.getId(getActivity(), "block_name_tv"), new ArrayList<String>());
        ListView listView = view.findViewById(ResourceUtil.getId(getActivity(), "apm_block_lv"));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                RealTimeClient.turnToBlockDetail(mPaths.get(position));
            }
        });
        view.findViewById(ResourceUtil.getId(getActivity(), "image_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        refresh();
        return view;
    }

    /** Reads the cache again (after a delete). */
    public void refresh() {
        mPaths.clear();
        List<String> files = FileLogCache.getInstance().getAllFile();
        // A null result from the cache is treated as an empty list.
        if (files != null) {
            mPaths.addAll(files);
        }
        mAdapter.clear();
        for (String path : mPaths) {
            // Only the last path segment is shown, so "/cache/log/17_block" appears as "17_block".
            mAdapter.add(new File(path).getName());
        }
    }
}
