package com.cytavex.android.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CytavexWizardTest {

    @Test
    public void startShowsWelcomeAndPreparesTheDevice() throws Exception {
        CytavexWizard wizard = Robolectric.buildActivity(CytavexWizard.class).setup().get();

        assertEquals(0, wizard.mPager.getCurrentItem());
        assertTrue(wizard.findViewById(R.id.next).isShown());
        assertEquals(1, Settings.Secure.getInt(wizard.getContentResolver(), Settings.Global.DEVICE_PROVISIONED));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
