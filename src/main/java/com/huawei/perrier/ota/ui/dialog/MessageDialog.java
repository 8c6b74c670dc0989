/*
 * Builds a reusable two-button dialog on the failed_dialog layout and wires its views in the
 * constructor, so callers can set texts and click listeners before or after showing it. Unlike the
 * other Dialog subclasses here, it does not show itself, and the back key or an outside touch can
 * cancel it.
 */
package com.huawei.perrier.ota.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.perrier.R;

import java.util.Objects;

public class MessageDialog extends Dialog {
    public final TextView tipsView;
    public final TextView leftButton;
    public final TextView rightButton;
    private LinearLayout rightButtonLayout;
    private LinearLayout leftButtonLayout;

    public MessageDialog(@NonNull Context context) {
        this(context,null);
    }

    public MessageDialog(@NonNull Context context, @Nullable CharSequence message) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.failed_dialog, null);
        setCancelable(true);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        leftButtonLayout = findViewById(R.id.left_button_layout);
        rightButtonLayout = findViewById(R.id.right_button_layout);
        tipsView = findViewById(R.id.tips);
        leftButton = findViewById(R.id.left_button);
        rightButton = findViewById(R.id.right_button);

        // A null or empty message is skipped, which leaves the tips text that the layout defines.
        if (!TextUtils.isEmpty(message)) {
            tipsView.setText(message);
        }
    }

    public void setTips(int id) {
        tipsView.setText(id);
    }



    /**
     * Sets the label from a string resource unconditionally. A null listener keeps any listener
     * attached earlier rather than clearing it.
     */
    public void setRightButton(int id, @Nullable View.OnClickListener listener) {
        rightButton.setText(id);
        if (listener != null) {
            rightButtonLayout.setOnClickListener(listener);
        }
    }

    /**
     * Text and listener are applied independently, so either may be null to change only the other.
     */
    public void setRightButton(@Nullable CharSequence message, @Nullable View.OnClickListener listener) {
        if (!TextUtils.isEmpty(message)) {
            rightButton.setText(message);
        }
        if (listener != null) {
            rightButtonLayout.setOnClickListener(listener);
        }
    }

    /**
     * Follows the same null and empty handling as the CharSequence right-button setter.
     */
    public void setLeftButton(@Nullable CharSequence message, @Nullable View.OnClickListener listener) {
        if (!TextUtils.isEmpty(message)) {
            leftButton.setText(message);
        }
        if (listener != null) {
            leftButton.setOnClickListener(listener);
        }
    }


}
