package com.galvora.tech.getlanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Helpers for the tests: users and ads on the real backend, and waiting for Parse callbacks. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper, where Parse posts its callbacks, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds. When it passes, the condition is checked once more, so it
        // still passes if it became true during the last sleep.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Parse delivers its callbacks on the main looper. Without idling it, posted callbacks
            // never run and the condition never changes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // This pause lets Parse's background network threads make progress between checks.
            Thread.sleep(20);
        }
        assertTrue("timed out waiting", condition.call());
    }

    /** Signs up a new user with the given profile, as Login and onboarding leave it; it becomes the current user. */
    static ParseUser signUp(String gender, String looking) throws Exception {
        // This ensures the new user, not an earlier test's, becomes the current one.
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        // The name is "u" plus the first 12 characters of a random UUID, which include its first
        // hyphen, as in "u1b4e28ba-2fa1". It is unique across runs on the shared backend.
        user.setUsername("u" + UUID.randomUUID().toString().substring(0, 12));
        // logIn relies on this same password.
        user.setPassword("secret");
        user.put(Configs.USER_HAS_BLOCKED, new ArrayList<String>());
        user.put(Configs.USER_FULLNAME, "Nombre " + user.getUsername());
        user.put(Configs.USER_BIRTHDAY, "1995-05-05 12:10:55");
        user.put(Configs.USER_AGE_REAL, 31);
        user.put(Configs.USER_STATUS, Configs.CITAS);
        // A null gender also leaves the looking and complete fields unset, which gives the
        // incomplete profile that StartTest uses to reach Firstname.
        if (gender != null) {
            user.put(Configs.USER_GENDER, gender);
            user.put(Configs.USER_GENDER_LOOKING, looking);
            user.put(Configs.USER_PROFILE_COMPLETE, true);
        }
        for (String i : new String[]{Configs.USER_INTEREST1, Configs.USER_INTEREST2, Configs.USER_INTEREST3,
                Configs.USER_INTEREST4, Configs.USER_INTEREST5, Configs.USER_INTEREST6}) {
            // Interests are stored as empty strings rather than left absent.
            user.put(i, "");
        }
        user.signUp();
        return user;
    }

    /** The ad that ProfilePicture creates for a user. */
    static ParseObject adFor(ParseUser user, String status) throws Exception {
        ParseObject ad = new ParseObject(Configs.ADS_CLASS_NAME);
        ad.put(Configs.ADS_SELLER_POINTER, user);
        ad.put(Configs.ADS_STATUS, status);
        ad.put(Configs.ADS_IS_REPORTED, false);
        ad.put(Configs.ADS_NOT_SHOW, false);
        // These are null when the user was signed up without a gender.
        ad.put(Configs.ADS_GENDER, user.getString(Configs.USER_GENDER));
        ad.put(Configs.ADS_GENDER_LOOKING, user.getString(Configs.USER_GENDER_LOOKING));
        ad.put(Configs.ADS_LIKED_BY, new ArrayList<String>());
        ad.put(Configs.ADS_DISLIKED_BY, new ArrayList<String>());
        ad.save();
        return ad;
    }

    /** Logs the given user in again, as the current user. */
    static ParseUser logIn(ParseUser user) throws Exception {
        return ParseUser.logIn(user.getUsername(), "secret");
    }

    /** A call to the backend's REST API with the master key; returns the answer's body. */
    static String rest(String method, String path, String body) throws Exception {
        // The path is appended to PARSE_SERVER_URL as it stands, as in "users/" plus an id. The
        // master key lets the call bypass Parse's class and object permissions.
        HttpURLConnection http = (HttpURLConnection) new URL(Configs.PARSE_SERVER_URL + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Parse-Application-Id", Configs.PARSE_APP_ID);
        http.setRequestProperty("X-Parse-Master-Key", "getlanapp-master-key");
        http.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The "\A" delimiter makes next() return the whole body, and an empty body gives "". An
        // error status makes getInputStream throw, so a failed call fails the test.
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** A device of the user's with a push token, as the push service would register it. */
    static void deviceFor(ParseUser user) throws Exception {
        // The device token "token-" plus the object id is what pushed() looks for in the log.
        rest("POST", "installations", "{\"deviceType\":\"android\",\"installationId\":\"" + UUID.randomUUID()
                + "\",\"deviceToken\":\"token-" + user.getObjectId() + "\",\"userID\":\"" + user.getObjectId() + "\"}");
    }

    /** Whether the push stand-in printed this push to the user's device (backend/parse-server.log). */
    static boolean pushed(String text, ParseUser user) throws Exception {
        // The log path is relative to the working directory, and the whole file is read on every
        // call.
        String log = new String(Files.readAllBytes(Paths.get("backend/parse-server.log")), StandardCharsets.UTF_8);
        return log.contains("PUSH \"" + text + "\" -> android:token-" + user.getObjectId());
    }

    /** A birthday the given years and months back (less a day), as Birthday stores it. */
    static String birthdayBack(int years, int months) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        // For the given years and months the age lands just past a boundary, so it counts the full
        // years with the months on top.
        date.add(Calendar.MONTH, -months);
        date.add(Calendar.DAY_OF_MONTH, -1);
        // Locale.US keeps the digits ASCII whatever the default locale is. The time part is fixed,
        // as in the stored format.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime()) + " 12:10:55";
    }

    /** The width of the picture that an image view shows, or 0. */
    static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** A JPEG picture of the given size. */
    static byte[] picture(int width, int height) throws Exception {
        // RGB has no alpha channel, which ImageIO's JPEG writer needs. Every pixel is black.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Picks a picture from the camera or the gallery, as the user does from the button's dialog. */
    static void pickPicture(Activity screen, int buttonId, boolean camera) throws Exception {
        pickPicture(screen, buttonId, camera, null);
    }

    /** As above; when a controller is given, the system recreates its screen while the camera or gallery is in front. */
    static void pickPicture(Activity screen, int buttonId, boolean camera, ActivityController<?> recreated) throws Exception {
        // The permissions are granted before the click, so the app goes straight to the camera or
        // gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // FileProvider keeps its roots in a static cache, which would still point at an earlier test's folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        screen.findViewById(buttonId).performClick();
        // Positive picks the camera and negative the gallery.
        clickDialog(camera ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A request for a result is recorded as a started activity too; this drops it so
        // nextScreen does not report it later.
        shadowOf(screen).getNextStartedActivity();
        Intent result = null;
        if (camera) {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // A camera result carries no data; the app must read the file it put behind this
            // FileProvider URI.
            assertEquals("com.galvora.tech.getlanapp.provider", output.getAuthority());
        } else {
            result = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        }
        // The result is delivered to the new instance, so whatever the screen needs to handle it
        // must survive the recreation.
        if (recreated != null) screen = recreated.recreate().get();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs the screen through create, start and resume, so it is visible and
        // interactive on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The class name of the next screen that the app opened and the test has not seen yet, or null. */
    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) { // a system request, such as one for permissions
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Waits for the app to open a screen; returns its class name. */
    static String waitForScreen(Activity activity) throws Exception {
        // This is a one-element array because the lambda can only capture effectively final
        // locals.
        final String[] screen = {null};
        // nextScreen consumes intents, so the one that ended the wait is kept here.
        waitFor(() -> (screen[0] = nextScreen(activity)) != null);
        return screen[0];
    }

    /** Clicks a button of the dialog shown last. */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the looper runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many rows of the class have these values. */
    static int count(String className, Object... keysAndValues) throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        // Arguments come in key and value pairs. An odd count throws, and a key that is not a
        // String throws too.
        for (int i = 0; i < keysAndValues.length; i += 2) query.whereEqualTo((String) keysAndValues[i], keysAndValues[i + 1]);
        return query.count();
    }

    /** A chat text as the app stores it, decrypted. */
    static String decrypt(String stored) throws Exception {
        return new CryptLib().decrypt(stored, CryptLib.SHA256(Configs.CRYPTO_KEY, 32), Configs.CRYPTO_iv);
    }

    /** Deletes the user on the backend, as when the account is closed. */
    static void delete(ParseUser user) throws Exception {
        // The master key lets this delete a user without that user's session.
        rest("DELETE", "users/" + user.getObjectId(), null);
    }

    /** The rows as a new load of the list brings them: their pointers are not loaded yet. */
    static List<ParseObject> reloaded(List<ParseObject> rows) throws Exception {
        List<ParseObject> fresh = new ArrayList<>();
        // Each row costs one fetch. A new object is created per row so that no pointer it held
        // stays loaded.
        for (ParseObject row : rows) fresh.add(ParseObject.createWithoutData(row.getClassName(), row.getObjectId()).fetch());
        return fresh;
    }

    /** The live threads of java.util.Timer. */
    static long timerThreads() {
        // Threads are recognised only by the "Timer-" name that java.util.Timer gives unnamed
        // timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
    }

    /** Closes the dialog shown last. */
    static void lastAlertDismiss() {
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The message of the dialog shown last, or null. */
    static String lastAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This also returns null once the dialog has been closed.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // A dialog without the standard message view gives null.
        return message == null ? null : message.getText().toString();
    }
}
