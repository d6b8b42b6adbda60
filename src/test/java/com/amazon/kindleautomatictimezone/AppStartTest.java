/*
 * Robolectric checks that the manifest's wiring comes up: the host builds the declared application
 * subclass, whose static getter then returns that very instance, and it resolves the map
 * information authority to a provider that answers a query.
 */
package com.amazon.kindleautomatictimezone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The manifest's application is created and serves its context to the app's classes. */
    @Test
    public void manifestApplicationServesItsContext() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof AtzApplication);
        // assertSame rather than assertEquals: the stored context must be the created application
        // object itself, not a wrapper around it.
        assertSame(application, AtzApplication.getAppContext());
    }

    /** The host creates the provider the manifest declares, and it answers. */
    @Test
    public void hostCreatesTheDeclaredMapProvider() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.amazon.kindleautomatictimezone.map_information_provider"),
                null, null, null, null);
        // With no projection or selection, any non-null cursor passes; its rows are not checked.
        assertNotNull(cursor);
        cursor.close();
    }
}
