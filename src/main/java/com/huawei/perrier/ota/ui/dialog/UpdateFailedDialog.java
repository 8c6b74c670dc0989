/*
 * Reports a failed update with a title, a tip and a single button, all with texts passed in by the
 * caller. The constructor stores them and calls show(), which runs onCreate and bindViews with the
 * fields already assigned. Pressing the button dismisses the dialog and broadcasts event 4098 with
 * true.
 */
package com.huawei.perrier.ota.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;

import java.util.Objects;

public class UpdateFailedDialog extends Dialog implements View.OnClickListener{

    private boolean flag;
    private String versionText;
    private String tips;
    private String updateText;
    private LinearLayout buttonLayout;
    private TextView versionTitle;
    private TextView tipsView;
    private TextView updateButton;

    public UpdateFailedDialog(Context context, String versionText, String tips, String updateText, boolean flag) {
        super(context);
        this.versionText = versionText;
        this.tips = tips;
        this.updateText = updateText;
        this.flag =flag;
        // Touches outside do not close it, so apart from the back key the button is the only way
        // out.
        setCanceledOnTouchOutside(false);
        show();
    }


    private void bindViews() {
        buttonLayout = findViewById(R.id.button_layout);
        versionTitle = findViewById(R.id.version_title);
        tipsView = findViewById(R.id.tips);
        updateButton = findViewById(R.id.update);
        versionTitle.setText(versionText);
        tipsView.setText(tips);
        updateButton.setText(updateText);
        buttonLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_layout:
                dismiss();
                // Sent after dismiss, with the same code that UpdateDialog's retry type uses.
                LocalBroadcastHelper.sendEvent(new Event<>(4098, true));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before bindViews, whose findViewById calls would otherwise
        // find nothing.
        setContentView(R.layout.show_update_failed_dialog);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        bindViews();
    }
}
