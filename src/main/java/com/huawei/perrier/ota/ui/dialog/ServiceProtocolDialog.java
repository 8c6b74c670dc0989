/*
 * Presents the service agreement text with two clickable links and records the user's answer. The
 * constructor calls show(); its onCreate sets up the window, binds the buttons and builds the link
 * text. Agreeing stores both the service and the statement agreement in preferences and broadcasts
 * an event. Declining only broadcasts a different event and leaves the dialog open.
 */
package com.huawei.perrier.ota.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.ui.utils.ProtocolLinkSpan;

import java.util.Objects;

public class ServiceProtocolDialog extends Dialog implements View.OnClickListener {
    private TextView textView;
    private LinearLayout leftButtonLayout;
    private LinearLayout rightButtonLayout;
    private TextView cancelButton;
    private TextView updateButton;
    private Context context;
    private boolean agreed = false;

    public ServiceProtocolDialog(Context context) {
        super(context);
        this.context = context;
        setCanceledOnTouchOutside(false);
        show();
    }

    private void bindViews() {
        leftButtonLayout = findViewById(R.id.left_button_layout);
        rightButtonLayout = findViewById(R.id.right_button_layout);
        cancelButton = findViewById(R.id.cancel);
        updateButton = findViewById(R.id.update);
        textView = findViewById(R.id.text);
        leftButtonLayout.setOnClickListener(this);
        rightButtonLayout.setOnClickListener(this);
    }

    /**
     * Builds the text from five pieces in this order: an HTML-formatted lead, the protocol link, a
     * joining string, the statement link and a closing string.
     */
    private void setupProtocolText() {
        String textTip = context.getResources().getString(R.string.service_protocol_tips4);
        String statementTitle = context.getResources().getString(R.string.privacy_statement_title);
        SpannableString protocolText =  new SpannableString(textTip);
        SpannableString statementText =  new SpannableString(statementTitle);
        // Each span covers its whole string and carries its own code, 20480 or 20481, which
        // ProtocolLinkSpan receives along with the context, so the two links are told apart by
        // that code.
        ProtocolLinkSpan protocolSpan = new ProtocolLinkSpan(textTip, this.context, 20480);
        ProtocolLinkSpan statementSpan = new ProtocolLinkSpan(statementTitle, this.context, 20481);
        protocolText.setSpan(protocolSpan, 0, textTip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        statementText.setSpan(statementSpan, 0, statementTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // setText replaces any earlier content, so it must come before the appends. Calling this
        // method twice therefore still yields a single copy of the text.
        textView.setText(Html.fromHtml(context.getResources().getString(R.string.service_protocol_tips2)));
        textView.append(protocolText);
        textView.append(context.getResources().getString(R.string.service_protocol_tips5));
        textView.append(statementText);
        textView.append(context.getResources().getString(R.string.service_protocol_tips7));
        // Without LinkMovementMethod the TextView does not pass taps to the clickable spans. The
        // highlight colour is what a pressed link shows.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(context.getResources().getColor(R.color.press_color));
    }

    @Override
    public void onClick(View v) {
        Event<Object> event;
        switch (v.getId()) {
            case R.id.left_button_layout:
                // Declining leaves the dialog showing and stores nothing; it only sends event
                // 8202.
                event = new Event<>(8202, true);
                break;
            case R.id.right_button_layout:
                dismiss();
                Logger.info("ShowServiceDialog", "post event Agree_Service_Protocol");
                PreferenceUtil.put("SERVICE_AGREE", AppConstants.SERVICE_AGREE_VALUE);
                // Agreeing sets the statement flag to true, the opposite of what StatementDialog
                // stores. Both preference writes are made before the event is sent below.
                PreferenceUtil.put("STATEMENT_AGREE", true);
                event = new Event<>(8201, true);
                break;
            default:
                return;
        }
        LocalBroadcastHelper.sendEvent(event);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("ShowServiceDialog", "oncreate");
        // requestWindowFeature must precede setContentView, because the window throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog undimmed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_service_protocol);
        bindViews();
        setupProtocolText();
        // Only the width changes. The other attributes are read back and written unchanged.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attributes);
    }
}
