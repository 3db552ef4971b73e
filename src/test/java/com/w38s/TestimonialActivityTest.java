/*
 * Drives the testimonial screen under Robolectric against the API server, checking that rows
 * render and that further pages load when the list is scrolled to its end or laid out shorter,
 * including after a failed request. All three tests call start first, which leaves ten rows and no
 * load in flight. The helpers read rows through the RecyclerView's view holders.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.IniKonter.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TestimonialActivityTest extends StubTestCase {

    /**
     * Set by start; every helper reads from it, so start must run before any of them.
     */
    private TestimonialActivity activity;

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    private String name(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this throws unless that row is currently bound.
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name)).getText().toString();
    }

    private void scrollToBottom() {
        NestedScrollView scrollView = activity.findViewById(R.id.nestedScrollView);
        // View.scrollTo does nothing when the offset is unchanged, so scrolling to the top first
        // makes the next call a real change. A repeated call then still fires a scroll change,
        // even when the view already sits at the bottom.
        scrollView.scrollTo(0, 0);
        // The bottom offset is content height minus viewport height; for example, an 2000-pixel
        // child in an 800-pixel view scrolls to 1200.
        scrollView.scrollTo(0, scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight());
    }

    /** Starts the screen and waits for the first page and the next one that fills the screen. */
    private void start() {
        activity = Robolectric.buildActivity(TestimonialActivity.class).setup().get();
        // Waits on both the row count and the loading flag, so no request is still pending when a
        // test starts scrolling or laying out.
        waitFor(() -> list().getAdapter().getItemCount() == 10 && !activity.loading);
    }

    @Test
    public void loadsPagesAsTheListReachesTheBottom() {
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
        assertEquals("Andi", name(0));
        var own = list().findViewHolderForAdapterPosition(1).itemView;
        assertEquals("0813****002", ((TextView) own.findViewById(R.id.phone)).getText().toString());
        // Row 1 is painted light blue and row 0 white, so the background sets that one entry apart
        // from the others.
        assertEquals(0xffe3f2fd, ((ColorDrawable) own.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list().findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
        scrollToBottom();
        waitFor(() -> list().getAdapter().getItemCount() == 12);
        // Three recorded request paths: two made during start and one for the last page, which
        // brings the list to 12.
        assertEquals(3, server.paths.size());
    }

    /** Lays the list out at that height, shorter than the screen, as a layout pass may. */
    private void layOut(int height) {
        // EXACTLY specs force the given height, so the list ends up shorter than the screen, as a
        // real layout pass could leave it.
        list().measure(View.MeasureSpec.makeMeasureSpec(list().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, list().getWidth(), height);
    }

    @Test
    public void layoutPassesBeforeThePostedLoadAskOnePage() {
        start();
        // Two passes at different heights come before the posted load runs. Page being 3 once the
        // count reaches 12 shows that between them they asked for only one page.
        layOut(100);
        layOut(300);
        waitFor(() -> list().getAdapter().getItemCount() == 12);
        assertEquals(3, activity.page);
    }

    @Test
    public void failedPageIsAskedAgain() throws Exception {
        start();
        var url = server.url();
        // Binding port 0 picks a free port, and the try block closes it before use. The address
        // therefore points at a port with nothing listening, and the connection is refused.
        try (var closed = new ServerSocket(0)) {
            // commit writes synchronously, so the unreachable address is in place before the
            // scroll below triggers a load.
            session.getPreferences().edit().putString("api_url", "http://localhost:" + closed.getLocalPort() + "/").commit();
        }
        scrollToBottom();
        assertEquals("Tidak dapat terhubung ke server", message());
        dialog().dismiss();
        // Restoring the saved address lets the same page be requested again on the next scroll.
        session.getPreferences().edit().putString("api_url", url).commit();
        scrollToBottom();
        waitFor(() -> list().getAdapter().getItemCount() == 12);
        // Position 11 is the last of the 12 rows, so the page that failed was fetched on the
        // retry.
        assertEquals("Rudi", name(11));
    }
}
