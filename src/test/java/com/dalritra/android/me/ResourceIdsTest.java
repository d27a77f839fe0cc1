/*
 * Checks under Robolectric that the R classes of several packages give equal ids for the same
 * layout and string, and that an id read through one of them is named under the app's own package
 * in the one resource table.
 */
package com.dalritra.android.me;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The given R classes keep their ids: one resource table (aapt's) answers all of them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void givenIdsNameTheSameResources() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        assertEquals(com.dalritra.android.me.ry.R.layout.activity_dialogphoto, com.lornerex.R.layout.activity_dialogphoto);
        // The name comes back with the app's package, not the package of the R class the id was
        // read from.
        assertEquals("com.dalritra.android.me.ry:id/large_image", r.getResourceName(com.lornerex.R.id.large_image));
        assertEquals(com.dalritra.android.me.ry.R.string.app_name, io.rong.imkit.R.string.app_name);
    }
}
