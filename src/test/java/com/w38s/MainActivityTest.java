/*
 * Checks the start screen against StubTestCase's catalogue: the list holds five products, each
 * shown as name and price on two lines; tapping a product opens a BottomSheetDialog; and the
 * testimonial and terms buttons start TestimonialActivity and TosActivity.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.IniKonter.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;

public class MainActivityTest extends StubTestCase {

    @Test
    public void listsCatalogueOpensCheckoutAndScreens() {
        var main = startMain();
        ListView list = main.findViewById(R.id.listView);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Pulsa 10.000\nRp10.500", list.getAdapter().getItem(0));
        assertTrue(openProduct(main, 0) instanceof BottomSheetDialog);
        assertTrue(dialog().isShowing());
        main.findViewById(R.id.testimonial).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the tap just before it.
        assertEquals(TestimonialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tos).performClick();
        assertEquals(TosActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
