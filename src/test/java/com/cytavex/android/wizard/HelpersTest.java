/*
 * Robolectric tests for two helpers: Utils.resetUserSettings, checked against the settings and
 * Wi-Fi state it must leave, and ThirdPartyUtils.getApksForLocale, run against a temporary folder
 * tree.
 */
package com.cytavex.android.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.cytavex.android.wizard.thirdappinstall.ThirdPartyUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void resetUserSettingsRestoresTheDefaults() throws Exception {
        ContentResolver cr = app.getContentResolver();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));

        // Wi-Fi starts off and the default zone is set beforehand. The reset must turn Wi-Fi on,
        // store the current zone ID under the TIMEZONE_CHANGED key in system settings, enable auto
        // time and disallow non-market installs.
        Utils.resetUserSettings(app);

        assertTrue(wifi.isWifiEnabled());
        assertEquals("Asia/Tokyo", Settings.System.getString(cr, "android.intent.action.TIMEZONE_CHANGED"));
        assertEquals(1, Settings.System.getInt(cr, Settings.System.AUTO_TIME));
        assertEquals(0, Settings.Secure.getInt(cr, Settings.Secure.INSTALL_NON_MARKET_APPS));
    }

    @Test
    public void apksForLocaleAreTheCommonOnesThenTheLocaleOnes() throws Exception {
        final String root = tmp.getRoot() + "/";
        new File(root + "Common").mkdirs();
        new File(root + "Common/reader.apk").createNewFile();
        new File(root + "de_de").mkdirs();
        new File(root + "de_de/news.apk").createNewFile();
        new File(root + "fr_fr").mkdirs();
        new File(root + "fr_fr/other.apk").createNewFile();
        // Wraps the application so that only apk_root_path resolves to the temporary folder, while
        // every other string still comes from the real resources; the lookup therefore reads only
        // the folders made above.
        Context device = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources res = super.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.apk_root_path ? root : super.getString(id);
                    }
                };
            }
        };

        List<String> names = new ArrayList<String>();
        // The locale "DE_de" must match the lower-case folder de_de. The result lists the Common
        // apk before the locale one and leaves out fr_fr, giving [reader.apk, news.apk].
        for (Object info : ThirdPartyUtils.getApksForLocale(device, "DE_de")) {
            names.add(((ThirdPartyUtils.ThirdPartyAppInfo) info).mApkFile.getName());
        }
        assertEquals("[reader.apk, news.apk]", names.toString());
    }
}
