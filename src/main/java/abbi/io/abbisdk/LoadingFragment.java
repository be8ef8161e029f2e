package abbi.io.abbisdk;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading overlay that BaseSdkView adds over the activity content while a request runs. It covers
 * the screen and takes its touches until it is removed.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        // Fills the parent so the overlay, and its blocking of touches, cover the whole content
        // area.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(ThemeConfig.translucentBlack);
        // Clickable so touches stop here and do not reach the views underneath while the request
        // runs.
        layout.setClickable(true);

        ProgressBar spinner = new ProgressBar(inflater.getContext());
        spinner.setIndeterminate(true);
        spinner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        layout.addView(spinner);

        return layout;
    }
}
