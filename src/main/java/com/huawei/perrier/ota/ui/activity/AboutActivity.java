/*
 * Shows the app's About screen: the installed version name, links to the open-source,
 * user-protocol and privacy pages, and a manual update check. onCreate wires every clickable view
 * to the single onClick switch and builds an inline text whose two highlighted phrases open the
 * protocol or privacy page. The update check shares state across onClick, updateListener, checkTimeout
 * and onDestroy: a click disables the button and arms a 15-second timeout, and whichever of
 * listener or timeout fires re-enables it.
 */
package com.huawei.perrier.ota.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.ToastUtils;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.ui.utils.NetworkUtils;
import com.huawei.perrier.ota.ui.utils.UpdateChecker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AboutActivity";
    private LinearLayout linearLayout;
    private TextView title;
    private TextView title_tips;
    private TextView tv_about_and;
    private View updateView;
    /**
     * Set to true only when an update check has been started, so onDestroy calls
     * UpdateChecker.release only if the listener was added.
     */
    private boolean checkversion = false;
    private SpannableStringBuilder ssb;
    private Handler handler = new Handler();
    /**
     * Timeout fallback, posted 15000 ms after an update click: if no result has arrived, it shows
     * the timeout toast and re-enables the update button.
     */
    private Runnable checkTimeout = new Runnable() {
        @Override
        public void run() {
            ToastUtils.showShortNow(R.string.app_check_out_time);
            updateView.setEnabled(true);
        }
    };

    /**
     * Called with the check result. It first cancels the pending timeout so the timeout toast
     * cannot follow a real result, then re-enables the button, and clears the "checking" toast
     * only when result is false.
     */
    UpdateChecker.UpdateListener updateListener = new UpdateChecker.UpdateListener() {
        @Override
        public void onUpdateChecked(boolean result) {
            handler.removeCallbacks(checkTimeout);
            updateView.setEnabled(true);
            if (!result) {
                ToastUtils.cancelToast();
            }
        }
    };

    /**
     * 改变字体颜色并设置点击事件
     *
     * @param text 输入文字
     */
    private CharSequence color(String text, final String[] key) {
        // Rebuilt on every call, so spans never build up across calls. The returned builder is the
        // same object stored in the field.
        ssb = new SpannableStringBuilder(text);
        for (int i = 0; i < key.length; i++) {
            // Each key is compiled as a regular expression, not matched as literal text. Every
            // occurrence of every key gets both spans.
            Pattern pattern = Pattern.compile(key[i]);
            Matcher matcher = pattern.matcher(ssb);
            while (matcher.find()) {
                //拿到匹配项的起始位置
                final int start = matcher.start();
                //拿到匹配项的后一个位置
                final int end = matcher.end();
                // The colour span uses EXCLUSIVE_EXCLUSIVE while the click span below uses
                // EXCLUSIVE_INCLUSIVE. This only matters if text is later inserted at a span's
                // end.
                ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textcolor5)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // The target is chosen by position, not by which key matched. A match at
                        // index 0 opens the user protocol, and a match anywhere else opens the
                        // privacy statement. This works only while the formatted about_and text
                        // begins with the protocol phrase.
                        if (start == 0) {
                            Intent intent = new Intent(AboutActivity.this, UserProtocolActivity.class);
                            startActivity(intent);
                            Logger.log(TAG, "onClick: about_user_protocol");
                        } else {
                            Intent intent = new Intent(AboutActivity.this, PrivacyStatementActivity.class);
                            startActivity(intent);
                            Logger.log(TAG, "onClick: about_privacy_statement");
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);    //去掉下划线
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        return ssb;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearlayout:
                finish();
                break;
            case R.id.about_opensource:
                Intent intent1 = new Intent(this, OpenSourceActivity.class);
                startActivity(intent1);
                Logger.log(TAG, "onClick: about_opensource");
                break;
            case R.id.about_user_protocol:
                Intent intent2 = new Intent(this, UserProtocolActivity.class);
                startActivity(intent2);
                Logger.log(TAG, "onClick: about_user_protocol");
                break;
            case R.id.about_privacy_statement:
                Intent intent3 = new Intent(this, PrivacyStatementActivity.class);
                startActivity(intent3);
                Logger.log(TAG, "onClick: about_privacy_statement");
                break;
            case R.id.app_update:
                // The steps run in order: block further clicks, register the listener before
                // starting the check so the result is not missed, then reset and arm the 15-second
                // timeout.
                checkversion = true;
                updateView.setEnabled(false);
                UpdateChecker.setListener(updateListener);
                UpdateChecker.check(this);
                // Removing before posting keeps at most one timeout pending.
                handler.removeCallbacks(checkTimeout);
                handler.postDelayed(checkTimeout, 15000);
                ToastUtils.showLong(R.string.app_checking_new_version);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        linearLayout = findViewById(R.id.linearlayout);
        title = findViewById(R.id.title_tips);
        title_tips = findViewById(R.id.title_tips1);
        updateView = findViewById(R.id.app_update);
        title.setText(getString(R.string.current_vresion, NetworkUtils.getAppVersionName(this)));
        title_tips.setText(getString(R.string.app_title_tips, 2019));
        linearLayout.setOnClickListener(this);
        updateView.setOnClickListener(this);
        findViewById(R.id.about_opensource).setOnClickListener(this);
        findViewById(R.id.about_user_protocol).setOnClickListener(this);
        findViewById(R.id.about_privacy_statement).setOnClickListener(this);

        tv_about_and = findViewById(R.id.tv_about_and);
        // about_and is formatted with the two link phrases, and the same two strings are passed as
        // keys, so the matches land on exactly the inserted phrases.
        tv_about_and.setText(color(String.format(getResources().getString(R.string.about_and),
                getResources().getString(R.string.about_user_protocol),
                getResources().getString(R.string.about_privacy_statement)),
                new String[]{getResources().getString(R.string.about_user_protocol),
                        getResources().getString(R.string.about_privacy_statement)}));
        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        tv_about_and.setMovementMethod(LinkMovementMethod.getInstance());    //设置事件
        tv_about_and.setHighlightColor(getResources().getColor(android.R.color.transparent)); //设置点击事件背景颜色
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(checkTimeout);
        // Runs only if the update button was pressed at least once during this activity's life.
        if (checkversion) {
            UpdateChecker.release();
        }
    }
}
