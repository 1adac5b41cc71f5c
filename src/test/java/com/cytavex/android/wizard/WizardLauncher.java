/*
 * Launches the app the way a home-screen launcher would, then prints which wizard page appears and
 * the text on it. The activity class comes from the package's launcher intent and is built through
 * Robolectric's full lifecycle. The main looper is drained so that posted work has run. The first
 * fragment's view tree is then walked, and every visible TextView is printed.
 */
package com.cytavex.android.wizard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints the page shown; run by the README's start
 * command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardLauncher {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cytavex.android.wizard");
        // The activity class is read from the launcher intent's component rather than named here.
        // If the package declares no launcher activity, getLaunchIntentForPackage returns null and
        // this line throws.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Drains tasks posted during setup, such as a pager page change, so the page read below is
        // the one the user would see.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast assumes the launcher activity is CytavexWizard. Any other launcher activity
        // fails here with ClassCastException.
        CytavexWizard wizard = (CytavexWizard) activity;
        System.out.println("Page " + wizard.mPager.getCurrentItem() + ": "
                + wizard.mAdapter.getItem(wizard.mPager.getCurrentItem()).getClass().getSimpleName());
        print(wizard.getSupportFragmentManager().getFragments().get(0).getView());
    }

    /**
     * Walks the tree depth first and prints each shown TextView, which includes Buttons, indented
     * by two spaces. Hidden text is skipped, and no other kind of leaf view prints anything.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
