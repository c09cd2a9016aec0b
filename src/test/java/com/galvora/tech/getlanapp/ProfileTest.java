/*
 * Covers the profile screens against the Parse backend. ProfilePicture's finish button saves the
 * profile, marks it complete and creates a CITAS ad. ProfileView's buttons open other screens for
 * a logged-in user and Login for an anonymous one. EditProfile toggles visibility, gender and
 * interest buttons whose background colour follows the saved value. Photos added in ManagePhotos
 * are later shown by AdDetails to another user. The picture tests build their activity through an
 * ActivityController, which is passed to pickPicture in the camera case so that the recreated
 * instance is reached afterwards.
 */
package com.galvora.tech.getlanapp;

import static com.galvora.tech.getlanapp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Casts the background to ColorDrawable, so it only works for views whose background is a
     * plain colour, as the buttons checked here are.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void profilePictureFromGalleryAndCameraThenEmpezarSavesProfileAndAd() throws Exception {
        ParseUser user = signUp(Configs.GENDER_FEMALE, Configs.GENDER_MALE);
        user.put(Configs.USER_BIRTHDAY, birthdayBack(25, 0));
        // profile-complete starts false, so the final check proves the finish button sets it.
        user.put(Configs.USER_PROFILE_COMPLETE, false);
        user.save();
        ActivityController<ProfilePicture> controller = Robolectric.buildActivity(ProfilePicture.class).setup();
        // Clicking before any picture is chosen shows the apicleast alert.
        controller.get().findViewById(R.id.buttonEMPEZAR).performClick();
        assertEquals(controller.get().getString(R.string.apicleast), lastAlert());

        // Gallery path (false); the chosen 100-pixel-wide picture must be displayed.
        pickPicture(controller.get(), R.id.buttonFOTO, false);
        assertEquals(100, width((ImageView) controller.get().findViewById(R.id.imageViewFoto)));
        // the system recreates the screen while the camera is in front
        pickPicture(controller.get(), R.id.buttonFOTO, true, controller);
        // The instance is read from the controller again, since the one used before the camera was
        // replaced.
        final ProfilePicture screen = controller.get();
        assertEquals(100, width((ImageView) screen.findViewById(R.id.imageViewFoto)));

        screen.findViewById(R.id.buttonEMPEZAR).performClick();
        assertEquals(MainActivity.class.getName(), waitForScreen(screen));
        // The new ad is found through its seller pointer to this user.
        final ParseQuery<ParseObject> adQuery = ParseQuery.getQuery(Configs.ADS_CLASS_NAME)
                .whereEqualTo(Configs.ADS_SELLER_POINTER, user);
        // The ad's age is polled until it is 25, matching a birthday exactly 25 years back.
        waitFor(() -> adQuery.getFirst().getInt(Configs.ADS_AGE_REAL) == 25);
        ParseObject ad = adQuery.getFirst();
        // The new ad starts in CITAS, copies both genders from the user, and has empty liked and
        // disliked lists.
        assertEquals(Configs.CITAS, ad.getString(Configs.ADS_STATUS));
        assertEquals(Configs.GENDER_FEMALE, ad.getString(Configs.ADS_GENDER));
        assertEquals(Configs.GENDER_MALE, ad.getString(Configs.ADS_GENDER_LOOKING));
        assertEquals(Collections.emptyList(), ad.getList(Configs.ADS_LIKED_BY));
        assertEquals(Collections.emptyList(), ad.getList(Configs.ADS_DISLIKED_BY));
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertNotNull(stored.getParseFile(Configs.USER_AVATAR));
        // Interests 1 and 6 hold the default values the screen saves with the profile.
        assertEquals("CENAR", stored.getString(Configs.USER_INTEREST1));
        assertEquals("AMO 69", stored.getString(Configs.USER_INTEREST6));
        assertTrue(stored.getBoolean(Configs.USER_PROFILE_COMPLETE));
        waitFor(() -> ParseUser.getQuery().get(user.getObjectId()).getInt(Configs.USER_AGE_REAL) == 25);
    }

    @Test
    public void profileViewShowsAvatarAndOpensItsScreens() throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        // A 120-pixel-wide avatar, so a width of 120 shows it was loaded from the saved file.
        user.put(Configs.USER_AVATAR, new ParseFile("avatar.jpg", picture(120, 90)));
        user.save();
        ProfileView screen = start(ProfileView.class, null);
        ImageView avatar = (ImageView) screen.findViewById(R.id.imageViewFotoPerfil);
        waitFor(() -> width(avatar) == 120);
        screen.findViewById(R.id.buttonEditarP).performClick();
        assertEquals(EditProfile.class.getName(), nextScreen(screen));
        screen.findViewById(R.id.buttonManageF).performClick();
        assertEquals(ManagePhotos.class.getName(), nextScreen(screen));
        screen.findViewById(R.id.buttonHome).performClick();
        // Home finishes the screen instead of starting another one.
        assertTrue(screen.isFinishing());

        ParseUser.logOut();
        ProfileView anonymous = start(ProfileView.class, null);
        anonymous.findViewById(R.id.buttonEditarP).performClick();
        // Logged out, both edit and manage buttons lead to Login.
        assertEquals(Login.class.getName(), nextScreen(anonymous));
        anonymous.findViewById(R.id.buttonManageF).performClick();
        assertEquals(Login.class.getName(), nextScreen(anonymous));
    }

    @Test
    public void editProfileShowsAndSavesVisibilityGenderAndInterests() throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        // Interest 1 is preset, so INT1 starts in the primary colour while INT2 starts grey.
        user.put(Configs.USER_INTEREST1, "CENAR");
        user.save();
        final ParseObject ad = adFor(user, Configs.CITAS);
        EditProfile screen = start(EditProfile.class, null);
        int primary = screen.getResources().getColor(R.color.colorPrimary);
        int grey = screen.getResources().getColor(R.color.colorGrey);
        assertEquals(primary, color(screen.findViewById(R.id.buttonINT1)));
        assertEquals(grey, color(screen.findViewById(R.id.buttonINT2)));
        assertEquals(primary, color(screen.findViewById(R.id.buttonHOMBRE)));
        Switch visible = (Switch) screen.findViewById(R.id.switchLana);
        // Checked means visible; turning it off writes not-show true on both the ad and the user.
        assertTrue(visible.isChecked());

        visible.performClick();
        waitFor(() -> ad.fetch().getBoolean(Configs.ADS_NOT_SHOW));
        waitFor(() -> ParseUser.getQuery().get(user.getObjectId()).getBoolean(Configs.USER_NOT_SHOW));

        screen.findViewById(R.id.buttonMUJER).performClick();
        waitFor(() -> Configs.GENDER_FEMALE.equals(ParseUser.getQuery().get(user.getObjectId()).getString(Configs.USER_GENDER)));

        View int1 = screen.findViewById(R.id.buttonINT1);
        View int2 = screen.findViewById(R.id.buttonINT2);
        // Clicking a selected interest clears it to "" and turns it grey; clicking an unselected
        // one stores its label, "SEXTING" for INT2, and turns it primary.
        int1.performClick();
        waitFor(() -> color(int1) == grey);
        int2.performClick();
        waitFor(() -> color(int2) == primary);
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals("", stored.getString(Configs.USER_INTEREST1));
        assertEquals("SEXTING", stored.getString(Configs.USER_INTEREST2));
        // INT3 was never clicked and reads as an empty string.
        assertEquals("", stored.getString(Configs.USER_INTEREST3));
    }

    @Test
    public void managePhotosReplacesPhotosTwoAndThreeThatAdDetailsShows() throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        ActivityController<ManagePhotos> controller = Robolectric.buildActivity(ManagePhotos.class).setup();
        pickPicture(controller.get(), R.id.buttonFoto2, false);
        // Camera path with recreation; the saved photo 3 must then appear in the recreated screen.
        pickPicture(controller.get(), R.id.buttonFoto3, true, controller);
        final ManagePhotos screen = controller.get();
        waitFor(() -> width((ImageView) screen.findViewById(R.id.imageViewFoto3)) == 100);
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        // Both photos are stored on the user row under the ad image keys.
        assertNotNull(stored.getParseFile(Configs.ADS_IMAGE2));
        assertNotNull(stored.getParseFile(Configs.ADS_IMAGE3));

        signUp(Configs.GENDER_FEMALE, Configs.GENDER_MALE);
        // A second user opens the first user's details by passing the first user's id in the
        // objectID extra.
        AdDetails details = start(AdDetails.class, new android.content.Intent().putExtra("objectID", user.getObjectId()));
        waitFor(() -> width((ImageView) details.findViewById(R.id.adImg2)) == 100
                && width((ImageView) details.findViewById(R.id.adImg3)) == 100);
    }
}
