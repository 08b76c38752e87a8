/*
 * PagerAdapter that renders each HTML string as one page in a WebView, reusing a pool of at most
 * five inflated views. loadPages stores the contents, builds the shared head markup and sets up
 * each pooled WebView with a progress bar, link interception and a long-press consumer.
 * instantiateItem then picks a pooled view by position modulo the pool size and loads the head
 * plus that position's body into it. getCount reports zero until loadPages sets contents, so the
 * pager asks for no pages before then.
 */
package com.talnetor.examinationtreasure.view.simulation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.view.invitation.LoadViewWithWeb;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;
import com.talnetor.examinationtreasure.wangluo.R;

public class HtmlDetailAdapter extends PagerAdapter {

    /**
     * Pool size, equal to min(contents.length, 5), and also the modulus that maps pager positions
     * to pooled views.
     */
    private int pageCount;
    private String[] contents;
    /**
     * Shared head and CSS put in front of every page; the .line rules style the separator that
     * AnalysisContentLoader inserts.
     */
    private String headHtml;
    private View[] pageViews;


    /** 消费长按 */
    private static boolean consumeLongClick(View view) {
        return true;
    }

    /** 生成最多5页view */
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void loadPages(Activity context, String[] contents) {
        this.contents = contents;
        headHtml = "<head>"
                + "<meta charset=\"utf-8\" name=\"viewport\" content=\"width=width-device, initial-scale=1.0, user-scalable=no\">"
                + "<style>img { max-width:100% !important; }</style>"
                + "<style>p { text-align:justify; word-wrap:break-word; }</style>"
                + "<style type=\"text/css\">"
                + "*{margin:5;padding:0} html,"
                + "body{ font: 18px Verdana, Geneva, Arial, Helvetica, sans-serif; background:#FFF; }"
                + "</style>"
                + "<style>.line { height:1px; border-top:1px solid #DDD; text-align:center; }"
                + " .line span { position:relative; top:-12px; background:#FFF; padding:15px; }"
                + "</style></head>";
        // Example: 12 contents give 5 pooled views, and 3 contents give 3.
        pageCount = contents.length <= 5? contents.length : 5;
        pageViews = new View[pageCount];
        for (int i = 0; i < pageCount; i++) {
            //通常为0-4 5个
            final ViewGroup viewGroup = context.getWindow().findViewById(android.R.id.content);
            // Passing the content view as parent with attachToRoot false gives the layout its
            // params without attaching it; instantiateItem attaches it later.
            View pageView = context.getLayoutInflater().inflate(R.layout.layout_contain_top_progress_webview, viewGroup, false);
            //要绑定上ProgressBar
            final ProgressBar progressBar = pageView.findViewById(R.id.web_progress);
            final WebView webView = pageView.findViewById(R.id._web);
            final WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true); // 支持Javascript
            //去掉滚动条
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            //开启硬件加速
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView webView, String url) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                    super.onPageStarted(webView, url, bitmap);
                    progressBar.setVisibility(View.VISIBLE);
                }


                @Nullable
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                    return super.shouldInterceptRequest(webView, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    final String vipPageUrl = context.getResources().getString(R.string.vipPageOfPayment);
                    if(url.equals("http://user.login.go/"))
                        LoginViewImpl.startFromMainScreen(context, null, true);
                    else if (url.equals(vipPageUrl))
                        LoadViewWithWeb.start(context, "开通VIP会员",vipPageUrl);
                    return true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                }
            });
            webView.setOnLongClickListener(HtmlDetailAdapter::consumeLongClick);//消费在webView上的长按事件
            pageViews[i] = pageView;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Uses the same modulo as instantiateItem, so the view removed is the pool slot that
        // position was given.
        container.removeView(pageViews[position % pageCount]);
    }

    @Override
    public int getCount() {
        // Counts all contents, not only pooled views; positions of five and above share views
        // through the modulo.
        return contents == null ? 0 : contents.length;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and instantiate every page again,
        // reloading its HTML.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final View pageView = pageViews[position % pageCount];
        final WebView webView = pageView.findViewById(R.id._web);
        final String content = contents[position];
        // The page is the shared head followed by this row's HTML inside a body tag, loaded with
        // empty base and history URLs.
        webView.loadDataWithBaseURL("", String.format("%s<body>%s</body>", headHtml, content), "text/html","utf-8","");
        // Positions that share a slot share one view: with five views, positions 2 and 7 both use
        // view 2, so it may still be attached from the other position.
        container.removeView(pageView); // 防止重复添加时崩溃
        container.addView(pageView);
        return pageView;
    }
}
