/*
 * Shows the incoming like requests on the signed-in seller's ad and lets the seller accept or
 * reject each one. getSolicitud first finds one ad whose seller pointer is the current user, then
 * loads the likes that point at that ad, newest first, and hands them to a local list adapter.
 * Each row fetches the liker's user record in the background before wiring its buttons, name and
 * avatar. Rejecting saves a status record, notifies the liker by cloud push, logs an activity row
 * and deletes the like two seconds later. Accepting also creates a chat and opens the inbox. The
 * fields requestArray, adSendObj and lastMessageStr are shared by every row's callbacks and are
 * overwritten on each load or click.
 */
package com.galvora.tech.getlanapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;

/**
 * Screen that lists like requests for the seller's ad, with back and refresh buttons and one row
 * per like.
 */
public class MyAdRequest extends AppCompatActivity {
    /**
     * Taken once when the activity instance is built, so getSolicitud always queries with this
     * user. The click handlers instead re-read ParseUser.getCurrentUser() at click time.
     */
    final ParseUser currentUser = ParseUser.getCurrentUser();
    /**
     * Replaced on each successful load. The adapter reads this field on every call rather than
     * keeping its own copy, so it always reflects the latest query.
     */
    List<ParseObject> requestArray;
    /**
     * Reassigned to the name view of whichever row finished binding last, so it never points at
     * one fixed row.
     */
    TextView adTitleTxt;
    /**
     * Rebuilt on every accept or reject click. The save callbacks use their own captured values
     * and never read it back.
     */
    ParseObject adSendObj;

    /**
     * Set to the plain text just before it is encrypted, then read again only for the log line
     * after the chat saves.
     */
    String lastMessageStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ad_request);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        Button backButt = (Button) findViewById(R.id.solicitudBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to whatever activity started it.
                finish();
            }
        });

        Button refreshButt = (Button) findViewById(R.id.solicitudRefreshButt);
        refreshButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the whole two-step query again and installs a brand new adapter, which is
                // the only way rows removed by accept or reject disappear from the list.
                getSolicitud();
            }
        });

        // The first load starts here. Until both async queries return, the list stays empty.
        getSolicitud();


    }


    /**
     * Loads the rows in two dependent background steps. First it finds the seller's ad, then the
     * likes on that ad. The second query can only be built inside the first callback, because it
     * needs the returned ad object. Any error in either step is shown through Configs.simpleAlert
     * and leaves the current list untouched.
     */
    void getSolicitud() {
        ParseQuery<ParseObject> adQuery = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
        // Matches the ad's seller pointer against the user captured in the currentUser field.
        adQuery.whereEqualTo(Configs.ADS_SELLER_POINTER, currentUser);

        // getFirst returns only a single ad, so if the seller has several ads, only the likes on
        // the one returned here are listed.
        adQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.LIKES_CLASS_NAME);
                    // Newest likes come first, so row 0 is the most recent request.
                    query.orderByDescending(Configs.REQUEST_CREATED_AT);
                    // Keeps only likes whose liked-ad pointer equals the ad found in the first
                    // step.
                    query.whereEqualTo(Configs.LIKES_AD_LIKED, object);


                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(final List<ParseObject> solArray, ParseException e) {
                            if (e == null) {

                                //VALIDATION 0 DATA
                                requestArray = solArray;
                                // An empty result shows an informational dialog, but execution
                                // goes on. An adapter with zero rows is still installed, which
                                // clears any rows left from an earlier load.
                                if (requestArray.size() == 0) {

                                    AlertDialog.Builder builder;
                                    builder = new AlertDialog.Builder(MyAdRequest.this);
                                    builder.setMessage(R.string.error_no_citas)
                                            .setTitle(R.string.app_name)
                                            .setPositiveButton(R.string.Ok, null)
                                    ;
                                    AlertDialog dialog = builder.create();
                                    dialog.setIcon(R.drawable.logo);
                                    dialog.show();
                                }

                                // Local adapter that turns each like object into one row. All data
                                // comes from the requestArray field, and the per-row work is done
                                // in asynchronous callbacks after getView has already returned.
                                class ListAdapter extends BaseAdapter {

                                    private Context context;

                                    /**
                                     * The values list is not stored. Counts and items come from
                                     * requestArray, which holds the same list at the moment this
                                     * is built.
                                     */
                                    public ListAdapter(Context context, List<ParseObject> values) {
                                        this.context = context;
                                    }

                                    @Override
                                    public View getView(final int position, View cell, ViewGroup parent) {
                                        // The ListView passes back a recycled row when it has one,
                                        // and a new one is inflated only when it passes null.
                                        // Because of this, a row can still show the previous
                                        // like's name and picture until the fetch below completes.
                                        if (cell == null) {
                                            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            // Inflated without a parent, so the ListView sizes the
                                            // row itself when it attaches it.
                                            cell = layoutInflater.inflate(R.layout.cell_solicitud, null);
                                        }
                                        // The position indexes straight into requestArray.
                                        // getCount returns that list's size, so the index stays in
                                        // range for the current list.
                                        final ParseObject likeObj = requestArray.get(position);
                                        ///HERE GOES ASYNC
                                        final View finalCell = cell;
                                        // a reused cell takes only its last request's callbacks
                                        cell.setTag(likeObj);
                                        // The liker pointer on the like may hold only an id.
                                        // fetchIfNeeded loads the full user when needed, and
                                        // everything else for the row happens in this callback.
                                        likeObj.getParseObject(Configs.LIKES_CURR_USER)
                                                .fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                                    @Override
                                                    public void done(final ParseObject likerUser, ParseException e) {
                                                        // A failed fetch alerts and leaves the row unbound.
                                                        // Its buttons keep whatever listeners a recycled
                                                        // view already had, or none on a fresh view.
                                                        if (e != null) {
                                                            Configs.simpleAlert(e.getMessage(), MyAdRequest.this);
                                                            return;
                                                        }
                                                        // If the view was rebound to another like while this
                                                        // fetch was running, its tag no longer matches, and
                                                        // binding stops so a late reply can't overwrite the
                                                        // newer row.
                                                        if (finalCell.getTag() != likeObj) return;

                                                        // Reject path. It records the outcome, tells the
                                                        // liker, logs it, and then removes the like.
                                                        ImageView rejectButt = (ImageView) finalCell.findViewById(R.id.btnRejectSolicitud);
                                                        rejectButt.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Looked up again at click time, so the record names
                                                                // whoever is signed in when the button is pressed.
                                                                final ParseUser currUserObj = ParseUser.getCurrentUser();
                                                                // Status record linking the seller to the liker. The
                                                                // message field carries the literal outcome word,
                                                                // here "RECHAZADO".
                                                                adSendObj = new ParseObject(Configs.REQUEST_CHANGE_ADS_CLASS);
                                                                adSendObj.put(Configs.REQUEST_CHANGE_CURRENT_USER, currUserObj);
                                                                adSendObj.put(Configs.REQUEST_CHANGE_USER, likerUser);
                                                                adSendObj.put(Configs.REQUEST_CHANGE_ADS_MESSAGE, "RECHAZADO");

                                                                // All later reject steps run only after this record
                                                                // saves. A failed save shows the general error
                                                                // dialog and leaves the like in place.
                                                                adSendObj.saveInBackground(
                                                                        new SaveCallback() {
                                                                            @Override
                                                                            public void done(ParseException e) {
                                                                                if (e == null) {

                                                                                    // The liker's username is read from the user fetched
                                                                                    // for this row, and it is added to the confirmation
                                                                                    // text.
                                                                                    String userNombre = likerUser.getString(Configs.USER_USERNAME);

                                                                                    AlertDialog.Builder builder;
                                                                                    builder = new AlertDialog.Builder(MyAdRequest.this);
                                                                                    // The localized text is joined directly to the
                                                                                    // username with no separator, so any spacing has to
                                                                                    // come from the resource string.
                                                                                    builder.setMessage(getResources().getString(R.string.src_rejected) + userNombre)
                                                                                            .setTitle(R.string.app_name)
                                                                                            .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(DialogInterface dialog, int id) {

                                                                                                    // The OK button only writes a log line. Closing the
                                                                                                    // dialog changes nothing else.
                                                                                                    Log.i("log-", "RECHAZADO ");

                                                                                                }
                                                                                            })
                                                                                            .setIcon(R.drawable.logo)
                                                                                    ;
                                                                                    AlertDialog dialog = builder.create();
                                                                                    dialog.show();


                                                                                    // This is the same liker pointer that was fetched
                                                                                    // above, read again from the like so its object id
                                                                                    // can address the push.
                                                                                    ParseUser obj = (ParseUser) likeObj.get(Configs.LIKES_CURR_USER);
                                                                                    // Example: if the seller's username is "ana", the
                                                                                    // text becomes "@ana" followed by the localized
                                                                                    // reject suffix. The same string is used for both
                                                                                    // the push and the activity row.
                                                                                    String textoPush = "@" + currUserObj.getUsername() + getResources().getString(R.string.src_reject_push);
                                                                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                                                                    // The cloud function "pushAndroid" receives the
                                                                                    // recipient's object id under "someKey" and the text
                                                                                    // to show under "data".
                                                                                    params.put("someKey", obj.getObjectId());
                                                                                    params.put("data", textoPush);

                                                                                    // Runs without being awaited. A push failure only
                                                                                    // shows an alert, and the status record, activity
                                                                                    // row and like deletion still go ahead.
                                                                                    ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                                                                                        @Override
                                                                                        public void done(String success, ParseException e) {
                                                                                            if (e == null) {
                                                                                                Log.i("log-", "PUSH SENT TO: ");
                                                                                            } else {
                                                                                                Configs.simpleAlert(e.getMessage(), MyAdRequest.this);
                                                                                            }
                                                                                        }
                                                                                    });

                                                                                    // Activity entry for the rejection. The liker goes
                                                                                    // in the current-user field and the seller in the
                                                                                    // other-user field, and the type is
                                                                                    // "LIKE_RECHAZADO".
                                                                                    ParseObject matchObj = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
                                                                                    matchObj.put(Configs.ACTIVITY_CURRENT_USER, obj);
                                                                                    matchObj.put(Configs.ACTIVITY_OTHER_USER, currUserObj);
                                                                                    matchObj.put(Configs.ACTIVITY_TEXT, textoPush);
                                                                                    matchObj.put(Configs.ACTIVITY_TYPE, "LIKE_RECHAZADO");
                                                                                    // Saved without a callback, so a failure here is
                                                                                    // silent and does not stop the deletion below.
                                                                                    matchObj.saveInBackground();

                                                                                    ///REMOVE LIKE OBJECT
                                                                                    // Delay the execution by 2000 milliseconds
                                                                                    new Handler().postDelayed(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.LIKES_CLASS_NAME);
                                                                                            // Filtering on objectId gives at most one match. An
                                                                                            // empty result, for example if the like was already
                                                                                            // deleted, simply deletes nothing.
                                                                                            query.whereEqualTo("objectId", likeObj.getObjectId());

                                                                                            query.findInBackground(new FindCallback<ParseObject>() {
                                                                                                public void done(final List<ParseObject> likesList, ParseException e) {
                                                                                                    if (e == null) {
                                                                                                        // Each match is deleted in the background with no
                                                                                                        // callback, so delete errors are not reported.
                                                                                                        for (int j = 0; j < likesList.size(); ++j) {
                                                                                                            likesList.get(j).deleteInBackground();
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    }, 2000);
                                                                                    ///REMOVE LIKE OBJECT END

                                                                                } else {
                                                                                    // The status record did not save. Only the general
                                                                                    // error is shown, and no push, activity row or
                                                                                    // deletion happens.
                                                                                    AlertDialog.Builder builder;
                                                                                    builder = new AlertDialog.Builder(MyAdRequest.this);
                                                                                    builder.setMessage(R.string.error_general)
                                                                                            .setTitle(R.string.app_name)
                                                                                            .setPositiveButton(R.string.Ok, null);
                                                                                    AlertDialog errorDialog = builder.create();
                                                                                    errorDialog.setIcon(R.drawable.logo);
                                                                                    errorDialog.show();
                                                                                }
                                                                            }
                                                                        }
                                                                );

                                                            }
                                                        });

                                                        //aceptar
                                                        ImageView acceptButt = (ImageView) finalCell.findViewById(R.id.btnAcceptSolicitud);
                                                        // Accept path. It records the outcome, creates a
                                                        // chat, opens the inbox, tells the liker, logs it,
                                                        // and removes the like.
                                                        acceptButt.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Read again at click time and also captured by the
                                                                // activity row below.
                                                                final ParseUser currUserObj = ParseUser.getCurrentUser();

                                                                adSendObj = new ParseObject(Configs.REQUEST_CHANGE_ADS_CLASS);
                                                                adSendObj.put(Configs.REQUEST_CHANGE_CURRENT_USER, currUserObj);
                                                                adSendObj.put(Configs.REQUEST_CHANGE_USER, likerUser);
                                                                // The outcome word stored for an accepted request is
                                                                // "ACCEPTADO".
                                                                adSendObj.put(Configs.REQUEST_CHANGE_ADS_MESSAGE, "ACCEPTADO");

                                                                adSendObj.saveInBackground(
                                                                        new SaveCallback() {
                                                                            @Override
                                                                            public void done(ParseException e) {
                                                                                // Everything that follows depends on the status
                                                                                // record saving first. On failure only the general
                                                                                // error dialog appears.
                                                                                if (e == null) {

                                                                                    ///CREATE CHAT
                                                                                    final ParseUser meObj = ParseUser.getCurrentUser();

                                                                                    // New chat between the seller and the liker. Its
                                                                                    // last-message field holds ciphertext rather than
                                                                                    // plain text.
                                                                                    ParseObject chatObj = new ParseObject(Configs.CHATS_CLASS_NAME);

                                                                                    // Stored in the shared field so the chat save
                                                                                    // callback can log the same text that was encrypted.
                                                                                    lastMessageStr = " MATCH ";

                                                                                    ///ENCRYPT THE MESSAGE
                                                                                    try {
                                                                                        // The key is derived from Configs.CRYPTO_KEY through
                                                                                        // CryptLib.SHA256 with length 32, and the IV comes
                                                                                        // from Configs.CRYPTO_iv. Readers of the chat must
                                                                                        // use the same key and IV to decrypt it.
                                                                                        CryptLib _crypt = new CryptLib();
                                                                                        String key = CryptLib.SHA256(Configs.CRYPTO_KEY, 32); //32 bytes = 256 bit
                                                                                        chatObj.put(Configs.CHATS_LAST_MESSAGE, _crypt.encrypt(lastMessageStr, key, Configs.CRYPTO_iv));
                                                                                        ///END ENCRYPT

                                                                                    } catch (Exception ex) {
                                                                                        ex.printStackTrace();

                                                                                        //REGISTRO de CRASH
                                                                                        ParseObject crashObj = new ParseObject(Configs.REGISTRO_APP_CRASH_CLASS);
                                                                                        crashObj.put(Configs.REGISTRO_MENSAJE, ex.getMessage());
                                                                                        crashObj.put(Configs.REGISTRO_PAGE, "MyAdRequest");
                                                                                        crashObj.saveInBackground();
                                                                                    }


                                                                                    chatObj.put(Configs.CHATS_USER_POINTER, meObj); //current user
                                                                                    chatObj.put(Configs.CHATS_OTHER_USER, likerUser); //other user
                                                                                    // The chat id is the seller's object id followed
                                                                                    // directly by the liker's. For example, "abc" and
                                                                                    // "xyz" give "abcxyz", so the same pair in the other
                                                                                    // order would produce a different id.
                                                                                    chatObj.put(Configs.CHATS_ID, meObj.getObjectId() + likerUser.getObjectId());


                                                                                    // The inbox opens only after the chat is saved, so
                                                                                    // the chat already exists when Inbox starts. A
                                                                                    // failed save shows an alert and does not navigate.
                                                                                    chatObj.saveInBackground(new SaveCallback() {
                                                                                        @Override
                                                                                        public void done(ParseException e) {
                                                                                            if (e == null) {

                                                                                                Log.i("log-", "LAST MESS SAVED: " + lastMessageStr);


                                                                                                ///SEND TO THE DESTINATION IN CHAT
                                                                                                Intent openInbox = new Intent(MyAdRequest.this, Inbox.class);
                                                                                                Bundle b = new Bundle();
                                                                                                // The liker's object id is passed under the key
                                                                                                // "sellerObjectID", which is the key Inbox receives
                                                                                                // it under.
                                                                                                b.putString("sellerObjectID", likerUser.getObjectId());
                                                                                                openInbox.putExtras(b);
                                                                                                startActivity(openInbox);

                                                                                            } else {
                                                                                                Configs.simpleAlert(e.getMessage(), MyAdRequest.this);
                                                                                            }
                                                                                        }
                                                                                    });

                                                                                    ///ENVIA EL PUSH Y PONLO EN LA TABLA ACTIVITY

                                                                                    ParseUser obj = (ParseUser) likeObj.get(Configs.LIKES_CURR_USER);

                                                                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                                                                    params.put("someKey", obj.getObjectId());
                                                                                    // The accept notification text is fixed and is not
                                                                                    // built from any username.
                                                                                    params.put("data", "<3 MATCH <3");

                                                                                    // Started right after the chat save begins and not
                                                                                    // after it finishes, so the push can arrive before
                                                                                    // the chat exists.
                                                                                    ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                                                                                        @Override
                                                                                        public void done(String success, ParseException e) {
                                                                                            if (e == null) {
                                                                                                Log.i("log-", "PUSH SENT TO: ");
                                                                                            } else {
                                                                                                Configs.simpleAlert(e.getMessage(), MyAdRequest.this);
                                                                                            }
                                                                                        }
                                                                                    });

                                                                                    // Activity entry for the acceptance, with the same
                                                                                    // user roles as the reject entry and type
                                                                                    // "LIKE_ACEPTADO".
                                                                                    ParseObject matchObj = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
                                                                                    matchObj.put(Configs.ACTIVITY_CURRENT_USER, obj);
                                                                                    matchObj.put(Configs.ACTIVITY_OTHER_USER, currUserObj);
                                                                                    matchObj.put(Configs.ACTIVITY_TEXT, "<3 MATCH <3");
                                                                                    matchObj.put(Configs.ACTIVITY_TYPE, "LIKE_ACEPTADO");
                                                                                    // Saved without a callback, so a failure is silent
                                                                                    // and does not affect anything else.
                                                                                    matchObj.saveInBackground();

                                                                                    //END PUSH

                                                                                    ///REMOVE LIKE OBJECT
                                                                                    // Delay the execution by 2000 milliseconds
                                                                                    new Handler().postDelayed(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.LIKES_CLASS_NAME);
                                                                                            // The like is looked up by its id, so at most one
                                                                                            // object matches.
                                                                                            query.whereEqualTo("objectId", likeObj.getObjectId());

                                                                                            query.findInBackground(new FindCallback<ParseObject>() {
                                                                                                public void done(final List<ParseObject> likesList, ParseException e) {
                                                                                                    if (e == null) {
                                                                                                        // Each result is deleted in the background, and
                                                                                                        // delete errors are not reported.
                                                                                                        for (int j = 0; j < likesList.size(); ++j) {
                                                                                                            likesList.get(j).deleteInBackground();
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    }, 2000);
                                                                                    ///REMOVE LIKE OBJECT END

                                                                                } else {
                                                                                    // The status record did not save, so no chat, push,
                                                                                    // activity row or deletion is attempted.
                                                                                    AlertDialog.Builder builder;
                                                                                    builder = new AlertDialog.Builder(MyAdRequest.this);
                                                                                    builder.setMessage(R.string.error_general)
                                                                                            .setTitle(R.string.app_name)
                                                                                            .setPositiveButton(R.string.Ok, null);
                                                                                    AlertDialog errorDialog = builder.create();
                                                                                    errorDialog.setIcon(R.drawable.logo);
                                                                                    errorDialog.show();
                                                                                }
                                                                            }
                                                                        }
                                                                );
                                                            }
                                                        });

                                                        //nombre
                                                        adTitleTxt = (TextView) finalCell.findViewById(R.id.solicitudNombreProduct);
                                                        // The row title is the liker's full name, not the ad
                                                        // title.
                                                        adTitleTxt.setText(likerUser.getString(Configs.USER_FULLNAME));
                                                        //CLICK THE product name
                                                        adTitleTxt.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                Intent openAdDetails = new Intent(MyAdRequest.this, AdDetails.class);
                                                                Bundle b = new Bundle();
                                                                b.putString("objectID", likerUser.getObjectId());
                                                                openAdDetails.putExtras(b);
                                                                startActivity(openAdDetails);
                                                            }
                                                        });


                                                        // Declared final so the download callback and the
                                                        // click listener below can both reach this row's
                                                        // image view.
                                                        final ImageView anImage = (ImageView) finalCell.findViewById(R.id.solicitudImage);
                                                        // The avatar file is read from the fetched liker,
                                                        // and its bytes are downloaded separately below.
                                                        ParseFile photoAvatarFile = (ParseFile) likerUser.get(Configs.USER_AVATAR);
                                                        // The image bytes arrive asynchronously and are
                                                        // applied only if the row still belongs to this
                                                        // like.
                                                        photoAvatarFile.getDataInBackground(new GetDataCallback() {
                                                            @Override
                                                            public void done(byte[] bytes, ParseException e) {
                                                                // The tag check repeats the rebinding guard, because
                                                                // the download can finish after the view has been
                                                                // recycled.
                                                                if (e == null && finalCell.getTag() == likeObj) {
                                                                    // decodeByteArray returns null for bytes it can't
                                                                    // decode, and in that case the row keeps its old
                                                                    // image.
                                                                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                                                    if (bmp != null) anImage.setImageBitmap(bmp);
                                                                }
                                                            }
                                                        });

                                                        //CLICK THE AD IMAGE
                                                        anImage.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                Intent openAdDetails = new Intent(MyAdRequest.this, AdDetails.class);
                                                                Bundle b = new Bundle();
                                                                // Like the name tap, this passes the liker's user
                                                                // object id under "objectID".
                                                                b.putString("objectID", likerUser.getObjectId());
                                                                openAdDetails.putExtras(b);
                                                                startActivity(openAdDetails);
                                                            }
                                                        });

                                                        //ASYNC END


                                                    }
                                                });


                                        // Returned before any fetch completes. Buttons, text and
                                        // image are filled in later by the callbacks above.
                                        return cell;
                                    }

                                    @Override
                                    public int getCount() {
                                        // Reads the field, so an empty result gives zero rows.
                                        return requestArray.size();
                                    }

                                    @Override
                                    public Object getItem(int position) {
                                        // Returns the like object itself, taken from the current
                                        // requestArray.
                                        return requestArray.get(position);
                                    }

                                    @Override
                                    public long getItemId(int pos) {
                                        // The position doubles as the id, so ids are not stable
                                        // when the list is reloaded.
                                        return pos;
                                    }
                                }

                                // A new adapter is set on every successful load, which replaces
                                // all existing rows at once.
                                ListView theListView = (ListView) findViewById(R.id.solicitudListView);
                                theListView.setAdapter(new ListAdapter(MyAdRequest.this, requestArray));


                            } else {
                                // A failed likes query leaves the previous adapter and rows in
                                // place.
                                Configs.simpleAlert(e.getMessage(), MyAdRequest.this);
                            }
                        }
                    });


                } else {
                    // If the ad lookup fails, no likes query runs, and the alert shows the
                    // exception message.
                    Configs.simpleAlert(e.getMessage(), MyAdRequest.this);
                }
            }
        });


    }
}
