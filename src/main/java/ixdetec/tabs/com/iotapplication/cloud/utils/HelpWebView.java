package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the kiosk and help pages, declared in layouts by its full class name.
 */
public class HelpWebView extends WebView {

    public HelpWebView(Context context) {
        super(context);
    }

    public HelpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelpWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
