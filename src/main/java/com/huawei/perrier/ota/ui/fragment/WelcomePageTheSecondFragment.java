/*
 * Guide page that shows the same formatted tips text as the first page, plus a connect button that
 * opens the system Bluetooth settings screen. The fragment is its own click listener and attaches
 * itself to the button while creating its view.
 */
package com.huawei.perrier.ota.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseFragment;

public class WelcomePageTheSecondFragment extends BaseFragment implements View.OnClickListener {
    private TextView tipsView;
    private TextView connectButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_the_second_fragment, null);
        connectButton = view.findViewById(R.id.btn_connect);
        // The listener must be set here, because the button only exists after inflation.
        connectButton.setOnClickListener(this);
        tipsView = view.findViewById(R.id.tv_guide_tips);
        tipsView.setText(getString(R.string.guide_tips, 1, 2, 3));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Only the connect button's id is handled. Clicks from any other view fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.btn_connect: {
                // Request code 1 is supplied, but this class does not override onActivityResult.
                // The hosting activity re-checks devices in its own onResume instead.
                startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 1);
                break;
            }
        }
    }
}
