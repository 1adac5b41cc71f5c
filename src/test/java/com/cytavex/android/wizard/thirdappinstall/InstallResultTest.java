/*
 * Checks how APKInstaller turns install-status broadcasts into observer calls; the test class is
 * itself the observer. Setup builds a real manifest-only APK with AppCategoryTest's aapt helper
 * and constructs the installer, which needs no further call. Each test then sends
 * ACTION_INSTALL_STATUS with chosen extras and compares the recorded text, "success <package>" or
 * "error <code>".
 */
package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.cytavex.android.wizard.apihelper.ApplicationManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** How APKInstaller reads the installer's answers. */
@RunWith(RobolectricTestRunner.class)
public class InstallResultTest implements APKInstallerObserver {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback adds one line here, in order, so the number of entries shows how many answers
     * were taken.
     */
    private final List<String> results = new ArrayList<String>();
    private ThirdPartyUtils.ThirdPartyAppInfo info;

    @Override
    public void onInstallationSuccess(ThirdPartyUtils.ThirdPartyAppInfo app) {
        results.add("success " + app.mPackageName);
    }

    @Override
    public void onInstallationError(int errorCode) {
        results.add("error " + errorCode);
    }

    @Before
    public void install() throws Exception {
        File apk = AppCategoryTest.apk(tmp.getRoot(), "com.example.reader", 3);
        info = new ThirdPartyUtils.ThirdPartyAppInfo(apk, false, 0, 0, 0);
        // No reference to the installer is kept. Its answers reach the test only through the
        // observer methods above.
        new APKInstaller(app, this, info);
        AppCategoryTest.idle();
        // the installer's bare notice at commit carries no status and is not an answer
        assertTrue(results.isEmpty());
    }

    /**
     * Every answer names the reader package and goes only to this app, as the platform installer's
     * status intent would.
     */
    private void answer(Intent status) {
        app.sendBroadcast(status.setAction(ApplicationManager.ACTION_INSTALL_STATUS).setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.reader"));
        AppCategoryTest.idle();
    }

    /**
     * A STATUS_FAILURE with no legacy code. The tests add LEGACY_STATUS by its string key when
     * they need one.
     */
    private Intent failure() {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    }

    @Test
    public void successReportsTheInstalledPackage() {
        AppCategoryTest.installed("com.example.reader", 3);
        answer(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("[success com.example.reader]", results.toString());
        // On success the info's application name is filled in; here it equals the package name.
        assertEquals("com.example.reader", info.mApplicationName);
    }

    @Test
    public void alreadyInstalledCountsAsSuccess() {
        // A failure whose legacy code is INSTALL_FAILED_ALREADY_EXISTS is reported as success.
        answer(failure().putExtra("android.content.pm.extra.LEGACY_STATUS", PackageManager.INSTALL_FAILED_ALREADY_EXISTS));
        assertEquals("[success com.example.reader]", results.toString());
    }

    @Test
    public void otherFailuresReportTheirLegacyCode() {
        answer(failure().putExtra("android.content.pm.extra.LEGACY_STATUS", PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE));
        assertEquals("[error " + PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE + "]", results.toString());
    }

    @Test
    public void failureWithoutLegacyCodeIsAnInternalError() {
        // Two bare failures are sent but only one error is recorded, with
        // INSTALL_FAILED_INTERNAL_ERROR as its code.
        answer(failure());
        answer(failure());
        assertEquals("[error " + PackageManager.INSTALL_FAILED_INTERNAL_ERROR + "]", results.toString());
    }
}
