/*
 * Dialog listing text items in a white vertical panel, each row being a TextView followed by a
 * thin divider. initDatas rebuilds the rows only when the labels differ from the previous set,
 * reusing earlier row views by position and creating any extras. A tap on a row's TextView reads
 * its position from the tag and forwards it to the OnItemClickListener, with a null parent and the
 * position used as both position and id. The window ends up centered with a transparent background
 * at 13/18 of the screen width.
 */
package com.zallarix.lib.showlargeimage.showimage;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MidleDialog extends Dialog implements OnClickListener {

	private Context context;
	private LinearLayout linearLayout;
	private AnimationSet inAnimationSet, outAnimationSet;
	private OnItemClickListener onItemClickListener;
	private List<String> data;
	private List<ViewGroup> views;
	private int itemViewBgResId;

	public MidleDialog(Context context) {
		super(context);
		this.context = context;
		// Window features must be requested before content is added, and init calls
		// setContentView, so this has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
	}

	private void init() {
		// fillScreen sets full width and bottom gravity; the next line then overrides gravity to
		// center, and the width is later narrowed to 13/18.
		fillScreen();
		setCanceledOnTouchOutside(true);
		this.setGravity(Gravity.CENTER);

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

		linearLayout = createContentView();
		setContentView(linearLayout);

		WindowManager.LayoutParams layoutParams = getWindow()
				.getAttributes();
		// Multiplying before dividing keeps precision; for example, a width of 1080 px gives
		// 13*1080/18 = 780.
		layoutParams.width = 13 * dm.widthPixels / 18;

		getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
	}

	protected void setDialogAnimation() {

		// Both sets run 200 ms and pivot on the view's center. outAnimationSet grows from zero and
		// fades in; inAnimationSet shrinks and fades out.
		long duration = 200;

		Animation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scale.setDuration(duration);
		Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(duration);
		outAnimationSet = new AnimationSet(false);
		outAnimationSet.addAnimation(scale);
		outAnimationSet.addAnimation(alphaAnimation);

		Animation scaleBack = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleBack.setDuration(duration);
		Animation alphaBackAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaBackAnimation.setDuration(duration);
		inAnimationSet = new AnimationSet(false);
		inAnimationSet.addAnimation(scaleBack);
		inAnimationSet.addAnimation(alphaBackAnimation);

	}

	private LinearLayout createContentView() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundResource(android.R.color.white);
		return linearLayout;
	}

	protected void fillScreen() {
		DisplayMetrics metrics = getContext().getResources()
				.getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = metrics.widthPixels;
		params.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(params);
	}

	/**
	 * 设置对话框的位置 {@link Gravity}
	 * 
	 * @param gravity
	 */
	public void setGravity(int gravity) {
		getWindow().getAttributes().gravity = gravity;
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void initDatas(String[] datas) {
		initDataViews(datas);
	}
	
	public void initDatas(List<String> datas) {
		// Converting to an array lets both overloads share initDataViews; a null list throws at
		// datas.size().
		String[] array = new String[datas.size()];
		for (int i = 0; i < datas.size(); i++) {
			array[i] = datas.get(i);
		}
		initDataViews(array);
	}

	private void initDataViews(String[] datas) {
		if (datas == null)
			return;
		boolean hasInitDatas = false;
		// Rows are rebuilt unless the size and every label match the stored set. For example,
		// {"a","b"} followed by {"a","c"} differs at index 1 and triggers a rebuild. A null
		// element in datas throws at equals.
		if (data != null && datas.length == data.size()) {
			for (int i = 0; i < datas.length; i++) {
				hasInitDatas = !datas[i].equals(data.get(i));
				if (hasInitDatas) {
					break;
				}
			}
		} else {
			hasInitDatas = true;
		}

		if (hasInitDatas) {
			convertStringArrayToList(datas);
			initContentView();
		}
	}

	private void convertStringArrayToList(String[] datas) {
		data = new ArrayList<String>();
		for (String str : datas) {
			data.add(str);
		}
	}

	private void initContentView() {
		if (data == null)
			return;
		if (views == null) {
			views = new ArrayList<ViewGroup>();
		}
		// Rows are detached and re-added in order. Cached views beyond the new item count stay in
		// views for later reuse but are not shown.
		linearLayout.removeAllViews();
		for (int i = 0; i < data.size(); i++) {
			ViewGroup view;
			if (views.size() > i) {
				view = views.get(i);
				// data must already hold the new labels, because initViewType reads data.size() to
				// decide which row hides its divider.
				initViewType(i, view);
			} else {
				view = createItemView(i);
				views.add(view);
			}
			linearLayout.addView(view);
		}
	}

	private ViewGroup createItemView(int position) {
		LinearLayout linearLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(llParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		TextView textView = new TextView(getContext());
		textView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ScreenManager.toDipValue(44)));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(ScreenManager.toDipValue(20), 0, ScreenManager.toDipValue(20), 0);
		textView.setTextColor(getContext().getResources().getColor(
				android.R.color.black));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenManager.toDipValue(14));
		// The background is applied only when a row is created, so setItemViewBgResId must be
		// called before the first initDatas. The default of 0 means no background.
		textView.setBackgroundResource(itemViewBgResId);
		textView.setOnClickListener(this);
		linearLayout.addView(textView);

		View view = new View(getContext());
		android.widget.LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ScreenManager.toDipValue(0.5f));
		lParams.leftMargin = ScreenManager.toDipValue(10);
		lParams.rightMargin = ScreenManager.toDipValue(10);
		view.setLayoutParams(lParams);
		view.setBackgroundColor(Color.rgb(208, 208, 208));
		linearLayout.addView(view);

		initViewType(position, linearLayout);

		return linearLayout;
	}

	private void initViewType(int position, ViewGroup viewGroup) {
		// Relies on the child order built by createItemView: the TextView at index 0 and the
		// divider at index 1.
		TextView textView = (TextView) viewGroup.getChildAt(0);
		View view = viewGroup.getChildAt(1);
		// 最后一项不显示分割线
		if (position == data.size() - 1) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
		textView.setText(data.get(position));
		textView.setTag(position);
	}

	@Override
	public void onClick(View v) {
		// The tag is the position set by initViewType. The listener fires only when that position
		// is below data.size(), and a tap throws if no listener has been set.
		int position = (Integer) v.getTag();
		for (int i = 0; i < data.size(); i++) {
			if (i == position) {
				onItemClickListener.onItemClick(null, v, position, position);
				break;
			}
		}
	}

	@Override
	public void hide() {
		super.hide();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	/**
	 * Affects only rows created after this call.
	 */
	public void setItemViewBgResId(int resId) {
		this.itemViewBgResId = resId;
	}

}
