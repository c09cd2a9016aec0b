/*
 * Robolectric tests of AdDetails that set up users and ads through TestSupport helpers. Each test
 * creates a female seller looking for men with a status, one interest, an age, an avatar and a
 * second photo, plus an ad, and then either signs up a male viewer or logs out. It then opens
 * AdDetails with the seller's id. The tests cover the profile shown and the report flow, what a
 * like or a dislike writes and sends, the login offer when nobody is logged in, and the alert
 * shown when the server refuses a save.
 */
package com.galvora.tech.getlanapp;

import static com.galvora.tech.getlanapp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdDetailsTest {

    private ParseUser seller;
    private ParseObject ad;

    /**
     * The argument is used only as a switch: null signs up a new viewer, and anything else logs
     * out, so the screen opens without a logged-in user.
     */
    private AdDetails details(ParseUser viewer) throws Exception {
        seller = signUp(Configs.GENDER_FEMALE, Configs.GENDER_MALE);
        seller.put(Configs.USER_INTEREST1, "CENAR");
        seller.put(Configs.USER_STATUS, "SOLO AMIGOS");
        seller.put(Configs.USER_AGE_REAL, 25);
        // The avatar and the second photo have different widths (120 and 130), so a test can tell
        // which file ended up in which view.
        seller.put(Configs.USER_AVATAR, new ParseFile("avatar.jpg", picture(120, 90)));
        seller.put(Configs.ADS_IMAGE2, new ParseFile("image2.jpg", picture(130, 90)));
        seller.save();
        deviceFor(seller);
        ad = adFor(seller, Configs.CITAS);
        // signUp makes the new viewer the current user, which AdDetails then reads.
        if (viewer == null) signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        else ParseUser.logOut();
        return start(AdDetails.class, new Intent().putExtra("objectID", seller.getObjectId()));
    }

    /**
     * Returning 0 when no bitmap is set lets waitFor keep polling until a download has landed.
     */
    private static int width(AdDetails screen, int id) {
        ImageView view = (ImageView) screen.findViewById(id);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void showsTheUsersProfileAndOpensTheReport() throws Exception {
        AdDetails screen = details(null);
        // The expected title is the full name, a comma, two spaces and the age, for example
        // "<name>,  25".
        assertEquals(seller.getString(Configs.USER_FULLNAME) + ",  25", ((TextView) screen.findViewById(R.id.adTitleTxt)).getText().toString());
        assertEquals("SOLO AMIGOS", ((TextView) screen.findViewById(R.id.textViewStatus)).getText().toString());
        // interest1 has a value and gets the rounded_details background; interest2 was never set
        // and shows the grey color instead.
        assertEquals(R.drawable.rounded_details, shadowOf(screen.findViewById(R.id.adInt1).getBackground()).getCreatedFromResId());
        assertEquals(screen.getResources().getColor(R.color.colorGrey),
                ((ColorDrawable) screen.findViewById(R.id.adInt2).getBackground()).getColor());
        // The photos download in the background, so waitFor polls for both widths. image3 was
        // never set, so its drawable holds a null bitmap.
        waitFor(() -> width(screen, R.id.adImg1) == 120 && width(screen, R.id.adImg2) == 130);
        assertEquals(null, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.adImg3)).getDrawable()).getBitmap());

        screen.findViewById(R.id.adOptionsButt).performClick();
        // In the options dialog the positive button opens the report screen, while the negative
        // one at the block test blocks the seller.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReportAdOrUser.class.getName(), report.getComponent().getClassName());
        assertEquals(seller.getObjectId(), report.getStringExtra("userObjectID"));
    }

    @Test
    public void likeIsSavedAndTellsTheSeller() throws Exception {
        AdDetails screen = details(null);
        ParseUser viewer = ParseUser.getCurrentUser();
        screen.findViewById(R.id.buttonLIKEE).performClick();
        // ad.fetch() reloads the ad on every poll, so the counter is read from the server.
        waitFor(() -> ad.fetch().getInt(Configs.ADS_LIKES) == 1);
        assertEquals(Collections.singletonList(viewer.getObjectId()), ad.getList(Configs.ADS_LIKED_BY));
        assertEquals(R.drawable.lovp, shadowOf(screen.findViewById(R.id.buttonLIKEE).getBackground()).getCreatedFromResId());
        assertEquals(1, count(Configs.LIKES_CLASS_NAME, Configs.LIKES_CURR_USER, viewer, Configs.LIKES_AD_LIKED, ad));
        // The push text must match exactly, including its trailing space.
        waitFor(() -> pushed("Le gustas a alguien <3 ", seller));
        waitFor(() -> count(Configs.ACTIVITY_CLASS_NAME, Configs.ACTIVITY_CURRENT_USER, seller,
                Configs.ACTIVITY_TYPE, "LIKE") == 1);
    }

    @Test
    public void dislikeIsSavedAndCloses() throws Exception {
        AdDetails screen = details(null);
        ParseUser viewer = ParseUser.getCurrentUser();
        screen.findViewById(R.id.buttonCancel).performClick();
        // A dislike closes the details screen, which is what isFinishing waits for.
        waitFor(screen::isFinishing);
        assertEquals(1, ad.fetch().getInt(Configs.ADS_DISLIKES));
        assertEquals(Collections.singletonList(viewer.getObjectId()), ad.getList(Configs.ADS_DISLIKED_BY));
        assertEquals(1, count(Configs.DISLIKES_CLASS_NAME, Configs.DISLIKES_CURR_USER, viewer, Configs.DISLIKES_AD_LIKED, ad));
        waitFor(() -> count(Configs.ACTIVITY_CLASS_NAME, Configs.ACTIVITY_CURRENT_USER, seller,
                Configs.ACTIVITY_TYPE, "DISLIKE") == 1);
    }

    @Test
    public void likeAndDislikeWithoutLoginOfferLogin() throws Exception {
        // Passing a non-null user makes details() log out, so both buttons meet a logged-out
        // viewer.
        AdDetails screen = details(ParseUser.getCurrentUser());
        String offer = "Debes iniciar sesión para encontrar a la persona adecuada. ¿Quieres iniciar sesión ahora?";
        screen.findViewById(R.id.buttonLIKEE).performClick();
        assertEquals(offer, lastAlert());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Login.class.getName(), nextScreen(screen));
        screen.findViewById(R.id.buttonCancel).performClick();
        assertEquals(offer, lastAlert());
        // Without a login the dislike writes no Dislikes row and leaves the screen open.
        assertEquals(0, count(Configs.DISLIKES_CLASS_NAME, Configs.DISLIKES_AD_LIKED, ad));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aBlockTheServerRefusesShowsItsError() throws Exception {
        AdDetails screen = details(null);
        ParseUser viewer = ParseUser.getCurrentUser();
        // the viewer's account is read-only on the server
        rest("PUT", "users/" + viewer.getObjectId(), "{\"ACL\":{\"*\":{\"read\":true}}}");
        screen.findViewById(R.id.adOptionsButt).performClick();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> lastAlert() != null);
        assertEquals("Permission denied", lastAlert());
        // The list read back from the server is still the empty one created at signup, so nothing
        // was blocked.
        assertEquals(Collections.emptyList(), ParseUser.getQuery().get(viewer.getObjectId()).getList(Configs.USER_HAS_BLOCKED));
    }
}
