/*
 * Shows a small focusable popup whose privacy-statement entry forwards its click to the listener
 * given by the caller and then closes the popup. The entry's label is chosen once, at
 * construction, from the stored statement agreement.
 */
package com.huawei.perrier.ota.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.PreferenceUtil;

public class MoreInfoPopup extends PopupWindow {

    private View.OnClickListener clickListener;

    public MoreInfoPopup(Activity activity, View.OnClickListener listener) {
        super(activity);
        clickListener = listener;
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being outside-touchable and focusable lets a tap outside close the popup and lets it
        // take key events while open.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View view = LayoutInflater.from(activity).inflate(R.layout.more_info, null, false);
        setContentView(view);
        view.findViewById(R.id.privacy_statement_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before dismiss and receives the clicked entry view.
                clickListener.onClick(v);
                dismiss();
            }
        });
        // The entry offers to turn the statement off while it is agreed, and on otherwise.
        TextView stateTitle = view.findViewById(R.id.statement_state_title);
        stateTitle.setText(PreferenceUtil.isStatementAgreed() ? R.string.privacy_statement_off : R.string.privacy_statement_on);
    }
}
