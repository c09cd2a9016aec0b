/*
 * Tests MyAdRequest, the owner's list of likes received on their ad. likesReceived builds the
 * shared fixture in the fields owner, first, last and ad: an owner with an ad, two likers who each
 * save a Like row that points to it, then the owner as current user again. Accept and reject on a
 * row each save a request-change row, send a push, log an activity entry and remove one like,
 * which the tests confirm by counting rows on the server. The final test rebinds one row view to a
 * second position to show that late user loads do not overwrite it.
 */
package com.galvora.tech.getlanapp;

import static com.galvora.tech.getlanapp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /**
     * first likes before last and has a 64-pixel avatar against last's 76, so avatar width tells
     * the two rows apart.
     */
    private ParseUser owner, first, last;
    private ParseObject ad;

    /** Two users like the owner's ad, one after the other; the owner opens the likes received. */
    private MyAdRequest likesReceived() throws Exception {
        owner = signUp(Configs.GENDER_FEMALE, Configs.GENDER_MALE);
        ad = adFor(owner, Configs.CITAS);
        first = liker(64);
        last = liker(76);
        // Makes the owner the current user again after the likers were signed up.
        logIn(owner);
        final MyAdRequest screen = start(MyAdRequest.class, null);
        // A non-null requestArray means the screen's query for likes has returned.
        waitFor(() -> screen.requestArray != null);
        return screen;
    }

    private ParseUser liker(int avatarSize) throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        user.put(Configs.USER_AVATAR, new ParseFile("avatar.jpg", picture(avatarSize, avatarSize)));
        user.save();
        deviceFor(user);
        // Each like points to ad, so ad must be set before liker is called.
        ParseObject like = new ParseObject(Configs.LIKES_CLASS_NAME);
        like.put(Configs.LIKES_CURR_USER, user);
        like.put(Configs.LIKES_AD_LIKED, ad);
        like.save();
        return user;
    }

    /** The cell of the newest like, once its user is loaded into it. */
    private static View firstCell(MyAdRequest screen) throws Exception {
        // Binds row 0 with a fresh view and waits until its name is filled, which means that row's
        // liker has loaded.
        ListView list = (ListView) screen.findViewById(R.id.solicitudListView);
        final View cell = list.getAdapter().getView(0, null, list);
        waitFor(() -> ((TextView) cell.findViewById(R.id.solicitudNombreProduct)).getText().length() > 0);
        return cell;
    }

    private int likesLeft() throws Exception {
        // Runs two seconds of main-looper time so scheduled work finishes, then counts the Like
        // rows still pointing to the ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return count(Configs.LIKES_CLASS_NAME, Configs.LIKES_AD_LIKED, ad);
    }

    @Test
    public void listsWhoLikedMeNewestFirstAndOpensTheirDetails() throws Exception {
        MyAdRequest screen = likesReceived();
        // Newest first: row 0 belongs to last and row 1 to first.
        assertEquals(2, screen.requestArray.size());
        ListView list = (ListView) screen.findViewById(R.id.solicitudListView);
        final View cell = list.getAdapter().getView(0, null, list), older = list.getAdapter().getView(1, null, list);
        Thread.sleep(1000); // the list binds both rows at once, and both likers arrive before the first avatar
        // each row shows its own liker's avatar
        waitFor(() -> width((ImageView) cell.findViewById(R.id.solicitudImage)) == 76
                && width((ImageView) older.findViewById(R.id.solicitudImage)) == 64);
        assertEquals(last.getString(Configs.USER_FULLNAME),
                ((TextView) cell.findViewById(R.id.solicitudNombreProduct)).getText().toString());
        // Both the name and the avatar open AdDetails with the liker's id in objectID.
        cell.findViewById(R.id.solicitudNombreProduct).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(last.getObjectId(), details.getStringExtra("objectID"));
        cell.findViewById(R.id.solicitudImage).performClick();
        assertEquals(last.getObjectId(), shadowOf(screen).getNextStartedActivity().getStringExtra("objectID"));

        List<ParseObject> before = screen.requestArray;
        // Refresh replaces requestArray with a new list, so the wait compares identity rather than
        // contents.
        screen.findViewById(R.id.solicitudRefreshButt).performClick();
        waitFor(() -> screen.requestArray != before);
        assertNotSame(before, screen.requestArray);
        assertEquals(2, screen.requestArray.size());
    }

    @Test
    public void noLikesShowsNoDates() throws Exception {
        // An ad with no likes gives the error_no_citas alert.
        adFor(signUp(Configs.GENDER_FEMALE, Configs.GENDER_MALE), Configs.CITAS);
        MyAdRequest screen = start(MyAdRequest.class, null);
        waitFor(() -> lastAlert() != null);
        assertEquals(screen.getString(R.string.error_no_citas), lastAlert());
    }

    @Test
    public void acceptMatchesStartsTheChatAndOpensIt() throws Exception {
        MyAdRequest screen = likesReceived();
        firstCell(screen).findViewById(R.id.btnAcceptSolicitud).performClick();
        Intent inbox = null;
        // The first screen started after accepting must be the Inbox for the liker.
        while (inbox == null) {
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            inbox = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(Inbox.class.getName(), inbox.getComponent().getClassName());
        assertEquals(last.getObjectId(), inbox.getStringExtra("sellerObjectID"));
        // Exactly one ACCEPTADO request-change row links owner to last.
        assertEquals(1, count(Configs.REQUEST_CHANGE_ADS_CLASS, Configs.REQUEST_CHANGE_CURRENT_USER, owner,
                Configs.REQUEST_CHANGE_USER, last, Configs.REQUEST_CHANGE_ADS_MESSAGE, "ACCEPTADO"));
        // The chat id is the owner's id followed by the liker's id, and its last message decrypts
        // to " MATCH " with its spaces.
        ParseObject chat = ParseQuery.getQuery(Configs.CHATS_CLASS_NAME)
                .whereEqualTo(Configs.CHATS_ID, owner.getObjectId() + last.getObjectId()).getFirst();
        assertEquals(" MATCH ", decrypt(chat.getString(Configs.CHATS_LAST_MESSAGE)));
        waitFor(() -> pushed("<3 MATCH <3", last));
        waitFor(() -> count(Configs.ACTIVITY_CLASS_NAME, Configs.ACTIVITY_CURRENT_USER, last,
                Configs.ACTIVITY_TYPE, "LIKE_ACEPTADO") == 1);
        // Accepting removes the accepted like, leaving first's like.
        waitFor(() -> likesLeft() == 1);
    }

    @Test
    public void rejectIsSavedToldAndRemovesTheLike() throws Exception {
        MyAdRequest screen = likesReceived();
        firstCell(screen).findViewById(R.id.btnRejectSolicitud).performClick();
        waitFor(() -> lastAlert() != null);
        // The alert appends the liker's username to the rejected text.
        assertEquals(screen.getString(R.string.src_rejected) + last.getUsername(), lastAlert());
        assertEquals(1, count(Configs.REQUEST_CHANGE_ADS_CLASS, Configs.REQUEST_CHANGE_USER, last,
                Configs.REQUEST_CHANGE_ADS_MESSAGE, "RECHAZADO"));
        // The push to last starts with "@" and the owner's username.
        waitFor(() -> pushed("@" + owner.getUsername() + screen.getString(R.string.src_reject_push), last));
        waitFor(() -> count(Configs.ACTIVITY_CLASS_NAME, Configs.ACTIVITY_CURRENT_USER, last,
                Configs.ACTIVITY_TYPE, "LIKE_RECHAZADO") == 1);
        waitFor(() -> likesLeft() == 1);
        // The like left is first's, so only the rejected one was removed.
        assertEquals(1, count(Configs.LIKES_CLASS_NAME, Configs.LIKES_CURR_USER, first));
    }

    @Test
    public void aReusedRowActsOnItsLastRequestAndADeletedLikerShowsTheError() throws Exception {
        MyAdRequest screen = likesReceived();
        screen.requestArray = reloaded(screen.requestArray);
        // the older like's user is loaded already, so it fills the row before the newer one's arrives
        final ParseObject newerLiker = screen.requestArray.get(0).getParseObject(Configs.LIKES_CURR_USER);
        // Only the older like's user is loaded, so its data is ready before the newer liker
        // arrives.
        screen.requestArray.get(1).getParseObject(Configs.LIKES_CURR_USER).fetch();
        ListView list = (ListView) screen.findViewById(R.id.solicitudListView);
        final View row = list.getAdapter().getView(0, null, list);
        // The same row view is bound to position 0 and then to position 1, so position 0's load is
        // still running when the row is reused.
        list.getAdapter().getView(1, row, list); // scrolled: the list reuses the row
        waitFor(newerLiker::isDataAvailable);
        // Leaves time for position 0's late result; the row must still show first, the last
        // position bound to it.
        Thread.sleep(500);
        waitFor(() -> ((TextView) row.findViewById(R.id.solicitudNombreProduct)).getText().length() > 0);
        assertEquals(first.getString(Configs.USER_FULLNAME),
                ((TextView) row.findViewById(R.id.solicitudNombreProduct)).getText().toString());
        // Reject acts on the request of the last position bound to the row, first's.
        row.findViewById(R.id.btnRejectSolicitud).performClick();
        waitFor(() -> lastAlert() != null);
        assertEquals(screen.getString(R.string.src_rejected) + first.getUsername(), lastAlert());
        lastAlertDismiss();

        // first is deleted before the refresh, so binding first's like at row 1 reports "Object
        // not found.".
        delete(first);
        screen.findViewById(R.id.solicitudRefreshButt).performClick();
        final List<ParseObject> before = screen.requestArray;
        waitFor(() -> screen.requestArray != before);
        list.getAdapter().getView(1, null, list);
        waitFor(() -> lastAlert() != null);
        assertEquals("Object not found.", lastAlert());
    }
}
