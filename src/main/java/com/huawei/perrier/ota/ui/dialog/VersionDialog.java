/*
 * Offers a new version with a title, tips, and cancel and update buttons whose texts the caller
 * passes in. The constructor stores them and calls show(), so onCreate inflates the layout and
 * bindViews fills the views from those fields. Either button closes the dialog and broadcasts one
 * event: 8198 for the left button and 8199 for the right, each with true.
 */
package com.huawei.perrier.ota.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;

public class VersionDialog extends Dialog implements View.OnClickListener{
    private LinearLayout leftButtonLayout;
    private LinearLayout rightButtonLayout;
    private TextView versionTitle;
    private TextView tipsView;
    private TextView cancelButton;
    private TextView updateButton;
    private String title;
    private String tips;
    private String cancelText;
    private String updateText;
    private boolean flag;

    public VersionDialog(@NonNull Context context, String title, String tips, String cancelText, String updateText, boolean flag) {
        super(context);
        this.title = title;
        this.tips = tips;
        this.cancelText = cancelText;
        this.updateText = updateText;
        this.flag = flag;

        // An outside touch cannot close it. The back key still can, and then this class sends no
        // event.
        setCanceledOnTouchOutside(false);
        show();
    }

    private void bindViews() {
        leftButtonLayout = findViewById(R.id.left_button_layout);
        rightButtonLayout = findViewById(R.id.right_button_layout);
        versionTitle = findViewById(R.id.version_title);
        tipsView = findViewById(R.id.tips);
        cancelButton = findViewById(R.id.cancel);
        updateButton = findViewById(R.id.update);
        versionTitle.setText(title);
        tipsView.setText(tips);
        cancelButton.setText(cancelText);
        updateButton.setText(updateText);
        leftButtonLayout.setOnClickListener(this);
        rightButtonLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Event<Object> event;
        switch (v.getId()) {
            case R.id.left_button_layout:
                dismiss();
                event = new Event<>(8198, true);
                break;
            case R.id.right_button_layout:
                if (isShowing()) {
                    dismiss();
                }
                // The event is sent whether or not the dialog was still showing.
                event = new Event<>(8199, true);
                break;
            default:
                // Clicks from any other view return without sending.
                return;
        }
        // Both cases share this single send point; the switch only chooses the code.
        LocalBroadcastHelper.sendEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_version_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        bindViews();
    }
}
