/*
 * Shows the terms of service fetched from the API in a WebView, wrapping the returned HTML
 * fragment in a full page with a viewport tag and a stylesheet. When the page finishes loading,
 * the progress layout slides away and the WebView is shown. Links tapped in the page are passed to
 * session.openUrl instead of loading in place. If the content is empty or the literal text null,
 * or the request fails, the activity opens the terms page URL through the session and finishes. A
 * response with success false shows its message in a dialog, and pull-to-refresh restarts the
 * activity to fetch again.
 */
package com.w38s;

import helper.ApiClient;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.IniKonter.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.DialogUtil;

public class TosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tos_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh());

        final RelativeLayout progressLayout = findViewById(R.id.progressLayout);
        final WebView webView = findViewById(R.id.webView);

        // The base parameters gain one request entry asking for the tos section.
        Map<String, String> params = session.getBaseParams();

        params.put("requests[0]", "tos");

        ApiClient apiClient = new ApiClient(this);

        apiClient.request(session.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        final String content = object.getJSONObject("tos").getString("content");
                        // The literal text "null" is handled the same as an empty string.
                        if (!content.isEmpty() && !content.equals("null")) {
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // Slides the progress layout down by its own height over 600
                                    // ms; the WebView is shown and the progress layout removed
                                    // only when the animation ends.
                                    progressLayout.animate()
                                            .translationY(progressLayout.getHeight())
                                            .alpha(1.0f)
                                            .setDuration(600)
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    webView.setVisibility(View.VISIBLE);
                                                    progressLayout.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                }
                                            });
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning true stops the WebView from navigating, so the
                                    // page stays on the terms while the link opens through the
                                    // session.
                                    session.openUrl(url);
                                    return true;
                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    // On a load error the progress layout is hidden but the
                                    // WebView is not made visible, so only the error dialog
                                    // appears.
                                    progressLayout.setVisibility(View.GONE);
                                    DialogUtil.show(TosActivity.this.context, getString(R.string.error_connecting), false);
                                }

                                @Override
                                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                    // HTTP error responses are handled the same way as load
                                    // errors.
                                    progressLayout.setVisibility(View.GONE);
                                    DialogUtil.show(TosActivity.this.context, getString(R.string.error_connecting), false);
                                }
                            });

                            // Replaces the WebView's default user agent with a fixed string for
                            // every request this WebView makes.
                            webView.getSettings().setUserAgentString("WebView");

                            // The content fragment goes straight into the body; the viewport meta
                            // fixes the page to the device width and disables zooming.
                            final String htmlContent =
                                "<!DOCTYPE html>" +
                                "<html>" +
                                    "<head>" +
                                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                                        "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">" +
                                    "</head>" +
                                    "<body>" +
                                        content +
                                    "</body>" +
                                "</html>";

                            // With a null base URL, relative links in the content have no base to
                            // resolve against; the stylesheet uses an absolute address.
                            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                        } else {
                            // no inline content: open the terms page externally instead
                            session.openUrl(session.getPageUrl("tos"));
                            // The activity closes once the external page is opened, so it never
                            // shows an empty WebView.
                            finish();
                        }
                    } else {
                        // Unlike the other error paths, this dialog is shown with true as its last
                        // argument.
                        progressLayout.setVisibility(View.GONE);
                        DialogUtil.show(TosActivity.this.context, object.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // A response that is not the expected JSON shows the parser's message in a
                    // dialog.
                    DialogUtil.show(TosActivity.this.context, e.getMessage(), false);
                }
            }
            @Override
            public void onError(@NonNull String message) {
                // Any request failure falls back to the same external terms page as empty content.
                session.openUrl(session.getPageUrl("tos"));
                finish();
            }
        });
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void onRefresh() {
        // Relaunches this activity with its own intent and finishes this one, so the terms are
        // requested again from scratch.
        startActivity(getIntent());
        finish();
    }
}
