/*
 * Fragment page that inflates the first guide layout and fills its tips text from the guide_tips
 * format string, using the arguments 1, 2 and 3.
 */
package com.huawei.perrier.ota.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseFragment;

public class WelcomePageTheFirstFragment extends BaseFragment {
    private TextView tipsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout_* attributes on the layout's root are not
        // resolved against the container. The fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_the_first_fragment, null);
        tipsView = view.findViewById(R.id.tv_guide_tips);
        tipsView.setText(getString(R.string.guide_tips, 1, 2, 3));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
