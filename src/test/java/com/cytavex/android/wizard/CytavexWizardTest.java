/*
 * Robolectric tests that drive the whole wizard activity page by page. Each test first sets up
 * system state (network, SIM, accounts, time zone, settings), then builds the activity. It moves
 * with click, which presses a view on a page, or goTo, which sets the page directly, and calls
 * idle so posted work runs before asserting. Pages are found by position through the pager's
 * fragment tags: 0 welcome, 1 network, 2 date and time, 3 account, 5 Google account, 6 the end.
 */
package com.cytavex.android.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytavex.android.wizard.thirdappinstall.AppCategory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CytavexWizardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CytavexWizard wizard;

    /**
     * Runs before every test and points both AppCategory folders at the per-test temporary folder,
     * with a trailing slash, so nothing the wizard looks up there comes from an earlier run.
     */
    @Before
    public void appFolders() {
        AppCategory.APK_PATH = AppCategory.DOWNLOAD_PATH = tmp.getRoot() + "/";
    }

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A null active network is how offline is modelled; the connected case uses a Wi-Fi network
     * marked available and connected.
     */
    private void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, and makes it visible,
        // before it is returned.
        wizard = Robolectric.buildActivity(CytavexWizard.class).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int page() {
        return wizard.mPager.getCurrentItem();
    }

    /**
     * Throws a NullPointerException for a page whose fragment doesn't exist yet, which is why
     * tests call goTo before reading a page that isn't next to the current one.
     */
    private View view(int position) {
        Fragment f = wizard.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return f.getView();
    }

    private void click(int position, int id) {
        view(position).findViewById(id).performClick();
        idle();
    }

    private void goTo(int position) {
        // Moves without a smooth scroll, so the new page is current at once; setting the item in
        // code is not affected by setPagingEnabled.
        wizard.mPager.setCurrentItem(position, false);
        idle();
    }

    @Test
    public void startShowsWelcomeAndPreparesTheDevice() throws Exception {
        start();

        // Launching must leave page 0 with its next button shown, mark the device provisioned,
        // switch the default input method and hold a wake lock taken during startup.
        assertEquals(0, page());
        assertTrue(view(0).findViewById(R.id.next).isShown());
        assertEquals(1, Settings.Secure.getInt(wizard.getContentResolver(), Settings.Global.DEVICE_PROVISIONED));
        assertEquals("com.cytavex.android.prestigiokeys/.SoftKeyboard",
                Settings.Secure.getString(wizard.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void nextAndPreviousSkipWifiOnlyWhenOnline() {
        online(false);
        start();
        click(0, R.id.next);
        assertEquals(1, page());
        click(1, R.id.next);
        assertEquals(2, page());
        click(2, R.id.previous);
        assertEquals(1, page());

        // Once online, the wizard skips the network page in both directions: previous from page 1
        // still goes to 0, next from 0 jumps to 2, and previous from 2 returns to 0. Offline, the
        // same buttons step one page at a time.
        online(true);
        click(1, R.id.previous);
        click(0, R.id.next);
        assertEquals(2, page());
        click(2, R.id.previous);
        assertEquals(0, page());
    }

    @Test
    public void softLeftShowsNoBackToast() {
        start();
        // KEYCODE_SOFT_LEFT must not move back; it only shows the no-back toast and leaves page 0
        // current.
        wizard.onKeyDown(KeyEvent.KEYCODE_SOFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT));
        assertEquals(wizard.getString(R.string.toast_no_back), ShadowToast.getTextOfLatestToast());
        assertEquals(0, page());
    }

    @Test
    public void finishDisablesTheWizardAndReleasesTheWakeLock() {
        start();
        // The lock is captured before finishing, since getLatestWakeLock tracks only the newest
        // lock, and the check is that this one was released.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        goTo(6);
        // Next on page 6 is the finish button; afterwards the wizard component must be disabled,
        // the lock released and the activity finishing.
        click(6, R.id.next);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, wizard.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(wizard, CytavexWizard.class)));
        assertFalse(lock.isHeld());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void destroyReleasesTheWakeLock() {
        ActivityController<CytavexWizard> controller = Robolectric.buildActivity(CytavexWizard.class).setup();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Destroying the activity without finishing through the wizard must still release the wake
        // lock.
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void wifiSetupEnablesWifiAndOpensThePicker() {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off and the device is offline, so the Wi-Fi page is shown; pressing its
        // setup button must turn Wi-Fi on and start the settings Wi-Fi picker.
        wifi.setWifiEnabled(false);
        online(false);
        start();
        click(0, R.id.next);
        click(1, R.id.wifi_setup);

        assertTrue(wifi.isWifiEnabled());
        Intent picker = shadowOf(wizard).getNextStartedActivity();
        assertEquals("com.android.settings.wifi.WifiPickerActivity", picker.getComponent().getClassName());
    }

    @Test
    public void mobileButtonShowsOnlyWithReadySim() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        online(false);
        start();
        goTo(1);
        assertEquals(View.GONE, view(1).findViewById(R.id.btn_3g).getVisibility());

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // A new activity is built after the SIM state changes and assigned to wizard so the
        // helpers act on it; with a ready SIM, btn_3g must open the phone settings screen.
        wizard = Robolectric.buildActivity(CytavexWizard.class).setup().get();
        goTo(1);
        click(1, R.id.btn_3g);
        assertEquals("com.android.phone.Settings",
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timeZoneListIsSortedWithTheCurrentZoneSelectedAndAChoiceSetsIt() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        start();
        goTo(2);
        Spinner zones = (Spinner) view(2).findViewById(R.id.sp_time_zone);
        idle();

        long now = System.currentTimeMillis();
        // Zones must be in non-decreasing order of their offset at this instant, so zones sharing
        // an offset may sit in any order among themselves.
        for (int i = 1; i < zones.getCount(); i++) {
            assertTrue(((DateTime.TimeZoneInfo) zones.getItemAtPosition(i - 1)).getZone().getOffset(now)
                    <= ((DateTime.TimeZoneInfo) zones.getItemAtPosition(i)).getZone().getOffset(now));
        }
        assertEquals("Europe/Paris", ((DateTime.TimeZoneInfo) zones.getSelectedItem()).getZone().getID());

        // Picking an entry must make that zone the JVM default.
        zones.setSelection(0);
        idle();
        assertEquals(((DateTime.TimeZoneInfo) zones.getItemAtPosition(0)).getZone().getID(),
                TimeZone.getDefault().getID());
    }

    @Test
    public void aCurrentZoneMissingFromTheListIsShownAndKept() {
        // The current zone is taken to be absent from the list; the spinner must still show it
        // selected, and the default must not be replaced by another entry.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Chatham"));
        start();
        goTo(2);
        Spinner zones = (Spinner) view(2).findViewById(R.id.sp_time_zone);
        idle();

        assertEquals("Pacific/Chatham", ((DateTime.TimeZoneInfo) zones.getSelectedItem()).getZone().getID());
        assertEquals("Pacific/Chatham", TimeZone.getDefault().getID());
    }

    @Test
    public void autoTimeBoxWritesTheSettingAndTogglesTheManualInputs() throws Exception {
        // With auto_time set to 1 the manual date input must be hidden; clicking the auto box must
        // write 0 and show both the date and the time pickers.
        Settings.Global.putInt(context().getContentResolver(), "auto_time", 1);
        start();
        goTo(2);
        View page = view(2);
        DatePicker date = (DatePicker) page.findViewById(R.id.date_picker);
        assertEquals(View.GONE, date.getVisibility());

        page.findViewById(R.id.date_time_auto_button).performClick();
        assertEquals(0, Settings.Global.getInt(wizard.getContentResolver(), "auto_time"));
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.time_picker).getVisibility());
    }

    @Test
    public void manualDateIsSetOnNext() {
        Settings.Global.putInt(context().getContentResolver(), "auto_time", 0);
        start();
        goTo(2);
        DatePicker date = (DatePicker) view(2).findViewById(R.id.date_picker);
        assertEquals(View.VISIBLE, date.getVisibility());

        // With auto time off, a date set in the picker is applied to the system clock only when
        // next is pressed. The shadow clock is then read back in the default zone, and the pager
        // must be on page 3.
        date.updateDate(2031, Calendar.MARCH, 14);
        click(2, R.id.next);

        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(ShadowSystem.currentTimeMillis());
        assertEquals(2031, clock.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, clock.get(Calendar.MONTH));
        assertEquals(14, clock.get(Calendar.DAY_OF_MONTH));
        assertEquals(3, page());
    }

    @Test
    public void signInOfflineShowsNoConnectionDialog() {
        online(false);
        start();
        goTo(3);
        // Offline, signIn must show DialogNoConnect under the tag no_connect rather than start
        // sign-in.
        click(3, R.id.signIn);

        assertNotNull(wizard.getSupportFragmentManager().findFragmentByTag("no_connect"));
        assertTrue(wizard.getSupportFragmentManager().findFragmentByTag("no_connect") instanceof DialogNoConnect);
    }

    @Test
    public void createAccountOnlineAsksTheAuthenticatorAndShowsTheNewAccount() {
        online(true);
        start();
        goTo(3);
        click(3, R.id.createNew);
        ShadowAccountManager accounts = shadowOf(AccountManager.get(context()));
        // The add-account request must carry START_POSITION_FOR_OUTREG set to 1; the account added
        // afterwards is what the page must then show, with signIn hidden.
        assertEquals(1, accounts.getNextAddAccountOptions().getInt(MyCytavex.START_POSITION_FOR_OUTREG));
        accounts.addAccount(new Account("new@example.com", CytavexWizard.ACCOUNT_TYPE));
        idle();

        assertEquals(wizard.getString(R.string.best_experience_txt, "new@example.com"),
                ((TextView) view(3).findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.GONE, view(3).findViewById(R.id.signIn).getVisibility());
    }

    @Test
    public void existingAccountNameReplacesTheSignInButtons() {
        // An account of the wizard's type that already exists must appear in the greeting and hide
        // both signIn and createNew.
        shadowOf(AccountManager.get(context())).addAccount(new Account("reader@example.com", CytavexWizard.ACCOUNT_TYPE));
        start();
        goTo(3);
        View page = view(3);

        assertEquals(wizard.getString(R.string.best_experience_txt, "reader@example.com"),
                ((TextView) page.findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.signIn).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.createNew).getVisibility());
    }

    @Test
    public void googleAccountPageShowsTheAccountOrAddsOneAndAdvances() {
        start();
        goTo(5);
        TextView text = (TextView) view(5).findViewById(R.id.account_create);
        // Clicking account_create and then adding a com.google account must show its name in that
        // view and move the pager on to page 6.
        text.performClick();
        shadowOf(AccountManager.get(context())).addAccount(new Account("me@gmail.com", "com.google"));
        idle();

        assertEquals("me@gmail.com", text.getText().toString());
        assertEquals(6, page());
    }
}
