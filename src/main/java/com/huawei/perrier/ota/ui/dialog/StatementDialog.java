/*
 * Asks for confirmation and, if the right-hand button is pressed, records the service agreement
 * with the statement agreement turned off, then broadcasts event 8208. The left-hand button only
 * closes the dialog. The dialog shows itself from the constructor, and that call drives onCreate
 * and the view binding.
 */
package com.huawei.perrier.ota.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.PreferenceUtil;

public class StatementDialog extends Dialog implements View.OnClickListener {

    private LinearLayout leftButtonLayout;
    private LinearLayout rightButtonLayout;

    public StatementDialog(@NonNull Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        show();
    }

    private void bindViews() {
        leftButtonLayout = findViewById(R.id.left_button_layout);
        rightButtonLayout = findViewById(R.id.right_button_layout);
        leftButtonLayout.setOnClickListener(this);
        rightButtonLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both branches dismiss before any other work. The default case covers clicks from views
        // other than the two layouts, which are ignored.
        switch (view.getId()) {
            case R.id.left_button_layout:
                dismiss();
                break;
            case R.id.right_button_layout:
                dismiss();
                PreferenceUtil.put("SERVICE_AGREE", AppConstants.SERVICE_AGREE_VALUE);
                PreferenceUtil.put("STATEMENT_AGREE", false);
                // This event carries only a code, with no boolean payload.
                LocalBroadcastHelper.sendEvent(new Event(8208));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_statement_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        bindViews();
    }
}
