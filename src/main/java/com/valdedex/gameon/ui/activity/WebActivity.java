/*
 * Shows one web page inside the app in a WebView, under a header that has close, share and, when a
 * huddle is present, post-to-huddle buttons. onCreate reads the article, huddle, title and URL
 * from the intent on first launch, or from the saved bundle after recreation. It then configures
 * the WebView and header and starts loading. The WebViewClient callbacks drive the UI: a finished
 * page sets the header title and domain, and a main-frame failure swaps the WebView for a reload
 * button that calls loadUrl again. The back button steps through WebView history before it leaves
 * the activity.
 */
package com.valdedex.gameon.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.fragment.ShareLatestFragment;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.util.Justify;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;

import java.net.URISyntaxException;

public class WebActivity extends ModelActivity {
    static final String TAG = WebActivity.class.getSimpleName();

    GameOnHeader mHeader;
    String mTitle;
    private ShareLatestFragment mShareLatestFragment;
    private WebView mWebView;
    private Huddle mHuddle;
    private Button mReloadButton;
    private String mURL;
    private Article mArticle;

    /**
     * R2 shares mURL, which is the URL the activity was opened with, not whatever page the user
     * has since navigated to. R3 is only shown when mHuddle is set, and it also needs mArticle
     * before it opens the share overlay.
     */
    private final GameOnHeader.Listener mHeaderListener = (header, position) -> {
        switch (position) {
            case R1:
                finish();
                break;

            case R2:
                Launch.shareUrl(this, mTitle, mURL, R.string.share_how_share_article);
                break;

            case R3:
                if (mArticle != null) {
                    openShareLatestFragment(mArticle);
                }
                break;

            case BACK:
                // Goes through onBackPressed, so the header arrow and the system back key behave
                // the same and step back through page history first.
                onBackPressed();
                break;
        }
    };

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        if (savedInstanceState == null) {
            mArticle = getIntent().getParcelableExtra("article");
            mHuddle = getIntent().getParcelableExtra("huddle");
            mTitle = getIntent().getStringExtra("title");

            if (getIntent().getDataString() != null) {
                final String link = getIntent().getDataString();
                final String url = link.replace("gameons://", "https://").replace("gameon://", "http://");
                mURL = url;
            } else {
                mURL = getIntent().getStringExtra("url");
            }
        } else {
            // The WebView's own history is not restored here, so after recreation the page is
            // reloaded from mURL.
            mArticle = savedInstanceState.getParcelable("article");
            mHuddle = savedInstanceState.getParcelable("huddle");
            mTitle = savedInstanceState.getString("title");
            mURL = savedInstanceState.getString("url");
        }

        mWebView = (WebView) findViewById(R.id.webview);
        mHeader = (GameOnHeader) findViewById(R.id.header);
        mReloadButton = (Button) findViewById(R.id.reload_button);

        mWebView.getSettings().setJavaScriptEnabled(true);
        final WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        mHeader.showBackButton().setTitle(R.string.webview_loading).setTitleSize(18).setTextColor(R.color.white).setSubtitleSize(12).setTextJustification(Justify.LEFT).setClearBackground().showRightDivider()
                .showButton(GameOnHeader.Position.BACK, GameOnHeader.Type.ARROW_BACK_WHITE)
                .showButton(GameOnHeader.Position.R1, GameOnHeader.Type.CLOSE_WHITE)
                .showButton(GameOnHeader.Position.R2, GameOnHeader.Type.SHARE_WHITE)
                .setDividerColor(R.color.white)
                .setListener(mHeaderListener);

        if (mHuddle != null) {
            mHeader.showButton(GameOnHeader.Position.R3, GameOnHeader.Type.POST_HUDDLE_WHITE);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The header title is taken from the page only while mTitle is still null, so the
                // first loaded page's title sticks for later navigations and is saved with the
                // state.
                hideSpinner();

                if (mTitle == null) {
                    mTitle = view.getTitle();
                }

                mHeader.setTitle(mTitle);

                // Shows the lowercased authority as the subtitle, so "Sub.Host:8080" shows as
                // "sub.host:8080"; a URL without an authority leaves the previous subtitle in
                // place.
                final Uri uri = Uri.parse(url);
                final String authority = uri.getAuthority();
                if (authority != null) {
                    String domain = authority.toLowerCase();
                    mHeader.setSubtitle(domain);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older callback reports only main-page load failures, so every call switches
                // to the reload view.
                super.onReceivedError(view, errorCode, description, failingUrl);
                onError();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of images, scripts and other subresources are ignored here, so a single
                // broken asset does not hide an otherwise loaded page.
                if (request.isForMainFrame()) {
                    onError();
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                Log.d(TAG, "isDestroyed: " + isDestroyed() + ", isFinishing: " + isFinishing());

                // No dialog is built once the activity is going away, because showing one on a
                // finishing window would fail.
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                // Let the user decide whether to continue despite the certificate error
                AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
                builder.setMessage(R.string.ssl_error_notification);
                // The handler gets exactly one answer from whichever button is pressed. Disabling
                // cancel ensures the dialog can't be dismissed without a choice.
                builder.setPositiveButton(R.string.continue_button, (di, which) -> handler.proceed());
                builder.setNegativeButton(R.string.cancel, (di, which) -> handler.cancel());
                builder.setCancelable(false);

                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL was handled elsewhere; returning false,
                // including after a caught exception, lets the WebView try to load it itself.
                if (MailTo.isMailTo(url)) {
                    try {
                        // parseUri() handles the mailto: scheme etc (even if browser can't handle it)
                        final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        restrictToBrowsable(intent);
                        view.getContext().startActivity(intent);
                        return true;

                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                } else if (!url.startsWith("http")) {
                    try {
                        final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        restrictToBrowsable(intent);
                        // With request code -1 no result is expected. A false return means this
                        // activity is itself the best match, so the WebView loads the URL instead.
                        if (startActivityIfNeeded(intent, -1)) {
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return false;
            }
        });

        RXUtil.onClick(mReloadButton, view -> loadUrl());

        loadUrl();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("article", mArticle);
        outState.putParcelable("huddle", mHuddle);
        outState.putString("title", mTitle);
        outState.putString("url", mURL);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Adding CATEGORY_BROWSABLE and clearing the component and selector means the parsed intent
     * resolves only to activities that accept browsable links, rather than to a target named
     * inside the URL.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    /**
     * Reverses onError's view swap and always reloads the starting mURL, so the reload button
     * restarts from the first page rather than the one that failed.
     */
    private void loadUrl() {
        showSpinner();

        mWebView.setVisibility(View.VISIBLE);
        mReloadButton.setVisibility(View.GONE);

        mWebView.loadUrl(mURL);
    }

    /**
     * The spinner is hidden here as well as in onPageFinished, so it does not stay up when a load
     * fails.
     */
    final void onError() {
        hideSpinner();

        mWebView.setVisibility(View.GONE);
        mReloadButton.setVisibility(View.VISIBLE);
    }

    private void openShareLatestFragment(Article article) {
        if (mHuddle != null) {
            mShareLatestFragment = ShareLatestFragment.newInstance(mHuddle, article);

            // The fragment is placed over the page in the overlay container and pushed on the back
            // stack, so a back press removes it. commitAllowingStateLoss lets the commit go
            // through even after state has been saved.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.overlay_fragments, mShareLatestFragment)
                    .addToBackStack(ShareLatestFragment.class.getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .commitAllowingStateLoss();

            // Runs the transaction at once instead of waiting for the next main-loop pass, so the
            // overlay exists as soon as this method returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
