/*
 * Tests the chat list screen Chats and the conversation screen Inbox under Robolectric against the
 * Parse backend. Helpers create users with avatars, chat records and messages encrypted the way
 * the tests' decrypt reads them back, each keyed by the sender's id followed by the receiver's.
 * Tests open the screens, bind list cells by calling the adapters' getView, and poll for results
 * that load asynchronously. Inbox screens are built through ActivityController and kept in a list
 * so that the @After method destroys any still alive, which stops their timers before the next
 * test.
 */
package com.galvora.tech.getlanapp;

import static com.galvora.tech.getlanapp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The latest Inbox controller; pickPicture may recreate the activity, so tests re-read
     * inbox.get() afterwards.
     */
    private ActivityController<Inbox> inbox;
    /**
     * Every Inbox controller opened in the test, for cleanup in closeInboxes.
     */
    private final List<ActivityController<Inbox>> opened = new ArrayList<>();

    @After
    public void closeInboxes() {
        for (ActivityController<Inbox> screen : opened) { // as the system does with closed screens; it stops their timers
            // The timer test destroys its own inbox, so destroyed screens are skipped.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    /**
     * Each user gets an 80x80 avatar; any ids given become the user's blocked list.
     */
    private static ParseUser user(Object... blocked) throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        user.put(Configs.USER_AVATAR, new ParseFile("avatar.jpg", picture(80, 80)));
        // With no ids the blocked field isn't set at all.
        if (blocked.length > 0) user.put(Configs.USER_HAS_BLOCKED, java.util.Arrays.asList(blocked));
        user.save();
        return user;
    }

    private static void chat(ParseUser me, ParseUser other, String text) throws Exception {
        ParseObject chat = new ParseObject(Configs.CHATS_CLASS_NAME);
        chat.put(Configs.CHATS_USER_POINTER, me);
        chat.put(Configs.CHATS_OTHER_USER, other);
        // Whoever comes first in the id began the chat, which is how the tests model a chat
        // started by the other user.
        chat.put(Configs.CHATS_ID, me.getObjectId() + other.getObjectId());
        chat.put(Configs.CHATS_LAST_MESSAGE, encrypt(text));
        chat.save();
    }

    private static void message(ParseUser from, ParseUser to, String text) throws Exception {
        message(from, to, text, null);
    }

    /** A message as Inbox stores it; with an image, as a picture is sent. */
    private static void message(ParseUser from, ParseUser to, String text, byte[] image) throws Exception {
        ParseObject message = new ParseObject(Configs.INBOX_CLASS_NAME);
        if (image != null) message.put(Configs.INBOX_IMAGE, new ParseFile("image.jpg", image));
        message.put(Configs.INBOX_SENDER, from);
        message.put(Configs.INBOX_RECEIVER, to);
        // The same key sent() queries, so sent(me, other) counts only messages from me to other.
        message.put(Configs.INBOX_INBOX_ID, from.getObjectId() + to.getObjectId());
        message.put(Configs.INBOX_MESSAGE, encrypt(text));
        message.save();
    }

    private static String encrypt(String text) throws Exception {
        // The key is the SHA-256 of CRYPTO_KEY cut to 32 characters, with the iv from Configs.
        return new CryptLib().encrypt(text, CryptLib.SHA256(Configs.CRYPTO_KEY, 32), Configs.CRYPTO_iv);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static View cell(ListView list, int position, int filledId) throws Exception {
        final View cell = list.getAdapter().getView(position, null, list);
        // Polls until the given text view is filled, the sign that the cell's asynchronously
        // loaded data has been bound.
        waitFor(() -> text(cell, filledId).length() > 0);
        return cell;
    }

    private Inbox openInbox(ParseUser other) throws Exception {
        // setup drives the screen through create, start and resume; the other user's id travels as
        // "sellerObjectID".
        inbox = Robolectric.buildActivity(Inbox.class, new Intent().putExtra("sellerObjectID", other.getObjectId())).setup();
        opened.add(inbox);
        waitFor(() -> inbox.get().inboxArray != null);
        return inbox.get();
    }

    private ParseQuery<ParseObject> sent(ParseUser me, ParseUser other) {
        return ParseQuery.getQuery(Configs.INBOX_CLASS_NAME)
                .whereEqualTo(Configs.INBOX_INBOX_ID, me.getObjectId() + other.getObjectId())
                .orderByDescending(Configs.INBOX_CREATEDAT);
    }

    @Test
    public void chatsListsMyChatsAndOpensThemUnlessIAmBlocked() throws Exception {
        ParseUser me = user();
        ParseUser friend = user();
        ParseUser picture = user();
        // Both blocker and starter have blocked me; starter also began the chat, while the current
        // user is still starter.
        ParseUser blocker = user(me.getObjectId());
        ParseUser starter = user(me.getObjectId());
        chat(starter, me, "te escribí yo");
        logIn(me);
        chat(me, blocker, "adiós");
        chat(me, friend, "hola");
        chat(me, picture, "[Picture]");
        final Chats screen = start(Chats.class, null);
        waitFor(() -> screen.chatsArray != null);
        // Four chats, including the one starter began, so the list holds chats from either side.
        assertEquals(4, screen.chatsArray.size());
        ListView list = (ListView) screen.findViewById(R.id.chatsListView);

        View newest = cell(list, 0, R.id.cchatsLastMessTxt);
        assertEquals(picture.getString(Configs.USER_FULLNAME), text(newest, R.id.cchatsAdTitleTxt));
        // A "[Picture]" last message is shown as the imagenCh string instead.
        assertEquals(screen.getString(R.string.imagenCh), text(newest, R.id.cchatsLastMessTxt));
        View second = cell(list, 1, R.id.cchatsLastMessTxt);
        assertEquals("hola", text(second, R.id.cchatsLastMessTxt));
        // The date is shown relative to now.
        assertTrue(text(second, R.id.cchatsDateTxt).startsWith("hace "));

        list.performItemClick(second, 1, 1);
        Intent opened = null;
        // The Inbox intent is started some time after the click, so the test polls until one is
        // recorded.
        while (opened == null) {
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            opened = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(Inbox.class.getName(), opened.getComponent().getClassName());
        assertEquals(friend.getObjectId(), opened.getStringExtra("sellerObjectID"));

        list.performItemClick(cell(list, 2, R.id.cchatsLastMessTxt), 2, 2);
        waitFor(() -> lastAlert() != null && lastAlert().startsWith("@"));
        // Opening a chat with a user who has blocked me shows this alert instead of the inbox.
        assertEquals("@" + blocker.getString(Configs.USER_FULLNAME) + screen.getString(R.string.usuariobloqueado), lastAlert());
        lastAlertDismiss();

        // the other user began this chat, and has blocked me
        list.performItemClick(cell(list, 3, R.id.cchatsLastMessTxt), 3, 3);
        waitFor(() -> lastAlert() != null);
        assertEquals("@" + starter.getString(Configs.USER_FULLNAME) + screen.getString(R.string.usuariobloqueado), lastAlert());
        assertEquals(null, nextScreen(screen));
    }

    @Test
    public void noChatsShowsNoMessages() throws Exception {
        user();
        Chats screen = start(Chats.class, null);
        // The new user has no chats, so the screen alerts with the nomensajes string.
        waitFor(() -> screen.getString(R.string.nomensajes).equals(lastAlert()));
    }

    @Test
    public void inboxShowsTheConversationInOrderAndRefreshes() throws Exception {
        ParseUser other = user();
        ParseUser me = user();
        message(me, other, "uno");
        // The other user logs in to send "dos", so the message is saved in their session.
        logIn(other);
        message(other, me, "dos");
        logIn(me);
        Inbox screen = openInbox(other);
        ListView list = (ListView) screen.findViewById(R.id.inInboxListView);
        // Oldest first: my message at 0 in the sender cell, theirs at 1 in the receiver cell.
        View mine = cell(list, 0, R.id.sMessTxt);
        assertEquals("uno", text(mine, R.id.sMessTxt));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.senderCell).getVisibility());
        View theirs = cell(list, 1, R.id.rMessTxt);
        assertEquals("dos", text(theirs, R.id.rMessTxt));
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.receiverCell).getVisibility());

        message(me, other, "tres");
        waitFor(() -> screen.inboxArray.size() == 3); // the 15 s refresh
    }

    @Test
    public void sendingATextSavesItEncryptedUpdatesTheChatAndTellsTheOther() throws Exception {
        ParseUser other = user();
        deviceFor(other);
        ParseUser me = user();
        Inbox screen = openInbox(other);
        // An empty text only prompts for a message and sends nothing.
        screen.findViewById(R.id.inSendButt).performClick();
        assertEquals(screen.getString(R.string.type_your_message), lastAlert());

        ((EditText) screen.findViewById(R.id.inMessageTxt)).setText("¿Cenamos?");
        screen.findViewById(R.id.inSendButt).performClick();
        waitFor(() -> sent(me, other).count() == 1);
        assertEquals("¿Cenamos?", decrypt(sent(me, other).getFirst().getString(Configs.INBOX_MESSAGE)));
        final ParseQuery<ParseObject> chat = ParseQuery.getQuery(Configs.CHATS_CLASS_NAME)
                .whereEqualTo(Configs.CHATS_ID, me.getObjectId() + other.getObjectId());
        // Sending also creates or updates the chat record with id me + other and the encrypted
        // text.
        waitFor(() -> chat.count() == 1);
        assertEquals("¿Cenamos?", decrypt(chat.getFirst().getString(Configs.CHATS_LAST_MESSAGE)));
        waitFor(() -> pushed("Tienes un nuevo mensaje", other));
    }

    @Test
    public void picturesAndSmileysGoAsImages() throws Exception {
        ParseUser other = user();
        // Created before me logs in; other tests may leave smileys too, so the loop below finds
        // this one by id.
        ParseObject smiley = new ParseObject(Configs.SMILEYS);
        smiley.put(Configs.SMILEY_IMAGE, new ParseFile("smiley.png", picture(40, 40)));
        smiley.save();
        ParseUser me = user();
        Inbox screen = openInbox(other);
        pickPicture(screen, R.id.inUploadPicButt, true, inbox); // the system recreates the screen meanwhile
        waitFor(() -> sent(me, other).count() == 1);
        // The screen was recreated during the first pick, so the live one is read from the
        // controller.
        screen = inbox.get();
        pickPicture(screen, R.id.inUploadPicButt, false);
        waitFor(() -> sent(me, other).count() == 2);

        // A long click opens the smiley grid, whose items are SMILEYS objects.
        screen.findViewById(R.id.inUploadPicButt).performLongClick();
        final GridView smileys = (GridView) screen.findViewById(R.id.hCategoriesGridView);
        waitFor(() -> smileys.getAdapter() != null && smileys.getAdapter().getCount() > 0);
        int mine = 0;
        while (!((ParseObject) smileys.getAdapter().getItem(mine)).getObjectId().equals(smiley.getObjectId())) mine++;
        smileys.performItemClick(null, mine, mine);
        waitFor(() -> sent(me, other).count() == 3);
        // All three messages carry an image file and "[Picture]" as their encrypted text.
        for (ParseObject message : sent(me, other).find()) {
            assertTrue(message.getParseFile(Configs.INBOX_IMAGE) != null);
            assertEquals("[Picture]", decrypt(message.getString(Configs.INBOX_MESSAGE)));
        }
    }

    @Test
    public void optionsReportBlockUnblockAndDelete() throws Exception {
        ParseUser other = user();
        ParseUser me = user();
        message(me, other, "hola");
        chat(me, other, "hola");
        Inbox screen = openInbox(other);

        screen.findViewById(R.id.inOptionsButt).performClick();
        // In the options dialog the positive button reports, the negative one blocks or unblocks
        // and the neutral one deletes the chat.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReportAdOrUser.class.getName(), report.getComponent().getClassName());
        assertEquals(other.getObjectId(), report.getStringExtra("userObjectID"));
        assertEquals("Usuario", report.getStringExtra("reportType"));

        screen.findViewById(R.id.inOptionsButt).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Not blocked yet, so the negative button reads "block".
        assertEquals(screen.getString(R.string.block), options.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> (screen.getString(R.string.hasbloqueado) + other.getUsername()).equals(lastAlert()));
        assertEquals(Collections.singletonList(other.getObjectId()),
                ParseUser.getQuery().get(me.getObjectId()).getList(Configs.USER_HAS_BLOCKED));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        Inbox again = openInbox(other);
        again.findViewById(R.id.inOptionsButt).performClick();
        options = (AlertDialog) ShadowDialog.getLatestDialog();
        // The blocked list now holds the other user, so the same button reads "unblock".
        assertEquals(again.getString(R.string.desblock), options.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> (again.getString(R.string.hasdesbloqueado) + other.getUsername()).equals(lastAlert()));
        assertEquals(Collections.emptyList(), ParseUser.getQuery().get(me.getObjectId()).getList(Configs.USER_HAS_BLOCKED));

        again.findViewById(R.id.inOptionsButt).performClick();
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(again.getString(R.string.eliminarchatcon) + other.getUsername()
                + again.getString(R.string.eliminarchatmensajes), lastAlert());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(again::isFinishing);
        // Deleting removes both the messages and the chat record.
        assertEquals(0, sent(me, other).count());
        assertEquals(0, count(Configs.CHATS_CLASS_NAME, Configs.CHATS_ID, me.getObjectId() + other.getObjectId()));

        // messages with no chat record, as after a "Hola" that was never answered
        message(me, other, "¿sigues ahí?");
        Inbox last = openInbox(other);
        last.findViewById(R.id.inOptionsButt).performClick();
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(last::isFinishing);
        waitFor(() -> sent(me, other).count() == 0);
    }

    @Test
    public void inboxTimersStopWithTheScreen() throws Exception {
        ParseUser other = user();
        ParseUser me = user();
        message(me, other, "hola");
        // timerThreads counts running timer threads; its value before opening is the baseline.
        long before = timerThreads();
        final Inbox screen = openInbox(other);
        // Each reload must not leave timers behind; after three, at most the two the screen keeps
        // may run.
        for (int i = 0; i < 3; i++) { // as the 15 s refresh does
            final Object shown = screen.inboxArray;
            screen.queryInbox();
            waitFor(() -> screen.inboxArray != shown);
        }
        waitFor(() -> timerThreads() <= before + 2); // the refresh and the scroll
        screen.onBackPressed(); // the system's back
        inbox.pause().stop().destroy();
        // Once the screen is destroyed, its timers are expected gone.
        waitFor(() -> timerThreads() <= before);
    }

    @Test
    public void aChatWithADeletedUserShowsTheErrorInsteadOfOpening() throws Exception {
        ParseUser gone = user();
        ParseUser me = user();
        chat(me, gone, "hola");
        delete(gone);
        Chats screen = start(Chats.class, null);
        waitFor(() -> screen.chatsArray != null);
        ListView list = (ListView) screen.findViewById(R.id.chatsListView);
        // Binding the cell fetches the deleted user, which fails with Parse's error shown as an
        // alert.
        list.getAdapter().getView(0, null, list);
        waitFor(() -> lastAlert() != null);
        assertEquals("Object not found.", lastAlert());
        lastAlertDismiss();
        // Tapping the chat shows the same error and opens nothing.
        list.performItemClick(null, 0, 0);
        waitFor(() -> lastAlert() != null);
        assertEquals("Object not found.", lastAlert());
        assertEquals(null, nextScreen(screen));

        // the inbox with that user tells the same, and closes
        Inbox inbox = start(Inbox.class, new Intent().putExtra("sellerObjectID", gone.getObjectId()));
        // Inbox shows the error as soon as it starts; confirming closes the screen.
        assertEquals("Object not found.", lastAlert());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(inbox.isFinishing());
    }

    @Test
    public void reusedCellsShowTheirOwnChatAndMessage() throws Exception {
        ParseUser older = user();
        ParseUser newer = user();
        ParseUser me = user();
        chat(me, older, "primero");
        chat(me, newer, "segundo");
        final Chats screen = start(Chats.class, null);
        waitFor(() -> screen.chatsArray != null);
        // reloaded replaces the loaded chats, so the fetches below decide which cell's users are
        // ready first.
        screen.chatsArray = reloaded(screen.chatsArray);
        // the second chat's users are loaded already, so it fills its cell before the first one's arrive
        final ParseObject first = screen.chatsArray.get(0), second = screen.chatsArray.get(1);
        second.getParseObject(Configs.CHATS_USER_POINTER).fetch();
        second.getParseObject(Configs.CHATS_OTHER_USER).fetch();
        ListView list = (ListView) screen.findViewById(R.id.chatsListView);
        final View cell = list.getAdapter().getView(0, null, list);
        // The same cell is rebound for position 1 while its load for position 0 is still running.
        list.getAdapter().getView(1, cell, list); // scrolled: the list reuses the cell
        waitFor(() -> first.getParseObject(Configs.CHATS_OTHER_USER).isDataAvailable());
        // Gives the first chat's late result time to reach the cell; the cell must keep showing
        // position 1's chat.
        Thread.sleep(500);
        waitFor(() -> text(cell, R.id.cchatsLastMessTxt).length() > 0);
        assertEquals(older.getString(Configs.USER_FULLNAME), text(cell, R.id.cchatsAdTitleTxt));
        assertEquals("primero", text(cell, R.id.cchatsLastMessTxt));

        // an inbox cell that showed a picture, reused for a text
        message(me, older, "[Picture]", picture(30, 30));
        message(me, older, "y un texto");
        Inbox inbox = openInbox(older);
        ListView messages = (ListView) inbox.findViewById(R.id.inInboxListView);
        final View reused = messages.getAdapter().getView(0, null, messages);
        waitFor(() -> reused.findViewById(R.id.sImage).getVisibility() == View.VISIBLE);
        messages.getAdapter().getView(1, reused, messages);
        waitFor(() -> "y un texto".equals(text(reused, R.id.sMessTxt)));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.sMessTxt).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.sImage).getVisibility());
    }
}
