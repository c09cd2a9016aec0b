/*
 * Drives the sign-up chain of Login, Firstname, Birthday and Gendermio. Each test checks that a
 * screen's button opens the next screen, that the field it saves is on the Parse user, and what
 * alert text bad input shows. typeIn starts a fresh Login with both fields filled. The login tests
 * call ParseUser.logOut before each attempt, so every attempt begins without a session. Stored
 * values are read back with a server query rather than from the local user object.
 */
package com.galvora.tech.getlanapp;

import static com.galvora.tech.getlanapp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Each call starts a new Login activity, so the same credentials can be typed again after a
     * logout.
     */
    private Login typeIn(String username, String password) {
        Login login = start(Login.class, null);
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        return login;
    }

    @Test
    public void signUpThenLogInAgainAndWrongPasswordShowsParseError() throws Exception {
        // "n" plus the first 12 characters of a random UUID, which include its first hyphen, makes
        // a 13-character name unlikely to clash with existing users.
        final String name = "n" + UUID.randomUUID().toString().substring(0, 12);
        ParseUser.logOut();
        final Login signUp = typeIn(name, "clave");
        signUp.findViewById(R.id.buttonSignUp).performClick();
        assertEquals(MainActivity.class.getName(), waitForScreen(signUp));
        ParseUser stored = ParseUser.getQuery().whereEqualTo(Configs.USER_USERNAME, name).getFirst();
        // A new account starts with an empty blocked list, not a missing one.
        assertEquals(Collections.emptyList(), stored.getList(Configs.USER_HAS_BLOCKED));
        // Polls the installations REST endpoint, filtered by a where clause on userID, until the
        // new user's id appears; the JSON clause is URL-encoded because it holds quotes and
        // braces.
        waitFor(() -> rest("GET", "installations?where=" + URLEncoder.encode(
                "{\"userID\":\"" + stored.getObjectId() + "\"}", "UTF-8"), null).contains(stored.getObjectId()));

        ParseUser.logOut();
        final Login again = typeIn(name, "clave");
        again.findViewById(R.id.buttonLogin).performClick();
        assertEquals(MainActivity.class.getName(), waitForScreen(again));
        // Logging in again must restore the same user object id.
        assertEquals(stored.getObjectId(), ParseUser.getCurrentUser().getObjectId());

        ParseUser.logOut();
        Login wrong = typeIn(name, "otra");
        wrong.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> lastAlert() != null);
        // The Parse error text is shown verbatim, and no screen is started.
        assertEquals("Invalid username/password.", lastAlert());
        assertNull(nextScreen(wrong));
    }

    @Test
    public void takenNameShowsParseError() throws Exception {
        // The signed-up user supplies a name that already exists, so signing up with it again must
        // fail.
        ParseUser taken = signUp(null, null);
        ParseUser.logOut();
        Login login = typeIn(taken.getUsername(), "clave");
        login.findViewById(R.id.buttonSignUp).performClick();
        waitFor(() -> lastAlert() != null);
        assertEquals("Account already exists for this username.", lastAlert());
    }

    @Test
    public void firstnameSavesNameAndOpensBirthdayButNotWhenEmpty() throws Exception {
        ParseUser user = signUp(null, null);
        final Firstname screen = start(Firstname.class, null);
        // With the name left empty, the click alerts at once and starts no screen.
        screen.findViewById(R.id.buttonNexFN).performClick();
        assertEquals(screen.getString(R.string.error_nombreCompleto), lastAlert());
        assertNull(nextScreen(screen));

        ((EditText) screen.findViewById(R.id.editTextNombreCom)).setText("Ana Pérez");
        screen.findViewById(R.id.buttonNexFN).performClick();
        assertEquals(Birthday.class.getName(), waitForScreen(screen));
        assertEquals("Ana Pérez", ParseUser.getQuery().get(user.getObjectId()).getString(Configs.USER_FULLNAME));
    }

    /**
     * Picks a date the given years and months before today. It confirms with the positive button
     * and idles the main looper so the date callback runs before the continue button is clicked.
     */
    private void pickBirthday(Birthday screen, int years, int months) {
        screen.findViewById(R.id.textviewCumpleanos).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        date.add(Calendar.MONTH, -months);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.buttonBirthday).performClick();
    }

    @Test
    public void birthdaySavesTheAgeFromThe18thBirthdayAndRefusesYounger() throws Exception {
        ParseUser user = signUp(null, null);
        // The birthday is removed so the null check below proves that the refused pick saved
        // nothing.
        user.remove(Configs.USER_BIRTHDAY);
        user.save();
        final Birthday child = start(Birthday.class, null);
        // 17 years 10 months is two months short of 18, which must be refused.
        pickBirthday(child, 17, 10);
        assertEquals(child.getString(R.string.error_edad_suficiente), lastAlert());
        assertNull(ParseUser.getQuery().get(user.getObjectId()).getString(Configs.USER_BIRTHDAY));

        final Birthday adult = start(Birthday.class, null);
        // Exactly 18 years ago today is accepted, so the limit is inclusive.
        pickBirthday(adult, 18, 0);
        assertEquals(Gendermio.class.getName(), waitForScreen(adult));
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals(18, stored.getInt(Configs.USER_AGE_REAL));
        // The stored birthday begins with its year and a hyphen, where the year is the current
        // year minus 18.
        assertTrue(stored.getString(Configs.USER_BIRTHDAY).startsWith((Calendar.getInstance().get(Calendar.YEAR) - 18) + "-"));
    }

    @Test
    public void gendermioSavesBothGendersButAlertsWhenOneIsMissing() throws Exception {
        ParseUser user = signUp(null, null);
        final Gendermio screen = start(Gendermio.class, null);
        screen.findViewById(R.id.radioMujer).performClick();
        // Only the user's own gender is chosen, so the screen alerts instead of moving on.
        screen.findViewById(R.id.buttonNextGender).performClick();
        assertEquals("Elige tu género y el que buscas.", lastAlert());

        screen.findViewById(R.id.radioBuscoHombre).performClick();
        // With both choices made, the genders are saved and ProfilePicture opens.
        screen.findViewById(R.id.buttonNextGender).performClick();
        assertEquals(ProfilePicture.class.getName(), waitForScreen(screen));
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals(Configs.GENDER_FEMALE, stored.getString(Configs.USER_GENDER));
        assertEquals(Configs.GENDER_MALE, stored.getString(Configs.USER_GENDER_LOOKING));
    }
}
