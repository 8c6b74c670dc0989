/*
 * Shows a two-button prompt that outside touches cannot close, with the message and button labels
 * passed in by the caller, and turns each button press into an event broadcast through
 * LocalBroadcastHelper. The constructor stores the texts and the type, then calls show(). On first
 * show the platform runs onCreate, which inflates the layout and has bindViews copy the stored
 * texts into the views. onClick dismisses the dialog and picks the event code from the pressed
 * side and the type, so one layout serves several prompts.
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

public class   BluetoothTipDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String message;
    private String leftText;
    private String rightText;
    private LinearLayout leftButtonLayout;
    private LinearLayout rightButtonLayout;
    private TextView tipsView;
    private TextView leftButtonText;
    private TextView rightButtonText;
    /**
     * Selects which event onClick sends by comparison with the AppConstants TYPE_ values. A value
     * that matches none of a side's branches makes that side only dismiss.
     */
    private int type;


    public BluetoothTipDialog(Context context, String message, String leftText, String rightText, int type) {
        super(context);
        this.context = context;
        this.message = message;
        this.leftText = leftText;
        this.rightText = rightText;
        this.type = type;
        setCanceledOnTouchOutside(false);
        // show() runs onCreate and therefore bindViews, so every field bindViews reads must be
        // assigned above this call.
        show();
    }

    private void bindViews() {
        leftButtonLayout = findViewById(R.id.left_button_layout);
        rightButtonLayout = findViewById(R.id.right_button_layout);
        tipsView = findViewById(R.id.tips);
        leftButtonText = findViewById(R.id.left_button);
        rightButtonText = findViewById(R.id.right_button);
        tipsView.setText(message);
        leftButtonText.setText(leftText);
        rightButtonText.setText(rightText);
        leftButtonLayout.setOnClickListener(this);
        rightButtonLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Event<Object> event;
        String info;

        // Both sides dismiss first and then send. Branches that return skip the trailing debug
        // log, so only the branches that set info reach it.
        switch (v.getId()) {
            case R.id.left_button_layout:
                dismiss();
                if (type == AppConstants.TYPE_OPEN_BLUETOOTH) {
                    event = new Event<>(6, true);
                    LocalBroadcastHelper.sendEvent(event);
                    return;
                } else if (type == AppConstants.TYPE_FORCE_OPEN_BLUETOOTH) {
                    event = new Event<>(4098, true);
                    LocalBroadcastHelper.sendEvent(event);
                    return;
                } else if (type == AppConstants.TYPE_BLUETOOTH_SWITCH) {
                    event = new Event<>(16386, true);
                    LocalBroadcastHelper.sendEvent(event);
                    info = "OPen_System_BlueTooth";
                } else if (type == AppConstants.TYPE_CONSISTENCY_CHECK) {
                    event = new Event<>(8204, true);
                    LocalBroadcastHelper.sendEvent(event);
                    return;
                } else {
                    if (type != AppConstants.TYPE_DOWNLOAD) {
                        return;
                    }
                    // For TYPE_DOWNLOAD the left side sends code 9 with false and the right side
                    // sends 9 with true, so receivers tell the two answers apart by the flag.
                    event = new Event<>(9, false);
                    LocalBroadcastHelper.sendEvent(event);
                    info = "TryToDownLoad false";
                }
                break;
            case R.id.right_button_layout:
                Logger.debug("ShowBluetoothDialog", "onClick: ");
                dismiss();
                if (type == AppConstants.TYPE_OPEN_BLUETOOTH) {
                    event = new Event<>(5, true);
                    LocalBroadcastHelper.sendEvent(event);
                    return;
                } else if (type == AppConstants.TYPE_FORCE_OPEN_BLUETOOTH) {
                    event = new Event<>(8, true);
                    LocalBroadcastHelper.sendEvent(event);
                    return;
                } else if (type == AppConstants.TYPE_DOWNLOAD) {
                    event = new Event<>(9, true);
                    LocalBroadcastHelper.sendEvent(event);
                    info = "TryToDownLoad";
                } else if (type == AppConstants.TYPE_SYSTEM_BLUETOOTH) {
                    event = new Event<>(4099, true);
                    LocalBroadcastHelper.sendEvent(event);
                    info = "OPen_System_BlueTooth";
                } else {
                    // A type matched by no branch on this side returns after the dismiss without
                    // sending anything.
                    if (type != AppConstants.TYPE_BLUETOOTH_SWITCH) {
                        return;
                    }
                    event = new Event<>(16384, true);
                    LocalBroadcastHelper.sendEvent(event);
                    info = "OPen_System_BlueTooth";
                }
                break;
            default:
                return;
        }
        Logger.debug("ShowBluetoothDialog", info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.failed_dialog);
        // Replaces the default dialog window background with a transparent one, so only the
        // inflated layout is drawn. requireNonNull throws at once if the dialog has no window.
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        bindViews();
    }
}
