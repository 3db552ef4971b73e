/*
 * Checks the terms screen. It loads the served terms text into a WebView and hands tapped links to
 * another activity. When the served terms are empty, it opens the terms page by URL and finishes
 * itself.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.IniKonter.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TosActivityTest extends StubTestCase {

    @Test
    public void loadsTermsIntoWebView() {
        var activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The load happens asynchronously, so the test waits until the shadow has recorded a
        // loadDataWithBaseURL call.
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<body><h3>Syarat dan Ketentuan</h3><p>Biaya layanan 0% untuk transaksi #1"));
        assertEquals("WebView", webView.getSettings().getUserAgentString());
        // Calls the client directly, as a link tap would; the started intent carries the link as
        // its data.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/privasi");
        assertEquals("https://example.com/privasi", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyTermsOpenThePageOutsideAndFinish() throws Exception {
        // Emptying the catalogue entry before the activity starts makes the terms request come
        // back with empty content.
        server.catalogue.getJSONObject("pages").put("tos", "");
        var activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        waitFor(activity::isFinishing);
        // The fallback URL is the server base plus page/tos, a path the server answers from that
        // same catalogue entry.
        assertEquals(server.url() + "page/tos", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
