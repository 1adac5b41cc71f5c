/*
 * Tests reading the apps.xml catalog. XmlPullFeedParser is called directly on a file written with
 * AppCategoryTest's helper, and DataLoading reads a local catalog from AppCategory.APK_PATH. These
 * tests show which elements become apps, how missing attributes default, and how each of the two
 * entry points handles malformed XML.
 */
package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlPullFeedParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsEveryAppAndDefaultsTheOptionalFields() throws Exception {
        File catalog = new File(tmp.getRoot(), "apps.xml");
        // The other element is skipped, leaving 2 apps. Version " 7 " is trimmed to 7, size stays
        // the string "10", and a missing version becomes 0 while missing text fields become empty
        // strings.
        AppCategoryTest.write(catalog, "<?xml version=\"1.0\"?>\n<apps>\n"
                + "  <app id=\"a.b\" name=\"A\" file=\"a.apk\" version=\" 7 \" size=\"10\" permission=\"Camera\"/>\n"
                + "  <other/>\n  <app id=\"c.d\" name=\"C\" file=\"c.apk\"/>\n</apps>");
        List<App> apps = new XmlPullFeedParser(app, catalog.getPath()).parse();

        assertEquals(2, apps.size());
        assertEquals(7, apps.get(0).getVersion());
        assertEquals("Camera", apps.get(0).getPermission());
        assertEquals("10", apps.get(0).getFileSize());
        App bare = apps.get(1);
        assertEquals("c.d", bare.getId());
        assertEquals("c.apk", bare.getFileName());
        assertEquals(0, bare.getVersion());
        assertEquals("", bare.getPermission());
        assertEquals("", bare.getDescription());
    }

    @Test(expected = RuntimeException.class)
    public void malformedCatalogThrows() throws Exception {
        File catalog = new File(tmp.getRoot(), "apps.xml");
        // The attribute is never closed, so the parser throws a RuntimeException instead of
        // returning a partial list.
        AppCategoryTest.write(catalog, "<apps><app id=\"a.b\"</apps>");
        new XmlPullFeedParser(app, catalog.getPath()).parse();
    }

    @Test
    public void localLoadingOfAMalformedCatalogFails() throws Exception {
        AppCategory.APK_PATH = tmp.getRoot() + "/";
        AppCategoryTest.write(new File(tmp.getRoot(), "apps.xml"), "<apps><app");
        DataLoading loading = new DataLoading(app, app.getResources(), AppCategory.APK_PATH, "local");
        // doInBackground is called directly on this thread. DataLoading returns false with no
        // apps, where calling the parser alone would throw.
        assertFalse(loading.doInBackground());
        assertEquals(0, loading.getApps().size());
    }
}
