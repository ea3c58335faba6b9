/*
 * Shows a full-width loading overlay with a running waiting animation and an icon chosen by type.
 * The constructor only stores type, context and cancelable. onCreate sets the layout, sizes the
 * window from the display, looks up the views and starts the animation, applies cancelable, then
 * sets the icon. The views must be found before setStateImage runs, because it writes to them.
 */
package com.valvavia.base.act;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavia.base.R;
import com.valvavia.base.ext.BhuWattingView;

public class LoadingDialog extends Dialog {

	public static final int TYPE_ZHIFUBAO = 0;
	public static final int TYPE_WEIXIN = 1;
	public static final int TYPE_PLAY = 2;
	public static final int TYPE_LOGO = 3;
	private final String TAG = "BhuLoadingDialog";

	private BhuWattingView wattingView;
	private ImageView stateImage;
	/**
	 * Any int is accepted; values other than the four constants fall through to the logo.
	 */
	private int type = TYPE_ZHIFUBAO;
	private FrameLayout dialogView;

	private Context context;

	private boolean cancelable;

	/**
	 * context must be an Activity, because the sizing step casts it to read the owner window's
	 * visible frame.
	 */
	public LoadingDialog(Context context, int type, boolean cancelable) {
		super(context, R.style.loading_dialog);
		this.type = type;
		this.context = context;
		this.cancelable = cancelable;
	}

	private void initViews() {
		dialogView = findViewById(R.id.dialog_view);
		stateImage = findViewById(R.id.ivState);
		wattingView = findViewById(R.id.waiting);
		wattingView.startWaiting();
	}

	/**
	 * Width is always the full display width. Height is the full display height for TYPE_PLAY and
	 * otherwise loses frame.top; for example, 1920 minus a top of 72 gives 1848. The values are
	 * written into the attributes object that is passed in.
	 */
	private void setDialogSize(WindowManager.LayoutParams params) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();
		// The owner activity's window: this dialog's own window is not attached yet in onCreate.
		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		if (type == TYPE_PLAY) {
			// 全屏
			params.height = dm.heightPixels;
		} else {
			// 除去状态栏
			params.height = dm.heightPixels - frame.top;
		}
		params.width = dm.widthPixels;
	}

	private void setStateImage() {
		if (type == TYPE_ZHIFUBAO) {
			stateImage.setImageResource(R.drawable.ic_loading_zhifubao);
		} else if (type == TYPE_WEIXIN) {
			stateImage.setImageResource(R.drawable.ic_loading_weixin);
		} else if (type == TYPE_PLAY) {
			// The play type also clears the dialog background, so the content underneath shows
			// through.
			dialogView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			stateImage.setImageResource(R.drawable.ic_loading_play);
		} else {
			// any other type shows the logo
			stateImage.setImageResource(R.drawable.ic_loading_logo);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_waiting);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		setDialogSize(params);
		initViews();
		// With false, the back key cannot dismiss the dialog; only code calling dismiss can.
		setCancelable(cancelable);
		setStateImage();
	}
}
