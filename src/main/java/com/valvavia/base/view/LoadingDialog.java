/*
 * Builds a dialog that shows the dialog_loading layout with an optional tip text. Settings are
 * collected on LoadingDialogBuilder through chained setters and are read only when create() runs,
 * so setters called afterwards do not change a dialog already created. Each create() call inflates
 * a fresh layout and returns a new dialog themed with myDialogStyle, which the caller still has to
 * show.
 */
package com.valvavia.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valvavia.base.R;

public class LoadingDialog extends Dialog{
    public LoadingDialog(Context context) {
        super(context);
    }
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }
    /**
     * Unless changed, the tip is shown, its text is null, and the dialog can be cancelled neither
     * with the back key nor by touching outside it.
     */
    public static class LoadingDialogBuilder {
        private Context context;
        private boolean showMessage = true;
        private String message;
        private boolean cancelable = false;
        private boolean canceledOnTouchOutside = false;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialog create() {
            LayoutInflater inflater = LayoutInflater.from(context);
            // instantiate the dialog with the custom Theme
            final LoadingDialog dialog = new LoadingDialog(context, R.style.myDialogStyle);
            View layout = inflater.inflate(R.layout.dialog_loading, null);
            TextView tipView = layout.findViewById(R.id.tipTextView);
            // When showMessage is true the message is passed on as it stands, so it stays null
            // unless setMessage was called; when false the tip view is set to GONE, so it takes no
            // space in the layout instead of being left blank.
            if(showMessage){
                tipView.setText(message);
            }else{
                tipView.setVisibility(View.GONE);
            }
            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }
        public LoadingDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }
        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }
        public LoadingDialogBuilder setShowMessage(boolean showMessage) {
            this.showMessage = showMessage;
            return this;
        }
    }
}
