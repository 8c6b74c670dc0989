/*
 * Shows a single-button notice with a message and label passed in by the caller, and dismisses
 * itself when the button is pressed. The constructor stores the texts and the type, then calls
 * show(), so onCreate and bindViews find them already set. What a press does after dismissing
 * depends on the type: one type logs, another broadcasts event 4098, and any other type does
 * nothing more.
 */
package com.huawei.perrier.ota.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;

import java.util.Objects;

public class UpdateDialog extends Dialog implements View.OnClickListener{

    private LinearLayout buttonLayout;
    private TextView buttonView;
    private TextView tipsView;
    private String message;
    private String buttonText;
    private int type;

    public UpdateDialog(Context context, String message, String buttonText, int type) {
        super(context);
        this.message = message;
        this.buttonText = buttonText;
        this.type = type;
        setCanceledOnTouchOutside(false);
        show();
    }

    private void bindViews() {
        buttonLayout = findViewById(R.id.button_layout);
        tipsView = findViewById(R.id.tips);
        buttonView = findViewById(R.id.button);
        tipsView.setText(message);
        buttonView.setText(buttonText);
        buttonLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_layout) {
            dismiss();

            if (type == AppConstants.TYPE_UPDATE_BUTTON_ENABLE) {
                Logger.debug("ShowUpdateDialog", "UpdataButtonEnable");
            } else if (type == AppConstants.TYPE_UPDATE_RETRY) {
                // Sends the same code, 4098 with true, that UpdateFailedDialog and the force-open
                // path of BluetoothTipDialog send.
                LocalBroadcastHelper.sendEvent(new Event<>(4098, true));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        // Throws NullPointerException here if the dialog has no window, rather than failing later.
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        bindViews();
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }
}
