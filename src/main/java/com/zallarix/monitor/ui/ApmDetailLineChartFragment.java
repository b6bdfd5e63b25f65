/*
 * Shows one of four RealTimeClient chart series in a dialog and keeps it current. onCreateView
 * inflates the layout by resource name, adds a LineChartView, registers a GTRAnalysisCallback and
 * draws once. The callback posts a main-thread refresh only for updates matching the type: SM
 * updates for type 3, normal updates otherwise. refresh takes the last 120 points, writes the
 * title and the latest, highest and average values, and hands the points to the view.
 * onDestroyView unregisters the callback and drops pending posts.
 */
package com.zallarix.monitor.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallarix.monitor.core.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart of one real-time figure (type 0 CPU, 1 memory, 2 traffic, 3 SM), drawn with the Canvas
 * from the points RealTimeClient collects, with the latest, highest and average value under it. It
 * redraws when new figures come.
 */
public class ApmDetailLineChartFragment extends DialogFragment {
    /**
     * refresh indexes this array by mType, so the type must be 0 to 3.
     */
    private static final String[] TITLES = {"CPU (%)", "Memory (MB)", "Traffic (KB)", "SM (fps)"};
    /** The chart shows the last points only. */
    private static final int MAX_POINTS = 120;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mType;
    private LineChartView mChart;
    private TextView mTitleTv, mResultTv;
    private GTRAnalysisCallback mCallback;

    /**
     * Before the view exists, the type is only stored, and onCreateView draws it later.
     */
    public void setType(int type) {
        mType = type;
        if (getView() != null) {
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "apm_sdk_detail_line_chart"), container, false);
        // Hides the dialog's title bar; this has to happen before the window gets its content,
        // which is added after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mTitleTv = view.findViewById(ResourceUtil.getId(getActivity(), "text_title"));
        mResultTv = view.findViewById(ResourceUtil.getId(getActivity(), "text_result"));
        mChart = new LineChartView(getActivity());
        ((LinearLayout) view.findViewById(ResourceUtil.getId(getActivity(), "linear_chart"))).addView(mChart,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.findViewById(ResourceUtil.getId(getActivity(), "image_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mCallback = new GTRAnalysisCallback() {
            @Override
            public void refreshNormalInfo(GTRAnalysisResult result) {
                if (mType != 3) {
                    // Views may only be touched on the main thread, so updates are posted rather
                    // than drawn here.
                    postRefresh();
                }
            }

            @Override
            public void refreshSMInfo(GTRAnalysisResult result) {
                if (mType == 3) {
                    postRefresh();
                }
            }
        };
        RealTimeClient.addCallBack(mCallback);
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RealTimeClient.removeCallBack(mCallback);
        // Drops refreshes that are queued but not yet run; the getView check in postRefresh covers
        // any that slip through.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void postRefresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    refresh();
                }
            }
        });
    }

    private void refresh() {
        List<DetailPointData> all = points(mType);
        // Example: with 300 points this takes subList(180, 300), the last 120; with fewer points
        // it takes them all. The copy gives the chart a list of its own while the series keeps
        // growing.
        List<DetailPointData> shown = new ArrayList<>(all.subList(Math.max(0, all.size() - MAX_POINTS), all.size()));
        mTitleTv.setText(TITLES[mType]);
        long max = 0, sum = 0;
        for (DetailPointData p : shown) {
            max = Math.max(max, p.y);
            sum += p.y;
        }
        // The average uses integer division, so values 10 and 11 show 10; max starts at 0, so it
        // never shows below 0.
        mResultTv.setText(shown.isEmpty() ? "no data yet"
                : "now " + shown.get(shown.size() - 1).y + ", max " + max + ", average " + sum / shown.size());
        mChart.setPoints(shown);
    }

    /**
     * Any type other than 0, 1 or 2 gets the SM series.
     */
    static List<DetailPointData> points(int type) {
        GTRAnalysisResult result = RealTimeClient.getGtrAnalysisResult();
        switch (type) {
            case 0:
                return result.allCPUChartDatas;
            case 1:
                return result.allMemoryChartDatas;
            case 2:
                return result.allFlowChartDatas;
            default:
                return result.allSMChartDatas;
        }
    }

    /**
     * Axes, a line through the points (x scaled from the first to the last point, y from 0 to the
     * highest value) and the highest value at the top.
     */
    static class LineChartView extends View {
        private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private List<DetailPointData> mPoints = new ArrayList<>();

        LineChartView(Context context) {
            super(context);
            mAxisPaint.setColor(Color.GRAY);
            mAxisPaint.setStrokeWidth(2);
            mLinePaint.setColor(Color.rgb(30, 136, 229));
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(3);
            mTextPaint.setColor(Color.DKGRAY);
            mTextPaint.setTextSize(24);
        }

        void setPoints(List<DetailPointData> points) {
            mPoints = points;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The margins are 40 px on the left for the axis and label, 30 on top, 10 on the right
            // and 20 at the bottom.
            float left = 40, top = 30, right = getWidth() - 10, bottom = getHeight() - 20;
            canvas.drawLine(left, top, left, bottom, mAxisPaint);
            canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
            // The axes are drawn even with no points, but a view too small for the plot area draws
            // nothing more.
            if (mPoints.isEmpty() || right <= left || bottom <= top) {
                return;
            }
            // The x range comes from the first and last points, so points are expected in x order.
            // maxY starts at 1, so an all-zero series avoids dividing by zero and lies on the
            // bottom axis.
            long minX = mPoints.get(0).x, maxX = mPoints.get(mPoints.size() - 1).x, maxY = 1;
            for (DetailPointData p : mPoints) {
                maxY = Math.max(maxY, p.y);
            }
            Path path = new Path();
            for (int i = 0; i < mPoints.size(); i++) {
                DetailPointData p = mPoints.get(i);
                // When all points share one x, they sit on the left edge. Example: left 40, right
                // 540, x range 0 to 100 and p.x 50 give x = 40 + 500*50/100 = 290.
                float x = maxX == minX ? left : left + (right - left) * (p.x - minX) / (maxX - minX);
                // Example: top 30, bottom 330, maxY 80 and p.y 20 give y = 330 - 300*20/80 = 255.
                float y = bottom - (bottom - top) * p.y / maxY;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, mLinePaint);
            // The highest value is drawn at the left edge, with its baseline on the top margin
            // line.
            canvas.drawText(String.valueOf(maxY), 0, top, mTextPaint);
        }
    }
}
