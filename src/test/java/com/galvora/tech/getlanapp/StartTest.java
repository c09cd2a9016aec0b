/*
 * Robolectric tests of how the app starts. Launching the manifest's launcher after logout must
 * leave a current user and open Login. A signed-up user without gender or profile flag is sent
 * from MainActivity to Firstname, while a complete profile stays on MainActivity, whose dating
 * button opens Dating.
 */
package com.galvora.tech.getlanapp;

import static com.galvora.tech.getlanapp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The app's start (README): the manifest's launcher, through Configs, on a fresh install. */
    @Test
    public void launch() throws Exception {
        // Clears any user left by an earlier test, so the launch starts as a fresh install.
        ParseUser.logOut();
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Configs);
        // Takes the launcher from the manifest rather than naming a class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertNotNull(ParseUser.getCurrentUser());
        String opened = nextScreen(launcher);
        System.out.println("Launcher " + launcher.getClass().getSimpleName() + " opened " + opened);
        assertEquals(Login.class.getName(), opened);
    }

    @Test
    public void incompleteProfileOpensFirstnameAndCompleteOneSeesHome() throws Exception {
        // With a null gender, signUp leaves USER_PROFILE_COMPLETE unset.
        signUp(null, null);
        assertEquals(Firstname.class.getName(), nextScreen(start(MainActivity.class, null)));

        signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        MainActivity home = start(MainActivity.class, null);
        // selectedGender holds the looked-for gender: a male looking for female gives female.
        assertEquals(Configs.GENDER_FEMALE, Configs.selectedGender);
        home.findViewById(R.id.buttonDating).performClick();
        assertEquals(Dating.class.getName(), nextScreen(home));
    }
}
