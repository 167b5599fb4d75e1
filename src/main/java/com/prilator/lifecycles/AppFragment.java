/*
 * Shows one page of bundled HTML inside the pager. The position passed in the "page" argument and
 * the activity's current cycle together select an asset file. That file is loaded into a WebView
 * with JavaScript off, and links go to the activity's web client.
 */
package com.prilator.lifecycles;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AppFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int c = getArguments().getInt("page");
        String page = getPage(FullscreenActivity.vCycle, c);

        FrameLayout fl = (FrameLayout)inflater.inflate(R.layout.webpage, container, false);

        WebView wb = (WebView)fl.findViewById(R.id.webView);
        wb.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden on API levels that
        // support hiding them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {wb.getSettings().setDisplayZoomControls(false); }
        wb.getSettings().setJavaScriptEnabled(false);
        wb.loadUrl(page);
        wb.setWebViewClient(FullscreenActivity.context.aboutWebClient);

        return fl;
    }

    /**
     * Cycle 0 maps the position to a period name through numberToPeriod, cycle 99 is the help
     * section, and other cycles use the position itself. For example, cycle 2 at position 3 gives
     * .../cycle_2/3/full_source.html.
     */
    private String getPage(int cycle, int c){
        String assetsRoot = getResources().getString(R.string.assets_root);
        String page;
        if (cycle == 0){
            page = "file:///android_asset/"+ assetsRoot+"/cycle_" + cycle + "/" + FullscreenActivity.numberToPeriod[c] + "/full_source.html";
        } else if (cycle == 99){
            page = "file:///android_asset/"+ assetsRoot+"/help/" + c + ".html";
        } else {
            page = "file:///android_asset/"+ assetsRoot+"/cycle_" + cycle + "/" + c + "/full_source.html";
        }

        return page;
    }
}
