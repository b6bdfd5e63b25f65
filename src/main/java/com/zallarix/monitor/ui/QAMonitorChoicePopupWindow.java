/*
 * Popup for the overlay's long-press menu, with three buttons: show or hide the indicator, cancel,
 * and start or stop recording. Each button forwards to an optional ButtonClickListener and then
 * dismisses the popup. showAtLocation dims the host window to alpha 0.6, and the dismiss listener
 * restores it to 1. Because of this, the context passed in must be an Activity. setState refreshes
 * the button labels before showing.
 */
package com.zallarix.monitor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.zallarix.buglysdk.R;

public class QAMonitorChoicePopupWindow {
	private Context mContext;
	private Button btShowMonitorViewItem, btCancel,btStartMonitor;
	private PopupWindow mPopWindow;
	private View contentView;
	/**
	 * May be null; the buttons still dismiss the popup without notifying anyone.
	 */
	private ButtonClickListener buttonClickListener;
	private boolean isShowMonitorView;
	private boolean isStartMonitor;

	public QAMonitorChoicePopupWindow(Context context) {
		this.mContext = context;

		contentView = LayoutInflater.from(mContext).inflate(
				R.layout.apm_sdk_qa_popwindow, null);
		// Full width, wrapping height, and focusable, so it takes key focus while shown.
		mPopWindow = new PopupWindow(contentView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// 设置PopupWindow的View
		mPopWindow.setContentView(contentView);
		// 设置PopupWindow弹出窗体可点击
		mPopWindow.setFocusable(true);
		// 设置PopupWindow弹出窗体的背景
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Undoes the dimming from setShowBackground on every dismiss path, including
				// button clicks and dismiss().
				WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
				lp.alpha = 1f;
				((Activity)mContext).getWindow().setAttributes(lp);
			}
		});

		btShowMonitorViewItem = contentView.findViewById(R.id.btShowMonitorViewItem);
		btCancel = contentView.findViewById(R.id.btCancel);
		btStartMonitor = contentView.findViewById(R.id.btStartMonitor);

		// Both flags are still false here, so the initial labels are "show" and "start"; setState
		// sets the real ones.
		if(isShowMonitorView){
			btShowMonitorViewItem.setText("隐藏监控指示器");
		} else {
			btShowMonitorViewItem.setText("显示监控指示器");
		}

		if(isStartMonitor){
			btStartMonitor.setText("停止记录");
		} else {
			btStartMonitor.setText("开始记录");
		}

		btShowMonitorViewItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonClickListener != null) {
					buttonClickListener.onShowMonitorViewClick();
				}
				mPopWindow.dismiss();
			}
		});

		btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonClickListener != null) {
					buttonClickListener.onCancelButtonClickListener();
				}
				mPopWindow.dismiss();
			}
		});

		btStartMonitor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonClickListener != null) {
					buttonClickListener.onStartQAMonitorClick();
				}
				mPopWindow.dismiss();
			}
		});
	}

	/**
	 * Each label names the opposite action: a visible indicator shows the "hide" text, and active
	 * recording shows the "stop" text.
	 */
	public void setState(boolean isShowMonitorView, boolean isStartMonitor) {
		this.isShowMonitorView = isShowMonitorView;
		this.isStartMonitor = isStartMonitor;

		if(this.isShowMonitorView){
			btShowMonitorViewItem.setText("隐藏监控指示器");
		} else {
			btShowMonitorViewItem.setText("显示监控指示器");
		}

		if(this.isStartMonitor){
			btStartMonitor.setText("停止记录");
		} else {
			btStartMonitor.setText("开始记录");
		}
	}

	private void setShowBackground() {
		WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
		lp.alpha = 0.6f;
		((Activity) mContext).getWindow().setAttributes(lp);
	}

	public void showAtLocation(int layout, int gravity, int x, int y) {
		setShowBackground();
		// A new view is inflated from the layout id on each call, only to serve as the parent
		// argument to PopupWindow.showAtLocation.
		View rootview = LayoutInflater.from(mContext).inflate(layout, null);
		mPopWindow.showAtLocation(rootview, gravity, x, y);
	}

	public void setButtonClickListener(ButtonClickListener buttonClickListener) {
		this.buttonClickListener = buttonClickListener;
	}

	/**
	 * Dismisses only if showing, so callers can call it without checking the popup state first.
	 */
	public void dismiss(){
		if(mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		}
	}

	public interface ButtonClickListener {

		void onShowMonitorViewClick();// 显示监控指示器

		void onCancelButtonClickListener();// 取消

		void onStartQAMonitorClick();// 开始记录测试数据
	}
}
