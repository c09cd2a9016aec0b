/*
 * Starts the Parse client when the app process starts and holds the constants, static state and
 * helpers that the screens share. Android runs onCreate before any activity is created, so Parse,
 * the automatic user, the typefaces and the context used by ToastUtils are all ready before a
 * screen's field initializers run. The string constants name backend classes and columns, and
 * several classes reuse the same column text, so a rename has to be checked class by class.
 * selectedCategory and selectedGender are plain static fields that live only as long as the
 * process. The helpers build dialogs on the activity they are given, format elapsed time and
 * shrink bitmaps.
 */
package com.galvora.tech.getlanapp;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;

import com.parse.Parse;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.Date;

/**
 * The app's Application: it connects Parse to the backend (backend/settings.json holds the same
 * port and keys) and holds the class and column names, the shared state and the helpers of every
 * screen.
 */
public class Configs extends Application {

    // Parse Server of this machine, started by backend/start.sh
    public static String PARSE_SERVER_URL = "http://127.0.0.1:1337/parse/";
    /**
     * These are read only by Parse.initialize in onCreate, so changing them after startup does not
     * change the running connection.
     */
    public static String PARSE_APP_ID = "getlanapp";
    public static String PARSE_CLIENT_KEY = "getlanapp-client-key";

    // Chat texts are stored encrypted with SHA256(CRYPTO_KEY, 32) and this iv (16 characters)
    public static String CRYPTO_KEY = "getlanapp-chat-key";
    /**
     * CBC needs exactly 16 iv bytes, and CryptLib takes the UTF-8 bytes of this text, so only
     * single-byte characters keep it at 16.
     */
    public static String CRYPTO_iv = "getlanappchativ1";

    // Category the user picked in Dating, shown by AdList; the gender AdList lists
    public static String selectedCategory = "";
    /**
     * Nothing persists this value; it starts empty on every process start. MainActivity refills it
     * from the user's genderLooking, but only when that column is set, and Setting overwrites it.
     */
    public static String selectedGender = "";

    // Buenos Aires, used when no location can be had
    public static ParseGeoPoint DEFAULT_LOCATION = new ParseGeoPoint(-34.6037, -58.3816);

    /**
     * These stay null until onCreate runs, so no static initializer elsewhere may read them.
     */
    public static Typeface qsBold, titLight, titRegular, titSemibold;

    /**
     * These exact texts are stored in the gender and genderLooking columns of both users and ads,
     * and Gendermio and Setting write them. Changing a text would leave existing rows with the old
     * value.
     */
    public static String GENDER_MALE = "HOMBRE";
    public static String GENDER_FEMALE = "MUJER";
    /**
     * The test passes this as the category when it creates an ad with adFor.
     */
    public static String CITAS = "CITAS";

    // Installation
    public static String INSTALLATION_USER_ID = "userID";

    // User
    public static String USER_CLASS_NAME = "_User";
    public static String USER_OBJCTID = "objectId";
    public static String USER_USERNAME = "username";
    public static String USER_FULLNAME = "fullName";
    public static String USER_AVATAR = "avatar";
    public static String USER_BIRTHDAY = "birthday";
    public static String USER_AGE_REAL = "ageReal";
    public static String USER_NO_AGE = "noAge";
    public static String USER_GENDER = "gender";
    public static String USER_GENDER_LOOKING = "genderLooking";
    public static String USER_STATUS = "status";
    public static String USER_ACTIVE = "active";
    public static String USER_NOT_SHOW = "notShow";
    public static String USER_PROFILE_COMPLETE = "profileComplete";
    public static String USER_HAS_BLOCKED = "hasBlocked";
    public static String USER_LOCATION = "location";
    public static String USER_LOCATION_CITY = "city";
    public static String USER_LOCATION_COUNTRY = "country";
    public static String USER_INTEREST1 = "interest1";
    public static String USER_INTEREST2 = "interest2";
    public static String USER_INTEREST3 = "interest3";
    public static String USER_INTEREST4 = "interest4";
    public static String USER_INTEREST5 = "interest5";
    public static String USER_INTEREST6 = "interest6";

    // Ads: one a user, with the photos 2 and 3 kept on the user row
    public static String ADS_CLASS_NAME = "Ads";
    /**
     * This column points from an ad to its user. ReportAdOrUser and Setting find a user's ad by
     * matching it and take only the first result.
     */
    public static String ADS_SELLER_POINTER = "sellerPointer";
    public static String ADS_STATUS = "status";
    public static String ADS_IS_REPORTED = "isReported";
    public static String ADS_GENDER = "gender";
    public static String ADS_GENDER_LOOKING = "genderLooking";
    public static String ADS_NOT_SHOW = "notShow";
    public static String ADS_PHOTO_VERIFIED = "photoVerified";
    /**
     * These columns hold lists of user objectIds. The test checks that one like puts the viewer's
     * id here and raises likes to 1.
     */
    public static String ADS_LIKED_BY = "likedBy";
    public static String ADS_DISLIKED_BY = "dislikedBy";
    public static String ADS_LIKES = "likes";
    public static String ADS_DISLIKES = "dislikes";
    public static String ADS_AGE_REAL = "ageReal";
    public static String ADS_LOCATION = "location";
    public static String ADS_IMAGE2 = "image2";
    public static String ADS_IMAGE3 = "image3";

    // Likes and Dislikes
    public static String LIKES_CLASS_NAME = "Likes";
    /**
     * The Dislikes constants below carry the same column texts as these, and only the class name
     * differs. The test counts rows of each class through them.
     */
    public static String LIKES_CURR_USER = "currUser";
    public static String LIKES_AD_LIKED = "adLiked";
    public static String LIKES_AD_LIKED_TXT = "adLikedTxt";
    public static String LIKES_AD_LIKED_STATUS = "adLikedStatus";
    public static String DISLIKES_CLASS_NAME = "Dislikes";
    public static String DISLIKES_CURR_USER = "currUser";
    public static String DISLIKES_AD_LIKED = "adLiked";
    public static String DISLIKES_AD_LIKED_TXT = "adLikedTxt";
    public static String DISLIKES_AD_LIKED_STATUS = "adLikedStatus";

    // Activity
    public static String ACTIVITY_CLASS_NAME = "Activity";
    /**
     * In the test, the seller's LIKE and DISLIKE rows are found through this column. Here currUser
     * therefore holds the user being told, not the one who acted.
     */
    public static String ACTIVITY_CURRENT_USER = "currUser";
    public static String ACTIVITY_OTHER_USER = "otherUser";
    public static String ACTIVITY_TEXT = "text";
    public static String ACTIVITY_TYPE = "type";

    // Chats and Inbox
    public static String CHATS_CLASS_NAME = "Chats";
    public static String CHATS_USER_POINTER = "userPointer";
    public static String CHATS_OTHER_USER = "otherUser";
    public static String CHATS_ID = "chatID";
    public static String CHATS_LAST_MESSAGE = "lastMessage";
    /**
     * updatedAt and createdAt are the built-in columns that the Parse server maintains.
     */
    public static String CHATS_UPDATEDAT = "updatedAt";
    public static String INBOX_CLASS_NAME = "Inbox";
    public static String INBOX_SENDER = "sender";
    public static String INBOX_RECEIVER = "receiver";
    public static String INBOX_INBOX_ID = "inboxID";
    public static String INBOX_MESSAGE = "message";
    public static String INBOX_IMAGE = "image";
    public static String INBOX_CREATEDAT = "createdAt";
    public static String SMILEYS = "Smileys";
    public static String SMILEY_IMAGE = "image";

    // Answers to likes
    public static String REQUEST_CHANGE_ADS_CLASS = "RequestChange";
    public static String REQUEST_CHANGE_CURRENT_USER = "currUser";
    public static String REQUEST_CHANGE_USER = "user";
    public static String REQUEST_CHANGE_ADS_MESSAGE = "message";
    public static String REQUEST_CREATED_AT = "createdAt";

    // Crash log
    public static String REGISTRO_APP_CRASH_CLASS = "AppCrash";
    public static String REGISTRO_MENSAJE = "mensaje";
    public static String REGISTRO_PAGE = "page";

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any ParseUser or ParseQuery call. Activities such as Gendermio call
        // ParseUser.getCurrentUser() in field initializers and rely on this having already
        // happened.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(PARSE_APP_ID)
                .clientKey(PARSE_CLIENT_KEY)
                .server(PARSE_SERVER_URL)
                .build());
        // The screens read the current user without a null check; a null username means not logged in
        ParseUser.enableAutomaticUser();

        // The family names are resolved by the system, and Typeface.create falls back to the
        // default typeface when a family is not found.
        qsBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        titLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        titRegular = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        titSemibold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        // The application context outlives every activity. Any ToastUtils.showMessage call made
        // before this line would pass a null context.
        ToastUtils.context = getApplicationContext();
    }

    /**
     * The dialog belongs to the given activity, so the activity must still be showing. The null
     * listener makes Ok only dismiss the dialog.
     */
    public static void simpleAlert(String mess, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(mess)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.Ok, null)
                .setIcon(R.drawable.logo);
        builder.create().show();
    }

    // Offers to open Login
    public static void loginAlert(String mess, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(mess)
                .setTitle(R.string.app_name)
                .setPositiveButton("Iniciar sesión", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Login opens on top of the calling activity, which stays on the back
                        // stack underneath.
                        activity.startActivity(new Intent(activity, Login.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setIcon(R.drawable.logo);
        builder.create().show();
    }

    // Age of a chat or message, as "hace 5 min"
    public static String timeAgoSinceDate(Date date) {
        // Math.max turns a date in the future into 0 seconds, and date must not be null. For
        // example, 5400 seconds is not under 3600 but is under 86400, so 5400/3600 truncates to 1
        // and the result is "hace 1 h".
        long seconds = Math.max(0, (new Date().getTime() - date.getTime()) / 1000);
        if (seconds < 60) return "hace " + seconds + " s";
        if (seconds < 3600) return "hace " + seconds / 60 + " min";
        if (seconds < 86400) return "hace " + seconds / 3600 + " h";
        return "hace " + seconds / 86400 + " d";
    }

    // Shrinks the bitmap so that its longer side is at most maxSize, keeping its proportions
    public static Bitmap scaleBitmapToMaxSize(int maxSize, Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // When neither side is over the limit, the same Bitmap object comes back, not a copy.
        if (width <= maxSize && height <= maxSize) return bm;
        // The smaller ratio makes both sides fit. For 800x600 with maxSize 400, the ratios are 0.5
        // and about 0.667; 0.5 is chosen, giving 400x300.
        float ratio = Math.min((float) maxSize / width, (float) maxSize / height);
        return Bitmap.createScaledBitmap(bm, Math.round(width * ratio), Math.round(height * ratio), true);
    }
}
