/*
 * Creates a dialog that displays the dialog_oper_status layout and, optionally, a tip line.
 * OperStatusDialogBuilder stores the message, whether it is shown, and the two cancel flags.
 * create() reads these once to inflate a new layout, fill or hide the tip text view and apply the
 * flags to a dialog themed with myDialogStyle. The dialog is returned without being shown.
 */
package com.valvavia.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valvavia.base.R;

public class OperStatusDialog extends Dialog{
    public OperStatusDialog(Context context) {
        super(context);
    }
    public OperStatusDialog(Context context, int theme) {
        super(context, theme);
    }
    /**
     * Every setter returns the builder so calls can be chained. Unless changed, the tip is shown,
     * its text is null, and both back-key and outside-touch cancelling are off.
     */
    public static class OperStatusDialogBuilder {
        private Context context;
        private boolean showMessage = true;
        private String message;
        private boolean cancelable = false;
        private boolean canceledOnTouchOutside = false;

        public OperStatusDialogBuilder(Context context) {
            this.context = context;
        }

        public OperStatusDialog create() {
            LayoutInflater inflater = LayoutInflater.from(context);
            // instantiate the dialog with the custom Theme
            final OperStatusDialog dialog = new OperStatusDialog(context, R.style.myDialogStyle);
            View layout = inflater.inflate(R.layout.dialog_oper_status, null);
            TextView tipView = layout.findViewById(R.id.tipTextView);
            // Example: setShowMessage(false).setMessage("x") still hides the tip, because the
            // message is ignored whenever showMessage is false.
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
        public OperStatusDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }
        public OperStatusDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
        public OperStatusDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }
        public OperStatusDialogBuilder setShowMessage(boolean showMessage) {
            this.showMessage = showMessage;
            return this;
        }
    }
}
