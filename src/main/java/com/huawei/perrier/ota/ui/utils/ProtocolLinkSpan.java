/*
 * Clickable text span: a tap opens the user agreement screen for type 20480 or the privacy
 * statement screen for type 20481, and the linked text is drawn in service_color.
 */
package com.huawei.perrier.ota.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.ui.activity.PrivacyStatementActivity;
import com.huawei.perrier.ota.ui.activity.UserProtocolActivity;

public class ProtocolLinkSpan extends ClickableSpan {
    private String text;
    private Context context;
    private int type = -1;

    public ProtocolLinkSpan(String text,Context context,int type) {
        this.text = text;
        this.context = context;
        this.type = type;
    }
    @Override
    public void onClick(View widget) {
        // Any other type makes the click do nothing; isFastDoubleClick drops quick repeat taps, so
        // one tap does not start the activity twice.
        if(type == 20480){
            Logger.debug("ShowClickableSpan", "Service_To_UserProtocol");
            if (NetworkUtils.isFastDoubleClick()) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(context, UserProtocolActivity.class);
            context.startActivity(intent);
        }else if(type == 20481){
            Logger.debug("ShowClickableSpan", "Service_To_Privacy_Statement");
            if (NetworkUtils.isFastDoubleClick()) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(context, PrivacyStatementActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Because super is not called, ClickableSpan's default link colour and underline are not
        // applied; only service_color is set on the paint.
        ds.setColor(context.getResources().getColor(R.color.service_color));
    }
}
