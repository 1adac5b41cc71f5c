/*
 * Robolectric tests for three standalone activities, Disclaimer, InputLanguage and
 * LocationActivity, each built with setup() and driven by clicking its views. Dialogs are reached
 * through ShadowAlertDialog, and started activities and broadcasts through the shadows. idle runs
 * queued main-looper work before results are checked.
 */
package com.cytavex.android.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The activities the host starts by intent beside the wizard. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disclaimerShowsTheEulaAndAgreeingTintsTheRoot() {
        Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class).setup().get();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The EULA dialog must already be showing after setup, with the agreement text in
        // da_disclaimer_text.
        assertTrue(eula.isShowing());
        assertTrue(((TextView) eula.findViewById(R.id.da_disclaimer_text)).getText().toString()
                .startsWith("END-USER AGREEMENT"));

        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Agreeing must set the root background to the color 0x28, start no activity and close the
        // dialog. next stays invisible until ok is clicked, which also shows thankyou.
        assertEquals(0x28, ((ColorDrawable) disclaimer.findViewById(R.id.root).getBackground()).getColor());
        assertEquals(null, shadowOf(disclaimer).getNextStartedActivity());
        assertFalse(eula.isShowing());

        assertEquals(View.INVISIBLE, disclaimer.findViewById(R.id.next).getVisibility());
        disclaimer.findViewById(R.id.ok).performClick();
        assertEquals(View.VISIBLE, disclaimer.findViewById(R.id.next).getVisibility());
        assertEquals(View.VISIBLE, disclaimer.findViewById(R.id.thankyou).getVisibility());
    }

    @Test
    public void disclaimerKeepsOneEulaAcrossResumesAndClosesItOnDestroy() {
        ActivityController<Disclaimer> controller = Robolectric.buildActivity(Disclaimer.class).setup();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Pausing and resuming must not create a second EULA dialog, so the latest dialog is still
        // the same object; destroying must dismiss it.
        controller.pause().resume();
        assertSame(eula, ShadowAlertDialog.getLatestDialog());
        controller.pause().stop().destroy();
        assertFalse(eula.isShowing());
    }

    @Test
    public void disagreeingFinishesTheDisclaimer() {
        Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Disagreeing in the EULA must finish the activity once posted work has run.
        assertTrue(disclaimer.isFinishing());
    }

    @Test
    public void inputLanguageOpensTheInputMethodSettingsAndMovesOn() {
        InputLanguage language = Robolectric.buildActivity(InputLanguage.class).setup().get();
        language.findViewById(R.id.change_il).performClick();
        // change_il must start the input method subtype settings screen of the settings package;
        // next must set the same 0x28 root background, and previous must finish.
        Intent settings = shadowOf(language).getNextStartedActivity();
        assertEquals("android.settings.INPUT_METHOD_SUBTYPE_SETTINGS", settings.getAction());
        assertEquals("com.android.settings", settings.getComponent().getPackageName());

        language.findViewById(R.id.next).performClick();
        assertEquals(0x28, ((ColorDrawable) language.findViewById(R.id.root).getBackground()).getColor());

        language.findViewById(R.id.previous).performClick();
        assertTrue(language.isFinishing());
    }

    @Test
    public void locationNextWritesTheOptInsBroadcastsAndFinishesLater() {
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        LocationActivity location = controller.get();
        // Both opt-ins start checked.
        assertTrue(((CheckBox) location.findViewById(R.id.agree_location_sharing)).isChecked());
        assertTrue(((CheckBox) location.findViewById(R.id.agree_use_location)).isChecked());

        location.findViewById(R.id.next_button).performClick();
        // Next with both boxes checked must set the system property to "1" and insert two rows
        // into the partner settings URI, the network opt-in first and the use-location flag
        // second. It must also send the location settings update broadcast.
        assertEquals("1", SystemProperties.get(LocationActivity.PROP_KEY));
        List<ContentValues> inserted = new ArrayList<ContentValues>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(location.getContentResolver()).getInsertStatements()) {
            assertEquals(Uri.parse("content://com.google.settings/partner"), insert.getUri());
            inserted.add(insert.getContentValues());
        }
        assertEquals("1", inserted.get(0).getAsString("network_location_opt_in"));
        assertEquals("1", inserted.get(1).getAsString("use_location_for_services"));
        assertEquals("com.google.android.gsf.settings.GoogleLocationSettings.UPDATE_LOCATION_SETTINGS",
                shadowOf(location.getApplication()).getBroadcastIntents().get(0).getAction());
        // The activity must not finish at once, only after the main looper has been advanced by
        // 700 ms.
        assertFalse(location.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(location.isFinishing());
    }

    @Test
    public void locationChoicesAreSavedAndBothUncheckedFinishesAtOnce() {
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        LocationActivity location = controller.get();
        // Clicking each box unchecks it. With both off, next must finish immediately and write
        // nothing, and a new activity must show both boxes unchecked, so the choices outlive the
        // first instance.
        location.findViewById(R.id.agree_location_sharing).performClick();
        location.findViewById(R.id.agree_use_location).performClick();
        location.findViewById(R.id.next_button).performClick();
        assertTrue(location.isFinishing());
        assertTrue(shadowOf(location.getContentResolver()).getInsertStatements().isEmpty());
        controller.pause().stop().destroy();

        LocationActivity again = Robolectric.buildActivity(LocationActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.agree_location_sharing)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.agree_use_location)).isChecked());
    }

    @Test
    public void locationBackOpensGoogleAccountSetupAndPassesItsResultOn() {
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // With no com.google account, back must be visible and open the account intro screen; the
        // OK result that screen returns must become this activity's result.
        assertEquals(View.VISIBLE, location.findViewById(R.id.back_button).getVisibility());
        location.findViewById(R.id.back_button).performClick();
        Intent setup = shadowOf(location).getNextStartedActivity();
        assertEquals("com.google.android.gsf.login.AccountIntroActivity", setup.getComponent().getClassName());

        shadowOf(location).receiveResult(setup, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
    }

    @Test
    public void locationBackHidesWithAGoogleAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("me@gmail.com", "com.google"));
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // An existing com.google account must hide the back button, leaving it invisible rather
        // than gone.
        assertEquals(View.INVISIBLE, location.findViewById(R.id.back_button).getVisibility());
    }
}
