/*
 * Robolectric tests for the wizard's apps page, driven through the real activity. Each test writes
 * apps.xml plus manifest-only APKs into a temporary folder and points AppCategory's static paths
 * at it. It then moves the pager from page 3 to page 4 and checks the rows, the button label, the
 * info dialog and the install flow. AsyncTask work runs inline on the calling thread, so idling
 * the main looper finishes it. Install results are faked by sending the status broadcast the
 * platform's installer would send. The static paths and the executor override are shared state, so
 * they are set before and reset after every test.
 */
package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavex.android.wizard.CytavexWizard;
import com.cytavex.android.wizard.R;
import com.cytavex.android.wizard.apihelper.ApplicationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppCategoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CytavexWizard wizard;
    private File root;

    /** Builds a manifest-only APK of the given package with Debian's aapt. */
    static File apk(File dir, String pkg, int versionCode) throws Exception {
        File manifest = new File(dir, pkg + "/AndroidManifest.xml");
        write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\"><application android:label=\"" + pkg + "\"/></manifest>");
        File apk = new File(dir, pkg + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps aapt from blocking on a full pipe. Because
        // stderr is merged into stdout, this one read drains both. A nonzero exit, for example
        // when aapt or framework-res.apk is missing, fails the test.
        aapt.getInputStream().readAllBytes();
        assertEquals(0, aapt.waitFor());
        // Only pkg.apk is left in dir. The per-package folder can be deleted because it is empty
        // once the manifest is gone.
        manifest.delete();
        manifest.getParentFile().delete();
        return apk;
    }

    /**
     * Creates any missing parent folders and overwrites the file, using the platform's default
     * charset.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /**
     * Registers the package in Robolectric's package manager, so the app sees it as installed at
     * this versionCode.
     */
    static void installed(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the install thread and the main looper run until done holds, for two seconds at most. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 200 rounds of 10 ms, about two seconds, without failing. Callers
        // therefore assert the expected state afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void answer(int status) {
        // The broadcast targets the app's own package with the install-status action and an
        // EXTRA_STATUS. This matches what the platform's installer delivers after a session
        // commit, always for the reader package.
        wizard.sendBroadcast(new Intent(ApplicationManager.ACTION_INSTALL_STATUS).setPackage(wizard.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.reader"));
        idle();
    }

    /** Taps Install and accepts the third-party EULA. */
    private void install(AppCategory apps) {
        // The EULA is assumed to be the most recent AlertDialog once Install has been tapped.
        apps.getView().findViewById(R.id.next).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Before
    public void folders() throws Exception {
        // AsyncTask background work runs synchronously on the calling thread. What it posts to the
        // main looper still needs idle() to run.
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
        root = tmp.newFolder("apk");
        // The trailing slash is kept because file names are appended directly to these paths.
        AppCategory.APK_PATH = root.getPath() + "/";
        // The other catalog locations point at a folder that never exists, so only root can supply
        // a catalog.
        AppCategory.APK_PATH1 = AppCategory.APK_PATH2 = AppCategory.APK_PATH3 = tmp.getRoot() + "/none/";
        AppCategory.DOWNLOAD_PATH = tmp.getRoot() + "/download/";
    }

    @After
    public void executor() {
        // Restores the default AsyncTask executor so it does not leak into later test classes.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /**
     * Sets up the catalog used by most tests. Reader is at version 3 and not installed. Notes is
     * at version 1 and already installed at version 1. Missing names an APK that does not exist,
     * so the page should show two rows.
     */
    private void catalog() throws Exception {
        File apks = new File(root, "apk");
        apks.mkdirs();
        apk(apks, "com.example.reader", 3);
        apk(apks, "com.example.notes", 1);
        write(new File(root, "apps.xml"), "<apps>"
                + "<app id=\"com.example.reader\" name=\"Reader\" description=\"Reads books\" file=\"com.example.reader.apk\""
                + " version=\"3\" permission=\"Internet access\" size=\"2048\"/>"
                + "<app id=\"com.example.notes\" name=\"Notes\" file=\"com.example.notes.apk\" version=\"1\"/>"
                + "<app id=\"com.example.missing\" name=\"Missing\" file=\"missing.apk\"/>"
                + "</apps>");
        installed("com.example.notes", 1);
    }

    /** Walks the running wizard from My Cytavex (3) to the apps page (4). */
    private AppCategory showAppsPage() {
        wizard = Robolectric.buildActivity(CytavexWizard.class).setup().get();
        // The pager jumps straight to page 3 without animation. Tapping Next on that page then
        // makes the real transition to page 4, so the apps page loads as it does in use.
        pager().setCurrentItem(3, false);
        idle();
        page(3).getView().findViewById(R.id.next).performClick();
        idle();
        assertEquals(4, pager().getCurrentItem());
        return (AppCategory) page(4);
    }

    private ViewPager pager() {
        return (ViewPager) wizard.findViewById(R.id.pager);
    }

    /**
     * Passing a null convertView makes the adapter inflate and bind a fresh row. Row state is
     * therefore read from the adapter's data and not from an earlier widget.
     */
    private View row(AppCategory apps, int position) {
        ListView list = (ListView) apps.getView().findViewById(R.id.local_apk);
        return list.getAdapter().getView(position, null, list);
    }

    private String button(AppCategory apps) {
        return ((Button) apps.getView().findViewById(R.id.next)).getText().toString();
    }

    /**
     * Reader is in the catalog but not installed, so its row starts checked. Notes is installed at
     * the catalog's version 1, so its status image is shown and its checkbox hidden. Missing has
     * no APK and is dropped, which leaves 2 rows. Because one row is checked, the button reads
     * Install.
     */
    @Test
    public void listsTheCatalogAppsWhoseApkIsThereAndMarksTheInstalledOne() throws Exception {
        catalog();
        AppCategory apps = showAppsPage();
        idle();

        assertEquals(2, apps.adapter.getCount());
        View reader = row(apps, 0);
        assertEquals("Reader", ((TextView) reader.findViewById(R.id.appName)).getText().toString());
        assertTrue(((CheckBox) reader.findViewById(R.id.checkBox1)).isChecked());
        View notes = row(apps, 1);
        assertEquals(View.VISIBLE, notes.findViewById(R.id.stat_img).getVisibility());
        assertEquals(View.INVISIBLE, notes.findViewById(R.id.checkBox1).getVisibility());
        assertEquals(wizard.getString(R.string.install), button(apps));
    }

    @Test
    public void catalogOnExternalStorageIsReadFromThere() throws Exception {
        File external = tmp.newFolder("external");
        // Root moves to external/System/Apk. APK_PATH still points at the empty temp apk folder,
        // so the two rows can only come from external storage.
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        root = new File(external, "System/Apk");
        catalog();
        AppCategory apps = showAppsPage();
        idle();

        assertEquals(2, apps.adapter.getCount());
        assertEquals("Reader", apps.adapter.getItem(0).getName());
    }

    @Test
    public void uncheckedUpdateStaysUncheckedWhenTheRowIsBoundAgain() throws Exception {
        catalog();
        // An installed version 2 against catalog version 3 makes Reader an update, which starts
        // checked. The second row() call binds a fresh view, so the unchecked state must come from
        // the adapter's data.
        installed("com.example.reader", 2);
        AppCategory apps = showAppsPage();
        idle();
        CheckBox reader = (CheckBox) row(apps, 0).findViewById(R.id.checkBox1);
        assertTrue(reader.isChecked());

        reader.performClick();
        idle();
        assertFalse(((CheckBox) row(apps, 0).findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void checkingRowsChangesTheButtonAndNothingCheckedAdvances() throws Exception {
        catalog();
        AppCategory apps = showAppsPage();
        idle();
        CheckBox reader = (CheckBox) row(apps, 0).findViewById(R.id.checkBox1);

        // Reader is the only checked row, so unchecking it switches the button to the next action
        // and checking it again switches it back to Install.
        reader.performClick();
        idle();
        assertEquals(wizard.getString(R.string.next_action), button(apps));
        reader.performClick();
        idle();
        assertEquals(wizard.getString(R.string.install), button(apps));

        // With nothing checked, Next skips installing and goes straight to page 5.
        reader.performClick();
        idle();
        apps.getView().findViewById(R.id.next).performClick();
        idle();
        assertEquals(5, pager().getCurrentItem());
    }

    @Test
    public void infoButtonShowsVersionAndPermissions() throws Exception {
        catalog();
        AppCategory apps = showAppsPage();
        idle();
        row(apps, 0).findViewById(R.id.btnInfo).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView version = (TextView) dialog.findViewById(R.id.version);
        // The catalog's version="3" is shown as the version label, a colon, a space and 3. The
        // permissions text is the label, a newline and the catalog's permission string.
        assertEquals(wizard.getString(R.string.version) + ": 3", version.getText().toString());
        assertEquals(wizard.getString(R.string.permission) + "\nInternet access",
                ((TextView) dialog.findViewById(R.id.permission_list)).getText().toString());
    }

    @Test
    public void installRunsThroughTheEulaAndTheInstallerThenAdvances() throws Exception {
        catalog();
        AppCategory apps = showAppsPage();
        idle();
        install(apps);

        PackageInstaller installer = wizard.getPackageManager().getPackageInstaller();
        // Tapping Install opens an installer session, but the page stays at 4 until the installer
        // answers.
        until(() -> !installer.getAllSessions().isEmpty());
        assertEquals(1, installer.getAllSessions().size());
        assertEquals(4, pager().getCurrentItem());

        // the test answers as the platform's installer
        installed("com.example.reader", 3);
        answer(PackageInstaller.STATUS_SUCCESS);
        assertEquals(5, pager().getCurrentItem());
    }

    @Test
    public void installAgainAfterAFailureTakesEachCheckedAppOnce() throws Exception {
        catalog();
        AppCategory apps = showAppsPage();
        idle();
        install(apps);
        PackageInstaller installer = wizard.getPackageManager().getPackageInstaller();
        until(() -> !installer.getAllSessions().isEmpty());
        // A failed install still advances the wizard to page 5.
        answer(PackageInstaller.STATUS_FAILURE);
        assertEquals(5, pager().getCurrentItem());

        wizard.goPrev();
        idle();
        install(apps);
        // The second run waits for a second session. Its dialog must list Reader once, so checked
        // apps are not doubled across runs.
        until(() -> installer.getAllSessions().size() > 1);
        assertEquals(1, ((InstallationDialog) ShadowDialog.getLatestDialog()).mList.size());
    }

    @Test
    public void installWithTheApksGoneStillAdvances() throws Exception {
        catalog();
        AppCategory apps = showAppsPage();
        idle();
        // With Reader's APK deleted just before Install, no installer answer can arrive, yet the
        // wizard still has to reach page 5 within the wait.
        new File(root, "apk/com.example.reader.apk").delete();
        install(apps);

        until(() -> pager().getCurrentItem() == 5);
        assertEquals(5, pager().getCurrentItem());
    }

    @Test
    public void installDialogReportsTheEndOnce() throws Exception {
        catalog();
        wizard = Robolectric.buildActivity(CytavexWizard.class).setup().get();
        App reader = new App("Reader", "local", "", "", "com.example.reader.apk", false);
        reader.setPath(root.getPath() + "/");
        final List<Integer> ends = new ArrayList<Integer>();
        // The callback records the count on success and the negated state on error. Exactly one
        // entry, [1], means the dialog reported a single successful end and no error.
        new InstallationDialog(wizard, new InstallationStatusInterface() {
            public void onStarting() {
            }

            public void onSuccess(int installed) {
                ends.add(installed);
            }

            public void onError(int state) {
                ends.add(-state);
            }
        }, Collections.singletonList(reader)).show();
        PackageInstaller installer = wizard.getPackageManager().getPackageInstaller();
        until(() -> !installer.getAllSessions().isEmpty());

        installed("com.example.reader", 3);
        answer(PackageInstaller.STATUS_SUCCESS);
        assertEquals("[1]", ends.toString());
    }

    @Test
    public void noCatalogShowsTheNoPreloadedRow() {
        AppCategory apps = showAppsPage();
        idle();

        // With no catalog anywhere, the adapter holds one placeholder item named "no_preloaded".
        // The no_preloadd_app view is shown, and the row's label is the no_preloaded_app string.
        assertEquals(1, apps.adapter.getCount());
        assertEquals("no_preloaded", apps.adapter.getItem(0).getName());
        assertEquals(View.VISIBLE, apps.getView().findViewById(R.id.no_preloadd_app).getVisibility());
        assertEquals(wizard.getString(R.string.no_preloaded_app),
                ((TextView) row(apps, 0).findViewById(R.id.appName)).getText().toString());
    }

    /**
     * Looks up a page fragment by the tag FragmentPagerAdapter gives it, "android:switcher:" plus
     * the pager id and the position. The result is null for a page that has not been created yet.
     */
    private Fragment page(int position) {
        return wizard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }
}
