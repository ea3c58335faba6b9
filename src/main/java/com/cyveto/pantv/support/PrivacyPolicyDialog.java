/*
 * Shows the user agreement page in a WebView inside a modal dialog held by a shared instance, and
 * records consent. Each show disables the agree button and starts a countdown on timerHandler that
 * enables it again after about five seconds. Agreeing stores the current version code under
 * PRIVACY_POLICY_KEY and sends MSG_CHECK_LOGIN to the caller's handler. Declining closes the
 * dialog, calls onBackPressed and exits the app. While the dialog is open, D-pad up and down
 * scroll the page, and isPrivacyAccepted later reads the stored value.
 */
package com.cyveto.pantv.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import app.config.ApiEndpoints;

import com.cyveto.pantv.PanTVApplication;
import com.cyveto.pantv.R;
import com.cyveto.pantv.activity.LoginActivity;
import com.valvavia.base.util.AppUpdateFiles;
import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.LogUtil;

public class PrivacyPolicyDialog {
	
	private final static String TAG = "k";
	
	private Dialog dialog;
	private View rootView;
	private Button confirmButton;
	private WebView webView;
	private ProgressBar progressBar;
	private View titleLine;
	
	/**
	 * Preference key under which the accepted version code is stored.
	 */
	public static final String PRIVACY_POLICY_KEY = "VALVAVIA_PRIVACY_POLICY";
	
    private	WebSettings webSettings;
    
	/**
	 * Message code for the countdown ticks on timerHandler; msg.obj holds the remaining seconds as
	 * an Integer.
	 */
	public static final int MSG_TIMER = 0x23450001;
	
	
	/*单例*/
	private static class InstanceHolder{
		private static final PrivacyPolicyDialog instance = new PrivacyPolicyDialog();
	}
	
	public static PrivacyPolicyDialog getInstance(){
		return InstanceHolder.instance;
	}
	
	public void showPrivacyDialog(Activity activity, final Handler handler) {
		// The dialog is built only when none exists. The dismiss listener clears the field, so
		// each show after a dismissal creates a new WebView and reloads the page.
		if (dialog == null) {
			dialog = new Dialog(activity, R.style.dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除标题栏
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy, null);
			Button cancelButton = rootView.findViewById(R.id.btn_cancel);
			confirmButton = rootView.findViewById(R.id.btn_confirm);
			
			webView = rootView.findViewById(R.id.webView_privacy);
			progressBar = rootView.findViewById(R.id.forum_progress);
			titleLine = rootView.findViewById(R.id.title_line);
			
			
			// initWebView needs webView, progressBar and titleLine to be found first, because the
			// chrome client touches the last two as the page loads.
			initWebView(activity);
			
			confirmButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					//同意
					savePrivacyVersion(AppUpdateFiles.getVersionCode());
					// The caller's handler gets MSG_CHECK_LOGIN only after the version code is written,
					// so isPrivacyAccepted() already reflects it when the message arrives.
					handler.sendEmptyMessage(LoginActivity.MSG_CHECK_LOGIN);
					
					dismissPrivacyDialog();
					
				}
			});
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					//不同意
					dismissPrivacyDialog();
					
					activity.onBackPressed();
					PanTVApplication.getInstance().exitApp();
				}
			});
			
			// Focused button text turns white and unfocused text green, so the shared listener
			// marks which choice the remote will press.
			cancelButton.setOnFocusChangeListener(focusChangeListener);
			confirmButton.setOnFocusChangeListener(focusChangeListener);
			
			confirmButton.requestFocus();
			
			cancelButton.clearFocus();
			// This colour is set directly because cancel never held focus, so the focus listener
			// has not run for it.
			cancelButton.setTextColor(activity.getResources().getColor(R.color.green1));

			dialog.setContentView(rootView);
			WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
			attributes.width = (int) activity.getResources().getDimension(R.dimen.w_1720);
			attributes.height = (int) activity.getResources().getDimension(R.dimen.w_920);
			attributes.gravity = Gravity.CENTER;
			// This later call overrides the earlier setCancelable(true), so the back key does not
			// dismiss the dialog.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (PrivacyPolicyDialog.this.dialog!=null) {
						PrivacyPolicyDialog.this.dialog=null;
					}
				}
			});
			// Consumes down events, including repeats, for D-pad down and up, and scrolls the
			// WebView by the h_30 dimension in either direction. Key-up events and other keys fall
			// through to normal dialog handling.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)&& (event.getAction() != KeyEvent.ACTION_UP)) {
						LogUtil.info(TAG, "dispatchKeyEvent:KEYCODE_DPAD_DOWN");
						PrivacyPolicyDialog.getInstance().scrollWebView(PanTVApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.h_30));
						return true;
					}
					if (( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)&& (event.getAction() != KeyEvent.ACTION_UP)) {
						LogUtil.info(TAG, "dispatchKeyEvent:KEYCODE_DPAD_UP");
						PrivacyPolicyDialog.getInstance().scrollWebView(-PanTVApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.h_30));
						return true;
					}
					return false;
				}
			});
			
			
		}
		dialog.show();
		// These steps run on every show, including when an existing dialog is shown again, so the
		// countdown restarts from 5 each time.
		confirmButton.setEnabled(false);
		final int countdown = 5;
     	confirmButton.setText("同意("+countdown+")");
     	
     	Message message = Message.obtain();
		message.what = MSG_TIMER;
		message.obj = countdown;
		// From countdown 5, labels 5,4,3,2,1 each last one second. The message carrying 0 enables the
		// button about 5 seconds after show.
		timerHandler.sendMessageDelayed(message, 0);
	}
	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				((Button)view).setTextColor(PanTVApplication.getInstance().getResources().getColor(R.color.bhu_real_white));
			}else {
				((Button)view).setTextColor(PanTVApplication.getInstance().getResources().getColor(R.color.green1));
			}
			
		}
	};
	
	/**
	 * Each tick with t above 0 shows t and schedules t-1 one second later. For example, t=2 sets
	 * the label "同意(2)" and queues 1, and t=0 enables the button. Created without a Looper
	 * argument, this handler uses the looper of the thread that creates the shared instance.
	 */
	Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TIMER) {
				int t = (Integer) msg.obj;
				LogUtil.info(TAG, "MSG_TIMER:"+t);
			    if ( t>0) {
			    	confirmButton.setText(String.format("同意(%d)", t)) ;
			    	Message message = Message.obtain();
					message.what = MSG_TIMER;
					message.obj = --t;
					timerHandler.sendMessageDelayed(message, 1000);
				} else {
					// 倒计时结束，允许点击同意
					confirmButton.setEnabled(true);
					confirmButton.setText("同意");
					confirmButton.requestFocus();
				}
			}
		}
	
	};

	/**
	 * Scrolls vertically by delta pixels from the current offset and keeps the horizontal offset.
	 * It does nothing before the WebView exists.
	 */
	public void scrollWebView(int delta) {
		if (webView!=null) {
			webView.scrollTo(webView.getScrollX(), webView.getScrollY()+delta);
		}
	}
	
	
	private void dismissPrivacyDialog() {
		// The field is cleared here as well as in the dismiss listener. Nothing happens if the
		// dialog is not showing.
		if (dialog != null && dialog.isShowing()) {
			LogUtil.debug(TAG, "closePrivacyDialog");
			dialog.dismiss();
			dialog = null;
		}
	}
	

	/**
	 * Most of these overrides only pass the call to the superclass. onConsoleMessage returns true,
	 * which marks page console messages as handled.
	 */
	private WebChromeClient webChromeClient = new WebChromeClient() {

		      @Override
		      public void onCloseWindow(WebView window) {
		        super.onCloseWindow(window);
		      }

		      @Override
		      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		        super.onConsoleMessage(consoleMessage);
		        return true;
		      }

		      @Override
		      public boolean onCreateWindow(WebView view, boolean isDialog,
		          boolean isUserGesture, Message resultMsg) {

		        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		      }

		      @Override
		      public void onGeolocationPermissionsHidePrompt() {
		        super.onGeolocationPermissionsHidePrompt();
		      }

		      @Override
		      public void onGeolocationPermissionsShowPrompt(String origin,
		          GeolocationPermissions.Callback callback) {
		        super.onGeolocationPermissionsShowPrompt(origin, callback);
		      }

		      @Override
		      public void onHideCustomView() {
		        super.onHideCustomView();

		      }

		      @Override
		      public boolean onJsAlert(WebView view, String url, String message,
		          JsResult result) {
		        return super.onJsAlert(view, url, message, result);
		      }

		      @Override
		      public boolean onJsBeforeUnload(WebView view, String url,
		          String message, JsResult result) {
		        return super.onJsBeforeUnload(view, url, message, result);
		      }

		      @Override
		      public boolean onJsConfirm(WebView view, String url, String message,
		          JsResult result) {
		        return super.onJsConfirm(view, url, message, result);
		      }

		      @Override
		      public boolean onJsPrompt(WebView view, String url, String message,
		          String defaultValue, JsPromptResult result) {
		        return super.onJsPrompt(view, url, message, defaultValue, result);
		      }

		      @Override
		      public void onProgressChanged(WebView view, final int newProgress) {
		        // Below 100 the bar stays visible. At 100 it is hidden 100 ms later, and the title
		        // line is shown.
		        if (newProgress < 100) {
		        	progressBar.setVisibility(View.VISIBLE);
		        } else {
		          // 加载完成后延时隐藏进度条
		        	progressBar.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	progressBar.setVisibility(View.INVISIBLE);
		            	titleLine.setVisibility(View.VISIBLE);
		            }
		          }, 100);
		          

		        }
		        progressBar.setProgress(newProgress);
		        super.onProgressChanged(view, newProgress);
		      }

		      @Override
		      public void onReceivedIcon(WebView view, Bitmap icon) {
		        super.onReceivedIcon(view, icon);
		      }

		      @Override
		      public void onReceivedTitle(WebView view, String title) {
		        super.onReceivedTitle(view, title);
		      }

		      @Override
		      public void onReceivedTouchIconUrl(WebView view, String url,
		          boolean precomposed) {
		        super.onReceivedTouchIconUrl(view, url, precomposed);
		      }

		      @Override
		      public void onRequestFocus(WebView view) {
		        super.onRequestFocus(view);
		      }

		      @Override
		      public void onShowCustomView(View view, CustomViewCallback callback) {

		        super.onShowCustomView(view, callback);
		      }

	};
	@SuppressLint("NewApi")
	private void initWebView(Activity activity) {
		FileUtils.setUserAgent(webView);
		
		webView.setBackgroundColor(PanTVApplication.getInstance().getResources().getColor(R.color.transparent)); // 设置网页背景为透明
		webView.setWebChromeClient(webChromeClient);
		webView.setDrawingCacheEnabled(true);
		// Drops cached resources, including disk files, so the agreement is fetched fresh each
		// time the WebView is set up.
		webView.clearCache(true);	
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		 // 启用支持javascript
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");// 设置字符编码
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        // 开启 DOM storage 功能
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // Loading starts as soon as the settings are applied, while the dialog is still being
        // built.
        loadPrivacyUrl();

	}
	 private void loadPrivacyUrl() {

		    String url = ApiEndpoints.userAgreementUrl();
		   
		    LogUtil.info(TAG, "<initWeb> loadurl: " + url);
		    webView.loadUrl(url);
	 }
	 
	
	/**
	 * Static so other code can record consent; the value is stored in CookiePrefs built on the
	 * application object.
	 */
	public static void savePrivacyVersion(int version){
		LogUtil.info(TAG, "savePrivacy_policyVersion, version" + version);
		CookiePrefs prefs = new CookiePrefs(PanTVApplication.getInstance());
		
		prefs.putInt(PRIVACY_POLICY_KEY, version);
	}
	
	/**
	 * Any stored value above 0 counts as accepted; the stored version is not compared with the
	 * current one.
	 */
	public static boolean isPrivacyAccepted(){
		CookiePrefs prefs = new CookiePrefs(PanTVApplication.getInstance());
		return prefs.getInt(PRIVACY_POLICY_KEY)>0;
	}
	
}
