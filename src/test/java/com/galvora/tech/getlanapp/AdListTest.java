/*
 * Tests the ad grid screen AdList under Robolectric against the Parse backend the app uses. Each
 * test signs up users, creates their ads, sets the category and gender in Configs statics, starts
 * the screen and waits for its ad array to load. It then checks which ads are listed and what each
 * cell's buttons and links do. Each test draws a random gender of its own, so ads left by other
 * tests or runs don't match its query. Cell contents arrive asynchronously after getView binds
 * them, so checks poll with waitFor instead of asserting at once.
 */
package com.galvora.tech.getlanapp;

import static com.galvora.tech.getlanapp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AdListTest {

    /** A gender of this test's own, so that only its sellers' ads match. */
    private static String gender() {
        // Eight hex characters of a random UUID after "G", e.g. "G3f9a1c2b", keep the value
        // distinct across tests and runs.
        return "G" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static AdList list(String category, String gender) throws Exception {
        // Configs holds these as statics that outlive a test, so both are set on every call and
        // before the screen starts, which is when its query is expected to use them.
        Configs.selectedCategory = category;
        Configs.selectedGender = gender;
        final AdList screen = start(AdList.class, null);
        // The test treats a non-null adsArray as the query having finished, so callers can read it
        // right away.
        waitFor(() -> screen.adsArray != null);
        return screen;
    }

    private static Set<String> ids(AdList screen) {
        Set<String> ids = new HashSet<>();
        // A set makes comparisons ignore the order the query returns ads in.
        for (ParseObject ad : screen.adsArray) ids.add(ad.getObjectId());
        return ids;
    }

    /** The cell of the first ad, once the seller is loaded into it. */
    private static View firstCell(AdList screen) throws Exception {
        GridView grid = (GridView) screen.findViewById(R.id.hCategoriesGridView);
        // Binds position 0 as the grid would, with no view to reuse; the seller's data fills the
        // cell later, so an empty status text means that load hasn't landed yet.
        final View cell = grid.getAdapter().getView(0, null, grid);
        waitFor(() -> ((TextView) cell.findViewById(R.id.textViewStatus)).getText().length() > 0);
        return cell;
    }

    private static int background(View view) {
        // Robolectric's shadow drawable records the resource it was inflated from, which lets
        // tests compare a button's background with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void listsTheChosenCategoryAndGenderLeavingOutWhatTheUserShouldNotSee() throws Exception {
        // The viewer is female and looks for gender x; every other seller is of gender x and looks
        // for women. Each ad except "shown" is excluded for one reason: the viewer's own, another
        // status, reported, hidden, liked, disliked or blocked.
        String x = gender();
        ParseUser viewer = signUp(Configs.GENDER_FEMALE, x);
        ParseObject own = adFor(viewer, Configs.CITAS);
        own.put(Configs.ADS_GENDER, x);
        own.save();
        ParseObject shown = adFor(signUp(x, Configs.GENDER_FEMALE), Configs.CITAS);
        ParseObject otherStatus = adFor(signUp(x, Configs.GENDER_FEMALE), "SOLO SEXO");
        ParseObject reported = adFor(signUp(x, Configs.GENDER_FEMALE), Configs.CITAS);
        reported.put(Configs.ADS_IS_REPORTED, true);
        ParseObject hidden = adFor(signUp(x, Configs.GENDER_FEMALE), Configs.CITAS);
        hidden.put(Configs.ADS_NOT_SHOW, true);
        ParseObject liked = adFor(signUp(x, Configs.GENDER_FEMALE), Configs.CITAS);
        liked.put(Configs.ADS_LIKED_BY, Collections.singletonList(viewer.getObjectId()));
        ParseObject disliked = adFor(signUp(x, Configs.GENDER_FEMALE), Configs.CITAS);
        disliked.put(Configs.ADS_DISLIKED_BY, Collections.singletonList(viewer.getObjectId()));
        // The flags were put after adFor returned, so these four ads are saved again in one batch.
        ParseObject.saveAll(Arrays.asList(reported, hidden, liked, disliked));
        ParseUser blockedUser = signUp(x, Configs.GENDER_FEMALE);
        ParseObject blocked = adFor(blockedUser, Configs.CITAS);
        logIn(viewer);

        // blocked from its details
        AdDetails details = start(AdDetails.class, new Intent().putExtra("objectID", blockedUser.getObjectId()));
        details.findViewById(R.id.adOptionsButt).performClick();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> lastAlert() != null && lastAlert().startsWith("Usuario Bloqueado!"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        // The viewer's blocked list is expected to hold the id of the blocked seller's ad, not of
        // the seller.
        assertEquals(Collections.singletonList(blocked.getObjectId()),
                ParseUser.getQuery().get(viewer.getObjectId()).getList(Configs.USER_HAS_BLOCKED));

        assertEquals(Collections.singleton(shown.getObjectId()), ids(list(Configs.CITAS, x)));
        // Under "ESTOY VIENDO" both the CITAS and the SOLO SEXO ad are listed, while the other
        // exclusions still apply.
        assertEquals(new HashSet<>(Arrays.asList(shown.getObjectId(), otherStatus.getObjectId())),
                ids(list("ESTOY VIENDO", x)));

        // A new random gender has no sellers, so the query is empty and the no-results layout must
        // show.
        AdList none = list(Configs.CITAS, gender());
        assertEquals(View.VISIBLE, none.findViewById(R.id.alNoResultsLayout).getVisibility());
    }

    @Test
    public void likeTogglesTheLikeAndTellsTheSeller() throws Exception {
        String x = gender();
        ParseUser seller = signUp(x, Configs.GENDER_MALE);
        // Gives the seller a device record so pushed() can find the notification sent to them.
        deviceFor(seller);
        final ParseObject ad = adFor(seller, Configs.CITAS);
        ParseUser viewer = signUp(Configs.GENDER_MALE, x);
        View cell = firstCell(list(Configs.CITAS, x));
        View like = cell.findViewById(R.id.buttonLIKE);
        assertEquals(R.drawable.likeme, background(like));

        like.performClick();
        // fetch rereads the ad from the server; its like count reaching 1 is the sign that the
        // like was saved.
        waitFor(() -> ad.fetch().getInt(Configs.ADS_LIKES) == 1);
        assertEquals(R.drawable.liked, background(like));
        assertEquals(Collections.singletonList(viewer.getObjectId()), ad.getList(Configs.ADS_LIKED_BY));
        assertEquals(1, count(Configs.LIKES_CLASS_NAME, Configs.LIKES_CURR_USER, viewer, Configs.LIKES_AD_LIKED, ad));
        // The push and the LIKE activity are written after the count, so they are polled rather
        // than asserted at once.
        waitFor(() -> pushed("Le gustas a alguien <3 ", seller));
        waitFor(() -> count(Configs.ACTIVITY_CLASS_NAME, Configs.ACTIVITY_CURRENT_USER, seller,
                Configs.ACTIVITY_OTHER_USER, viewer, Configs.ACTIVITY_TYPE, "LIKE") == 1);

        // A second click reverses all of it: count back to 0, the liked-by list emptied and the
        // Likes row removed.
        like.performClick();
        waitFor(() -> ad.fetch().getInt(Configs.ADS_LIKES) == 0);
        assertEquals(R.drawable.likeme, background(like));
        assertEquals(Collections.emptyList(), ad.getList(Configs.ADS_LIKED_BY));
        assertEquals(0, count(Configs.LIKES_CLASS_NAME, Configs.LIKES_CURR_USER, viewer, Configs.LIKES_AD_LIKED, ad));
    }

    @Test
    public void holaFromAWomanStartsAnEncryptedChatAndTellsTheSeller() throws Exception {
        String x = gender();
        ParseUser seller = signUp(x, Configs.GENDER_FEMALE);
        deviceFor(seller);
        adFor(seller, Configs.CITAS);
        // Only the last signed-up user views the list, so the "Hola" button is checked for a user
        // with no gender, then a man, then a woman; only the woman sees it.
        signUp(null, null); // no gender set
        assertEquals(View.INVISIBLE, firstCell(list(Configs.CITAS, x)).findViewById(R.id.buttonMessSecret).getVisibility());
        ParseUser man = signUp(Configs.GENDER_MALE, x);
        assertEquals(View.INVISIBLE, firstCell(list(Configs.CITAS, x)).findViewById(R.id.buttonMessSecret).getVisibility());

        ParseUser woman = signUp(Configs.GENDER_FEMALE, x);
        View hola = firstCell(list(Configs.CITAS, x)).findViewById(R.id.buttonMessSecret);
        assertEquals(View.VISIBLE, hola.getVisibility());
        hola.performClick();
        assertEquals("'Hola' enviado!", lastAlert());
        final ParseQuery<ParseObject> chats = ParseQuery.getQuery(Configs.CHATS_CLASS_NAME)
                .whereEqualTo(Configs.CHATS_ID, woman.getObjectId() + seller.getObjectId());
        waitFor(() -> chats.count() == 1);
        // The last message is stored encrypted, so it is compared after decrypting.
        assertEquals("Hola !", decrypt(chats.getFirst().getString(Configs.CHATS_LAST_MESSAGE)));
        waitFor(() -> pushed("@" + woman.getUsername() + " te envio un 'Hola'", seller));
        waitFor(() -> count(Configs.ACTIVITY_CLASS_NAME, Configs.ACTIVITY_CURRENT_USER, seller,
                Configs.ACTIVITY_TYPE, "SECRET") == 1);
    }

    @Test
    public void avatarAndItemOpenTheSellersDetailsAndTheButtonsTheirScreens() throws Exception {
        String x = gender();
        ParseUser seller = signUp(x, Configs.GENDER_MALE);
        ParseObject ad = adFor(seller, Configs.CITAS);
        signUp(Configs.GENDER_MALE, x);
        AdList screen = list(Configs.CITAS, x);
        View cell = firstCell(screen);

        cell.findViewById(R.id.cadImage).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the click just made.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(seller.getObjectId(), details.getStringExtra("objectID"));
        // The avatar passes the seller's id as "objectID" and the ad's id as "objectIDD".
        assertEquals(ad.getObjectId(), details.getStringExtra("objectIDD"));

        GridView grid = (GridView) screen.findViewById(R.id.hCategoriesGridView);
        grid.performItemClick(cell, 0, 0);
        details = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(seller.getObjectId(), details.getStringExtra("objectID"));
        start(AdDetails.class, details); // loads the seller

        // nextScreen gives the class name of the screen the button started.
        screen.findViewById(R.id.inBackButt).performClick();
        assertEquals(Setting.class.getName(), nextScreen(screen));
        screen.findViewById(R.id.inCHATButt).performClick();
        assertEquals(Chats.class.getName(), nextScreen(screen));
    }

    @Test
    public void genderChosenInSettingIsTheOneTheListShows() throws Exception {
        // A woman looking for men, so the male viewer is sure to have at least one female ad to
        // see.
        adFor(signUp(Configs.GENDER_FEMALE, Configs.GENDER_MALE), Configs.CITAS);
        ParseUser viewer = signUp(Configs.GENDER_MALE, Configs.GENDER_MALE);
        // The viewer's own ad must get the new gender-looking value too, which the poll below
        // reads from the server.
        final ParseObject ad = adFor(viewer, Configs.CITAS);
        Setting setting = start(Setting.class, null);
        setting.findViewById(R.id.buttonVerMujeres).performClick();
        assertEquals(AdList.class.getName(), waitForScreen(setting));
        // Setting writes the choice to the static before opening AdList, which the list call below
        // reuses.
        assertEquals(Configs.GENDER_FEMALE, Configs.selectedGender);
        waitFor(() -> Configs.GENDER_FEMALE.equals(ad.fetch().getString(Configs.ADS_GENDER_LOOKING)));
        waitFor(() -> Configs.GENDER_FEMALE.equals(ParseUser.getQuery().get(viewer.getObjectId()).getString(Configs.USER_GENDER_LOOKING)));

        AdList screen = list(Configs.CITAS, Configs.selectedGender);
        assertTrue(screen.adsArray.size() > 0);
        // Every listed ad, not just one, must be from a woman.
        for (ParseObject shown : screen.adsArray) assertEquals(Configs.GENDER_FEMALE, shown.getString(Configs.ADS_GENDER));
    }

    @Test
    public void reportedUserNoLongerShowsInOthersLists() throws Exception {
        String x = gender();
        ParseUser seller = signUp(x, Configs.GENDER_MALE);
        final ParseObject ad = adFor(seller, Configs.CITAS);
        signUp(Configs.GENDER_MALE, x);
        assertEquals(1, list(Configs.CITAS, x).adsArray.size());

        // Reporting the user from ReportAdOrUser must mark the user's ad as reported.
        ReportAdOrUser report = start(ReportAdOrUser.class, new Intent().putExtra("userObjectID", seller.getObjectId()));
        report.findViewById(R.id.buttonReport).performClick();
        waitFor(() -> "¡Gracias! Hemos recibido tu reporte.".equals(lastAlert()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(report.isFinishing());
        assertTrue(ad.fetch().getBoolean(Configs.ADS_IS_REPORTED));

        // A new viewer checks that the reported ad is left out for others too, not only for
        // whoever reported it.
        signUp(Configs.GENDER_FEMALE, x);
        assertEquals(0, list(Configs.CITAS, x).adsArray.size());
    }

    @Test
    public void aReusedCellShowsItsLastAdAndADeletedSellerItsError() throws Exception {
        String x = gender();
        adFor(signUp(x, Configs.GENDER_MALE), Configs.CITAS);
        adFor(signUp(x, Configs.GENDER_MALE), Configs.CITAS);
        signUp(Configs.GENDER_MALE, x);
        AdList screen = list(Configs.CITAS, x);
        final GridView grid = (GridView) screen.findViewById(R.id.hCategoriesGridView);
        // A hidden grid isn't laid out, so no layout pass binds cells while the test does.
        grid.setVisibility(View.GONE); // the test binds the cells itself, as a scroll does
        final Object shown = grid.getAdapter();
        // Reloading puts a new adapter in place; waiting for it to differ from the old one shows
        // the reload finished.
        screen.queryAds(); // loaded again, as when the screen comes back
        waitFor(() -> grid.getAdapter() != shown);
        // the second ad's seller is loaded already, so it fills the cell before the first one's arrives
        final ParseObject firstSeller = ((ParseObject) grid.getAdapter().getItem(0)).getParseObject(Configs.ADS_SELLER_POINTER);
        // Fetching only the second ad's seller ensures its bind completes before the first's,
        // whose seller still has to be fetched.
        ParseObject secondSeller = ((ParseObject) grid.getAdapter().getItem(1)).getParseObject(Configs.ADS_SELLER_POINTER).fetch();
        final View cell = grid.getAdapter().getView(0, null, grid);
        // The same cell is rebound for position 1 while its load for position 0 is still running.
        grid.getAdapter().getView(1, cell, grid); // scrolled: the grid reuses the cell
        waitFor(firstSeller::isDataAvailable);
        // Gives the first seller's late result time to reach the cell; if it did overwrite it, the
        // name check below would fail.
        Thread.sleep(500);
        waitFor(() -> ((TextView) cell.findViewById(R.id.textViewStatus)).getText().length() > 0);
        // The name text is the seller's full name followed by ", " and more.
        assertTrue(((TextView) cell.findViewById(R.id.chCatNameTxt)).getText().toString()
                .startsWith(secondSeller.getString(Configs.USER_FULLNAME) + ", "));

        String y = gender();
        ParseUser gone = signUp(y, Configs.GENDER_MALE);
        adFor(gone, Configs.CITAS);
        // The seller is deleted after the ad is made, so binding its cell fails to load the seller
        // and shows Parse's error message as an alert.
        delete(gone);
        signUp(Configs.GENDER_MALE, y);
        AdList withGone = list(Configs.CITAS, y);
        GridView goneGrid = (GridView) withGone.findViewById(R.id.hCategoriesGridView);
        goneGrid.getAdapter().getView(0, null, goneGrid);
        waitFor(() -> lastAlert() != null);
        assertEquals("Object not found.", lastAlert());
    }
}
