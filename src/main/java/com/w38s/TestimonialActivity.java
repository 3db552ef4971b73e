/*
 * Shows a paged list of testimonials fetched from the API, adding each page's results to a
 * RecyclerView inside a NestedScrollView. Page 1 loads in onCreate. Later pages load when the user
 * scrolls to the bottom of the scroll view or, while the list is shorter than the screen, from the
 * RecyclerView's scroll callback. The loading flag prevents overlapping requests: each trigger
 * sets it before requesting, and both API callbacks clear it. page and totalPages bound the
 * paging, and pull-to-refresh restarts the activity at page 1.
 */
package com.w38s;

import helper.ApiClient;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.IniKonter.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import t5.TestimonialAdapter;

import app.checkout.DialogUtil;

import x5.Testimonial;

public class TestimonialActivity extends BaseActivity {

    ProgressBar progressBar;
    TestimonialAdapter testimonialAdapter;
    ApiClient apiClient;
    NestedScrollView scrollView;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;

    /**
     * One-based number of the most recently requested page; it moves forward before a request is
     * sent and back when that request fails.
     */
    int page = 1;
    /**
     * Page count from the last successful response; it is 0 until then, so no next-page trigger
     * fires before page 1 arrives.
     */
    int totalPages = 0;
    boolean loading = false;
    /**
     * How close to the end of the list the last visible item must be before the next page is
     * requested.
     */
    int visibleThreshold = 1;
    int totalItemCount = 0;
    int lastVisible = 0;

    /**
     * Requests the current page and, on success, appends each result as a Testimonial. The
     * full-screen progress layout is hidden only after page 1, while the bottom progress bar is
     * hidden after every response.
     */
    private void loadTestimonials() {

        Map<String, String> params = session.getBaseParams();

        params.put("requests[testimonial][page]", String.valueOf(this.page));

        apiClient.request(session.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (page == 1) findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        // totalPages is read from every successful response, so the next-page
                        // checks use the latest count.
                        totalPages = object.getJSONObject("testimonial").getInt("pages");
                        JSONArray array = object.getJSONObject("testimonial").getJSONArray("results");
                        for (int i=0; i<array.length(); ++i) {
                            JSONObject o = array.getJSONObject(i);
                            Testimonial testimonial = new Testimonial();
                            testimonial.setUser(o.getBoolean("is_user"));
                            testimonial.setName(o.getString("name"));
                            testimonial.setPhone(o.getString("phone"));
                            testimonial.setMessage(o.getString("message"));
                            testimonial.setDate(o.getString("date"));
                            testimonialAdapter.add(testimonial);
                        }
                    } else {
                        DialogUtil.show(TestimonialActivity.this.context, object.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A malformed response shows the parser's message but still falls through to
                    // clear the loading flag.
                    DialogUtil.show(TestimonialActivity.this.context, e.getMessage(), false);
                }
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(@NonNull String message) {
                // roll back the page counter so the failed page can be requested again
                if (page == 1) findViewById(R.id.progressLayout).setVisibility(View.GONE);
                else page = page-1;
                DialogUtil.show(TestimonialActivity.this.context, message, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Scrolls to the bottom so the progress bar shown by requestNextPage is in view, then advances
     * page and fetches it.
     */
    private void loadNextPage() {
        scrollView.fullScroll(View.FOCUS_DOWN);
        ++page;
        loadTestimonials();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.testimonial_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.apiClient = new ApiClient(this);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh());

        progressBar = findViewById(R.id.progressBar);
        scrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        testimonialAdapter = new TestimonialAdapter();
        recyclerView.setAdapter(testimonialAdapter);

        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // the list does not fill the screen yet, so no scrolling can trigger the next page
                if (page < totalPages && !loading &&
                    rv.getHeight() <= scrollView.getHeight()) {
                    // The flag is set before the request so further scroll callbacks cannot
                    // request the same page again.
                    loading = true;
                    requestNextPage();
                }
            }
        });

        loadTestimonials();
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void onRefresh() {
        // Relaunches this activity with its own intent and closes this instance, which resets the
        // adapter, page and totalPages.
        startActivity(getIntent());
        finish();
    }

    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // reached the bottom of the scroll view
        if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
            totalItemCount = layoutManager.getItemCount();
            lastVisible = layoutManager.findLastVisibleItemPosition();
            // With visibleThreshold 1, 20 items and a last visible position of 19 give 20 <= 20,
            // so the next page is requested.
            if (page < totalPages && !loading &&
                totalItemCount <= lastVisible + visibleThreshold) {
                loading = true;
                requestNextPage();
            }
        }
    }

    private void requestNextPage() {
        progressBar.setVisibility(View.VISIBLE);
        // Posting runs loadNextPage later on the UI thread, after the progress bar has been made
        // visible.
        progressBar.post(() -> loadNextPage());
    }
}
