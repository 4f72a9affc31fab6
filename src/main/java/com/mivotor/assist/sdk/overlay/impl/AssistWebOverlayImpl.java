/*
 * A draggable overlay that shows a WebView. getContentView inflates the content on first call,
 * then configures the WebView, wires the close button and loads the initial url. displayError,
 * setOnViewChangedListener and getStaticImage all go through getContentView, so whichever runs
 * first builds the content. getWebView does not build it, so displayData needs the content built
 * beforehand. Changes are reported by calling update() on the root view cast to
 * AssistDrawCallbackView, both when a page finishes loading and when the error is shown.
 * Subclasses can change the layout name, the error text and the WebViewClient.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay;
import com.mivotor.assist.sdk.overlay.view.AssistDrawCallbackView;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * Shows a web page in a closeable overlay that the user can drag. The content is a layout, looked
 * up by name, whose root is an AssistRelativeLayout holding a WebView, a close button and a text
 * for errors. It is built on first use, even before init().
 */
public class AssistWebOverlayImpl extends AssistDraggableOverlay implements AssistInteractiveOverlay {

    private Context context;
    private String url;
    /**
     * True for the SDK's own viewer pages, false for pages from the web.
     */
    private boolean localContent;

    private View contentView;
    private WebView webView;

    /**
     * A null url loads nothing until displayData is called.
     */
    public AssistWebOverlayImpl(Context context, AssistSharedDocumentViewConstraints constraints, View parentView, String url) {
        // The public constructor always treats the url as a web page, so the wide-viewport
        // settings apply.
        this(context, constraints, parentView, url, false);
    }

    /**
     * localContent is fixed here and is read only when the content is built.
     */
    protected AssistWebOverlayImpl(Context context, AssistSharedDocumentViewConstraints constraints, View parentView, String url, boolean localContent) {
        super(context, constraints, parentView, null);
        this.context = context;
        this.url = url;
        this.localContent = localContent;
    }

    /**
     * The client given to the WebView. By default it reports the loaded page as a change.
     */
    protected WebViewClient getWebviewClient() {
        // The update fires after every finished page load, including loads started later through
        // displayData.
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                getDrawCallbackView().update();
            }
        };
    }

    /**
     * The name of the layout resource.
     */
    protected String getLayoutName() {
        return "assist_closeable_web";
    }

    protected String getErrorMessage() {
        return "There was an error when loading the shared web page";
    }

    @Override
    public View getContentView() {
        if (contentView == null) {
            // The layout is inflated with a null parent, so inflate does not apply the root's
            // layout params from XML.
            contentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, getLayoutName()), null);
            // The layout must contain this id. Otherwise webView stays null and the settings call
            // below fails.
            webView = contentView.findViewById(ResourceHelper.getId(context, "assist_overlay_web_view"));

            WebSettings settings = webView.getSettings();
            // The viewer pages and the pages' input tracking run JavaScript.
            settings.setJavaScriptEnabled(true);
            if (!localContent) {
                // A page from the web is laid out at its full width and shown zoomed out to fit.
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }
            // The client is installed before loadUrl, so the finish of the first page is reported
            // too.
            webView.setWebViewClient(getWebviewClient());

            setButtonCloseListener(contentView.findViewById(ResourceHelper.getId(context, "assist_overlay_close_button")));

            if (url != null) {
                webView.loadUrl(url);
            }
        }
        return contentView;
    }

    @Override
    public View getOverlayContent() {
        return getContentView();
    }

    /**
     * Loads the data as a URL. Call on the main thread.
     */
    @Override
    public void displayData(String data) {
        // The data goes to loadUrl, so it must be a URL; a data: URI also qualifies.
        getWebView().loadUrl(data);
    }

    /**
     * Shows the error message in place of the page. Call on the main thread.
     */
    public void displayError() {
        // The error text comes from the same layout. Setting the WebView to GONE removes it from
        // layout, and update() then lets the listener take a new picture.
        TextView errorMessage = getContentView().findViewById(ResourceHelper.getId(context, "assist_overlay_error_message"));
        errorMessage.setText(getErrorMessage());
        errorMessage.setVisibility(View.VISIBLE);
        getWebView().setVisibility(View.GONE);
        getDrawCallbackView().update();
    }

    /**
     * Null until the content has been built.
     */
    protected WebView getWebView() {
        return webView;
    }

    protected AssistDrawCallbackView getDrawCallbackView() {
        // The cast holds only while the layout root implements AssistDrawCallbackView; any other
        // root throws ClassCastException.
        return (AssistDrawCallbackView) getContentView();
    }

    @Override
    public void setOnViewChangedListener(AssistOnViewChangedListener listener) {
        getDrawCallbackView().setOnViewChangedListener(listener);
    }

    @Override
    public Bitmap getStaticImage() {
        // The picture is drawn from the view as it is now, and is null while the view has no size.
        return AssistOverlayTools.getViewImage(getContentView());
    }
}
