/*
 * Shows and runs a two-person chat backed by Parse. onCreate fetches the other user from the
 * "sellerObjectID" extra. queryInbox then loads every Inbox object whose inbox id is either order
 * of the two object ids joined together, and InboxListAdapter draws them. Each cell fetches its
 * sender, avatar and picture in the background. sendMessage encrypts text with CryptLib,
 * optionally attaches a picture from the camera, the gallery or the smiley grid, and saves the
 * object; saveLastMessageInChats then updates the shared Chats record and a cloud function is
 * called to push a notice. Shared state is inboxArray, read by the adapter on every call, and
 * imageToSend, set by the picture sources and cleared after a successful send; two Timers re-query
 * every 15 s and re-anchor the list every 10 s.
 */
package com.galvora.tech.getlanapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.DeleteCallback;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Inbox extends AppCompatActivity {

    /**
     * Panel holding the smiley grid; it is shown and hidden by moving its top margin, not by
     * changing its visibility.
     */
    RelativeLayout smileysLayout;
    Button optionsButt, uploadPicButt, sendButt;
    TextView usernameTxt, adTitleTxt;
    EditText messageTxt;
    ListView iListView;
    /**
     * The other participant: a pointer built from the intent's object id and fetched in onCreate.
     * Its object id, joined with the current user's, forms both inbox ids.
     */
    ParseUser userObj;
    ParseObject adObj;
    /**
     * inboxArray is replaced by each queryInbox result and also grows when sendMessage appends a
     * saved message. The adapter reads this field directly, so it stays null until the first query
     * answers.
     */
    List<ParseObject> inboxArray, chatsArray, smileysArray;
    ProgressDialog pd;
    /**
     * The refresh timer is created once and only cancelled. The scroll timer is swapped for a new
     * Timer on each non-empty query result, because a cancelled Timer cannot take new tasks.
     */
    Timer refreshTimerForInboxQuery, scrollTimerForInbox;
    ImageView imgPreview;
    /**
     * Pending picture. When it is non-null, sendMessage attaches it as a JPEG and replaces the
     * text with an encrypted "[Picture]" marker. It is reset to null after a successful save.
     */
    Bitmap imageToSend = null;
    MarshMallowPermission mmp = new MarshMallowPermission(this);
    /**
     * Request codes that onActivityResult matches to tell a camera result from a gallery pick.
     */
    int CAMERA = 0, GALLERY = 1;
    /**
     * Content URI the camera app writes its photo into. onActivityResult reads the photo back from
     * here, and it survives recreation through the saved instance state.
     */
    Uri imageURI;
    /**
     * Last smiley bitmap decoded from a grid tap before it is handed to imageToSend.
     */
    Bitmap bmp;
    /**
     * Encrypted text of the message being sent. It is set before the save and read later by
     * saveLastMessageInChats, so a failed encryption leaves the previous message's value in place.
     */
    String lastMessageStr = null;

    /**
     * Both timers exist from construction, so onDestroy and the back button can cancel them even
     * when onCreate stops before starting the refresh.
     */
    public Inbox() {
        refreshTimerForInboxQuery = new Timer();
        scrollTimerForInbox = new Timer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        // Locks the screen to portrait, so rotation does not recreate the activity and its timers
        // while the chat is open.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        // For smileys layout
        smileysLayout = (RelativeLayout) findViewById(R.id.sellCategoriesLayout);
        // The panel is moved off screen before anything else, so it starts hidden. The smiley
        // query then fills its grid in the background, and its callback comes after onCreate has
        // assigned pd.
        hideSmileysLayout();
        querySmileys();

        optionsButt = (Button) findViewById(R.id.inOptionsButt);
        uploadPicButt = (Button) findViewById(R.id.inUploadPicButt);
        sendButt = (Button) findViewById(R.id.inSendButt);
        sendButt.setTypeface(Configs.titSemibold);
        usernameTxt = (TextView) findViewById(R.id.inUsernameTxt);
        messageTxt = (EditText) findViewById(R.id.inMessageTxt);
        messageTxt.setTypeface(Configs.titRegular);
        iListView = (ListView) findViewById(R.id.inInboxListView);
        imgPreview = (ImageView) findViewById(R.id.inImagePreview);
        // init layout for image preview (hidden off screen)
        ViewGroup.MarginLayoutParams newParams = new ViewGroup.MarginLayoutParams(imgPreview.getLayoutParams());
        // A 5000 px top margin pushes the preview below the visible area; an image tap later shows
        // it by setting the margin back to 0.
        newParams.setMargins(0, 5000, 0, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newParams);
        imgPreview.setLayoutParams(lp);
        imgPreview.setOnClickListener(new View.OnClickListener() {
            // Tapping the full-size preview sends it off screen again with the same 5000 px
            // margin.
            @Override public void onClick(View view) {
                // hide image preview
                ViewGroup.MarginLayoutParams newParams = new ViewGroup.MarginLayoutParams(imgPreview.getLayoutParams());
                newParams.setMargins(0, 5000, 0, 0);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newParams);
                imgPreview.setLayoutParams(lp);
            }
        });
        // init progress
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.app_name);
        pd.setIndeterminate(false);
        pd.setIcon(R.drawable.logo);
        // the camera's picture, when the activity was recreated while the camera was open
        if (savedInstanceState != null) imageURI = savedInstanceState.getParcelable("imageURI");
        // getting extras
        String sellerObjId = getIntent().getExtras().getString("sellerObjectID");
        userObj = (ParseUser) ParseUser.createWithoutData(Configs.USER_CLASS_NAME, sellerObjId);
        try {
            // fetchIfNeeded blocks the main thread until the user's fields arrive. The inbox
            // query, the "@username" header and the refresh timer all depend on it, so if it
            // throws none of them start and only the closing dialog appears.
            userObj.fetchIfNeeded();
            queryInbox();
            usernameTxt.setText("@" + userObj.getString(Configs.USER_USERNAME));
            // The refresh timer starts only after a successful fetch, so no timed query runs with
            // an unloaded user.
            startRefreshTimer();
        } catch (ParseException e) {
            e.printStackTrace();
            // without the other user there is no chat to show: tell why and close
            AlertDialog.Builder builder = new AlertDialog.Builder(Inbox.this);
            builder.setMessage(e.getMessage())
                    .setTitle(R.string.app_name)
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setIcon(R.drawable.logo);
            builder.create().show();
        }
        // upload image
        uploadPicButt.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press opens the smiley panel and queries the smileys again, rebuilding the
            // grid with fresh data.
            @Override public boolean onLongClick(View view) {
                showSmileysLayout();
                querySmileys();
                return false;
            }
        });
        uploadPicButt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // alertdialog
                AlertDialog.Builder builder = new AlertDialog.Builder(Inbox.this);
                builder.setMessage(R.string.selecciona)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.takepic, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Without camera permission this tap only asks for it and does not
                                // call openCamera; the user has to pick again once permission is
                                // granted.
                                if (!mmp.checkPermissionForCamera()) {
                                    mmp.requestPermissionForCamera();
                                } else {
                                    openCamera();
                                }
                            }
                        })
                        .setNegativeButton(R.string.desdelibrary, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The gallery needs read access to external storage; as with the
                                // camera, a missing permission only triggers the request.
                                if (!mmp.checkPermissionForReadExternalStorage()) {
                                    mmp.requestPermissionForReadExternalStorage();
                                } else {
                                    openGallery();
                                }
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .setIcon(R.drawable.logo);
                builder.create().show();
            }
        });
        // send button
        sendButt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // matches("") is true only for an exactly empty string. For example, "  " (two
                // spaces) fails the match and goes on to sendMessage, which sends it as text.
                if (messageTxt.getText().toString().matches("")) {
                    // alertdialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(Inbox.this);
                    builder.setMessage(R.string.type_your_message)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();
                } else {
                    sendMessage();
                }
            }
        });
        // Done button of the smiley panel; it only moves the panel off screen and leaves the grid
        // loaded.
        Button closeButt = (Button) findViewById(R.id.sellCategDoneButt);
        closeButt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                hideSmileysLayout();
            }
        });
        // options
        optionsButt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // checking if the user has blocked "userObj"
                final ParseUser currUser = ParseUser.getCurrentUser();
                // Object ids this user has blocked. The same list instance is changed below and
                // put back on the user before saving.
                final List hasBlocked = currUser.getList(Configs.USER_HAS_BLOCKED);
                String blockTitleFinal;
                // The dialog label is chosen from whether the other user's id is already in the
                // list.
                if (hasBlocked.contains(userObj.getObjectId())) {
                    // user has blocked! then, title is "desblock"
                    blockTitleFinal = getString(R.string.desblock);
                } else {
                    // user has not blocked! then, title = "block"
                    blockTitleFinal = getString(R.string.block);
                }
                // show options
                final AlertDialog.Builder builder = new AlertDialog.Builder(Inbox.this);
                // Effectively final copy of the label, so the anonymous click listener can read
                // it.
                final String finalBlockTitle = blockTitleFinal;
                builder.setMessage(R.string.selecciona)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intentToReport = new Intent(Inbox.this, ReportAdOrUser.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("userObjectID", userObj.getObjectId());
                                bundle.putString("reportType", "Usuario");
                                intentToReport.putExtras(bundle);
                                startActivity(intentToReport);
                            }
                        })
                        .setNegativeButton(blockTitleFinal, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only a label equal to the blockUser string takes the block path;
                                // any other label takes the removal path.
                                if (finalBlockTitle.matches(getString(R.string.blockUser))) {
                                    // user select to BLOCK this user = "userObj"
                                    hasBlocked.add(userObj.getObjectId());
                                    currUser.put(Configs.USER_HAS_BLOCKED, hasBlocked);
                                    // The block is saved in the background. On success the
                                    // dialog's OK button closes the inbox; on failure the alert
                                    // shows and the chat stays open.
                                    currUser.saveInBackground(new SaveCallback() {
                                        @Override public void done(ParseException e) {
                                            if (e != null) {
                                                Configs.simpleAlert(e.getMessage(), Inbox.this);
                                                return;
                                            }
                                            // alertdialog
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Inbox.this);
                                            builder.setMessage(getString(R.string.hasbloqueado) + userObj.getString(Configs.USER_USERNAME))
                                                    .setTitle(R.string.app_name)
                                                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // close "inbox" after blocking user
                                                            finish();
                                                        }
                                                    })
                                                    .setIcon(R.drawable.logo);
                                            builder.create().show();
                                        }
                                    });
                                } else {
                                    // user select to DE-BLOCK this user = "userObj"
                                    hasBlocked.remove(userObj.getObjectId());
                                    currUser.put(Configs.USER_HAS_BLOCKED, hasBlocked);
                                    currUser.saveInBackground(new SaveCallback() {
                                        @Override public void done(ParseException e) {
                                            if (e != null) {
                                                Configs.simpleAlert(e.getMessage(), Inbox.this);
                                                return;
                                            }
                                            // alertdialog
                                            Configs.simpleAlert(getString(R.string.hasdesbloqueado) + userObj.getString(Configs.USER_USERNAME), Inbox.this);
                                        }
                                    });
                                }
                            }
                        })
                        .setNeutralButton(R.string.eliminarchat, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // DELETE CHAT
                                // alertdialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(Inbox.this);
                                builder.setMessage(getString(R.string.eliminarchatcon) + userObj.getString(Configs.USER_USERNAME) + getString(R.string.eliminarchatmensajes))
                                        .setTitle(R.string.app_name)
                                        .setPositiveButton(R.string.borrar, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // delete chat messages in "Inbox" class
                                                for(int i = 0; i < inboxArray.size(); i++) {
                                                    ParseObject delObj = inboxArray.get(i);
                                                    delObj.deleteInBackground(new DeleteCallback() {
                                                        @Override public void done(ParseException e) {
                                                            Log.i("log-", "DELETED INBOX ITEM: ");
                                                        }
                                                    });
                                                }
                                                // delete chat in "Chats" class
                                                String inboxID = ParseUser.getCurrentUser().getObjectId() + userObj.getObjectId();
                                                String inboxID2 = userObj.getObjectId() + ParseUser.getCurrentUser().getObjectId();
                                                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.CHATS_CLASS_NAME);
                                                String[] stringArray = {inboxID, inboxID2};
                                                query.whereContainedIn(Configs.CHATS_ID, Arrays.asList(stringArray));
                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override public void done(List<ParseObject> objects, ParseException e) {
                                                        // A failed Chats query leaves the activity open and
                                                        // shows nothing.
                                                        if(e == null) {
                                                            chatsArray = objects;
                                                            // no chat record: only the messages were there to delete
                                                            if (chatsArray.size() == 0) {
                                                                finish();
                                                                return;
                                                            }
                                                            // Only the first matching chat record is deleted;
                                                            // any other match stays.
                                                            ParseObject delObj = chatsArray.get(0);
                                                            delObj.deleteInBackground(new DeleteCallback() {
                                                                @Override public void done(ParseException e) {
                                                                    // On a failed delete the activity stays open and
                                                                    // nothing is reported.
                                                                    if(e == null) {
                                                                        // chat deleted: close activity
                                                                        Log.i("log-", "CHAT DELETED IN 'Chats' CLASS");
                                                                        finish();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .setIcon(R.drawable.logo);
                                builder.create().show();
                            }
                        })
                        .setIcon(R.drawable.logo);
                builder.create().show();
            }
        });
        // go back
        Button backButt = (Button) findViewById(R.id.inBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Stops the periodic inbox query before closing; the scroll timer is cancelled in
                // onDestroy.
                refreshTimerForInboxQuery.cancel();
                imageToSend = null;
                finish();
            }
        });
        // admob
        AdView mAdView = (AdView) findViewById(R.id.admobBanner);
        // A default ad request loads into the banner declared in the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * scheduleAtFixedRate runs first after 15000 ms and then every 15000 ms. It throws
     * IllegalStateException if this timer was already cancelled, so it can be called only once per
     * Timer.
     */
    void startRefreshTimer() {
        // timer that refreshes the inbox query every 15 seconds
        refreshTimerForInboxQuery.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                // TimerTask.run executes on the Timer's own thread; the query and the adapter swap
                // are posted to the UI thread, where views may be touched.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        queryInbox();
                    }
                });
            }
        }, 15000 , 15000);
    }

    /**
     * Builds both concatenation orders, for example "AB" and "BA" for users A and B, so messages
     * from either side match. Ascending createdAt puts the oldest message at the top.
     */
    void queryInbox() {
        String inboxID = ParseUser.getCurrentUser().getObjectId() + userObj.getObjectId();
        String inboxID2 = userObj.getObjectId() + ParseUser.getCurrentUser().getObjectId();
        String[] stringArray = {inboxID, inboxID2};
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INBOX_CLASS_NAME);
        query.whereContainedIn(Configs.INBOX_INBOX_ID, Arrays.asList(stringArray));
        query.orderByAscending(Configs.INBOX_CREATEDAT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> objects, ParseException e) {
                // A failed query shows an alert and keeps the previous list and adapter.
                if(e == null) {
                    inboxArray = objects;
                    // isFinishing keeps a late result from scheduling a scroll timer after the
                    // activity is closing; an empty chat gets no timer.
                    if(inboxArray.size() != 0 && !isFinishing()) {
                        // scroll to bottom of list; the timer of the refresh before is replaced
                        scrollTimerForInbox.cancel();
                        scrollTimerForInbox = new Timer();
                        // Each anchoring happens 10 s after the result and then every 10 s, always
                        // on the UI thread.
                        scrollTimerForInbox.scheduleAtFixedRate(new TimerTask() {
                            @Override public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        scrollListViewToBottom();
                                    }
                                });
                            }
                        }, 10000 , 10000);
                    }
                    // set adapter
                    iListView.setAdapter(new InboxListAdapter(Inbox.this, inboxArray));
                } else {
                    // error
                    Configs.simpleAlert(e.getMessage(), Inbox.this);
                }
            }
        });
    }

    // CELL ADAPTER
    class InboxListAdapter extends BaseAdapter {
        // Declare Variables
        private Context context;

        public InboxListAdapter(Context context, List<ParseObject> objects) {
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled cell keeps its inflated layout; only its contents are rewritten below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cell_inbox, null);
            }

            final ParseObject iObj = inboxArray.get(position);
            // a reused cell takes only its last message's callbacks
            convertView.setTag(iObj);
            final RelativeLayout senderCell = (RelativeLayout) convertView.findViewById(R.id.senderCell);
            final RelativeLayout receiverCell = (RelativeLayout) convertView.findViewById(R.id.receiverCell);

            // sender
            ParseObject senderObj = iObj.getParseObject(Configs.INBOX_SENDER);
            final View finalConvertView = convertView;
            senderObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // Skips filling if the fetch failed or if the recycled cell has since been
                    // tagged with another message; without the identity check a slow fetch would
                    // draw old content into a reused row.
                    if (e != null || finalConvertView.getTag() != iObj) return;
                    // The sender side is used when the fetched sender's username matches the
                    // current user's, and the receiver side for any other sender.
                    if(object.getString(Configs.USER_USERNAME).matches(ParseUser.getCurrentUser().getUsername())) {
                        // messages sent by me
                        senderCell.setVisibility(View.VISIBLE);
                        receiverCell.setVisibility(View.INVISIBLE);

                        // USERNAME
                        final TextView usernameTxt = (TextView) finalConvertView.findViewById(R.id.sUsernameTxt);
                        usernameTxt.setTypeface(Configs.titSemibold);
                        usernameTxt.setText("@" + object.getString(Configs.USER_USERNAME));

                        // MESSAGE
                        TextView messageTxt = (TextView) finalConvertView.findViewById(R.id.sMessTxt);
                        messageTxt.setTypeface(Configs.titLight);
                        // decrypting message
                        try {
                            // The key is CRYPTO_KEY hashed to length 32, plus CRYPTO_iv. These
                            // must be the same arguments sendMessage encrypts with, or decryption
                            // fails.
                            CryptLib _crypt = new CryptLib();
                            String decryptedString = _crypt.decrypt(iObj.getString(Configs.INBOX_MESSAGE),
                                    CryptLib.SHA256(Configs.CRYPTO_KEY, 32), Configs.CRYPTO_iv);
                            messageTxt.setText(decryptedString);
                        } catch (Exception ex) {
                            // On failure the text view keeps whatever it showed before, possibly
                            // text from a recycled cell, and a crash record tagged "INBOX_CELL" is
                            // saved with the exception message.
                            ex.printStackTrace();
                            // save crash log in parse
                            ParseObject regObj = new ParseObject(Configs.REGISTRO_APP_CRASH_CLASS);
                            regObj.put(Configs.REGISTRO_MENSAJE, ex.getMessage());
                            regObj.put(Configs.REGISTRO_PAGE, "INBOX_CELL");
                            regObj.saveInBackground();
                        }

                        // DATE
                        TextView dateTxt = (TextView) finalConvertView.findViewById(R.id.sDateTxt);
                        dateTxt.setTypeface(Configs.titLight);
                        // Shows the age of the message relative to now, as
                        // Configs.timeAgoSinceDate formats it from the server creation time.
                        String d = Configs.timeAgoSinceDate(iObj.getCreatedAt());
                        dateTxt.setText(d);

                        // AVATAR
                        final ImageView avaImg = (ImageView) finalConvertView.findViewById(R.id.sAvatarImg);
                        // The avatar is downloaded again on every bind; nothing is cached here.
                        ParseFile avaFile = (ParseFile) object.get(Configs.USER_AVATAR);
                        avaFile.getDataInBackground(new GetDataCallback() {
                            @Override public void done(byte[] bytes, ParseException e) {
                                if(e == null && finalConvertView.getTag() == iObj) {
                                    // decodeByteArray returns null for bytes it cannot decode, so
                                    // the old image stays in that case.
                                    Bitmap avaBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    if (avaBmp != null) {
                                        avaImg.setImageBitmap(avaBmp);
                                    }
                                }
                            }
                        });
                        // if image != nil
                        if(iObj.get(Configs.INBOX_IMAGE) != null) {
                            final ImageView inImage = (ImageView) finalConvertView.findViewById(R.id.sImage);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                // setClipToOutline exists only from API 21, so older devices draw
                                // the image unclipped.
                                inImage.setClipToOutline(true);
                            }
                            inImage.setVisibility(View.VISIBLE);
                            messageTxt.setVisibility(View.INVISIBLE);
                            ParseFile file = (ParseFile) iObj.get(Configs.INBOX_IMAGE);
                            // A one-element array lets the download callback hand its bitmap to
                            // the click listener. A tap before the download finishes shows the
                            // preview with no bitmap.
                            final Bitmap[] bitmapHolder = {null};
                            file.getDataInBackground(new GetDataCallback() {
                                @Override public void done(byte[] data, ParseException e) {
                                    if(e == null && finalConvertView.getTag() == iObj) {
                                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        if(bmp != null) {
                                            inImage.setImageBitmap(bmp);
                                            bitmapHolder[0] = bmp;
                                        }
                                    }
                                }
                            });
                            // onclick image preview
                            inImage.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View view) {
                                    // show image preview
                                    ViewGroup.MarginLayoutParams newParams = new ViewGroup.MarginLayoutParams(imgPreview.getLayoutParams());
                                    newParams.setMargins(0, 0, 0, 0);
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newParams);
                                    imgPreview.setLayoutParams(lp);
                                    imgPreview.setImageBitmap(bitmapHolder[0]);
                                    Toast.makeText(Inbox.this, "Apretar para cerrar", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // a reused cell that showed a picture shows the text again
                            finalConvertView.findViewById(R.id.sImage).setVisibility(View.GONE);
                            messageTxt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // messages sent by "userObj"
                        senderCell.setVisibility(View.INVISIBLE);
                        receiverCell.setVisibility(View.VISIBLE);

                        // USERNAME
                        final TextView usernameTxt = (TextView) finalConvertView.findViewById(R.id.rUsernameTxt);
                        usernameTxt.setTypeface(Configs.titSemibold);
                        usernameTxt.setText("@" + object.getString(Configs.USER_USERNAME));

                        // MESSAGE
                        TextView messageTxt = (TextView) finalConvertView.findViewById(R.id.rMessTxt);
                        messageTxt.setTypeface(Configs.titLight);
                        // decrypting message
                        try {
                            CryptLib _crypt = new CryptLib();
                            // Same key and iv derivation as the sender branch and as sendMessage.
                            String decryptedString = _crypt.decrypt(iObj.getString(Configs.INBOX_MESSAGE),
                                    CryptLib.SHA256(Configs.CRYPTO_KEY, 32), Configs.CRYPTO_iv);
                            messageTxt.setText(decryptedString);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // save crash log in parse
                            ParseObject regObj = new ParseObject(Configs.REGISTRO_APP_CRASH_CLASS);
                            regObj.put(Configs.REGISTRO_MENSAJE, ex.getMessage());
                            regObj.put(Configs.REGISTRO_PAGE, "INBOX_CELL");
                            regObj.saveInBackground();
                        }

                        // DATE
                        TextView dateTxt = (TextView) finalConvertView.findViewById(R.id.rDateTxt);
                        dateTxt.setTypeface(Configs.titLight);
                        String d = Configs.timeAgoSinceDate(iObj.getCreatedAt());
                        dateTxt.setText(d);

                        // AVATAR
                        final ImageView avaImg = (ImageView) finalConvertView.findViewById(R.id.rAvatarImg);
                        ParseFile avaFile = (ParseFile) object.get(Configs.USER_AVATAR);
                        avaFile.getDataInBackground(new GetDataCallback() {
                            @Override public void done(byte[] bytes, ParseException e) {
                                if(e == null && finalConvertView.getTag() == iObj) {
                                    Bitmap avaBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    if (avaBmp != null) {
                                        avaImg.setImageBitmap(avaBmp);
                                    }
                                }
                            }
                        });
                        // if image != nil
                        if(iObj.get(Configs.INBOX_IMAGE) != null) {
                            // Picture handling for the other user's messages mirrors the sender
                            // side, with its own holder and preview listener.
                            final ImageView inImage = (ImageView) finalConvertView.findViewById(R.id.rImage);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                inImage.setClipToOutline(true);
                            }
                            inImage.setVisibility(View.VISIBLE);
                            messageTxt.setVisibility(View.INVISIBLE);
                            ParseFile file = (ParseFile) iObj.get(Configs.INBOX_IMAGE);
                            final Bitmap[] bitmapHolder = {null};
                            file.getDataInBackground(new GetDataCallback() {
                                @Override public void done(byte[] data, ParseException e) {
                                    if(e == null && finalConvertView.getTag() == iObj) {
                                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        if(bmp != null) {
                                            inImage.setImageBitmap(bmp);
                                            bitmapHolder[0] = bmp;
                                        }
                                    }
                                }
                            });
                            // onclick image preview
                            inImage.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View view) {
                                    // show image preview
                                    ViewGroup.MarginLayoutParams newParams = new ViewGroup.MarginLayoutParams(imgPreview.getLayoutParams());
                                    newParams.setMargins(0, 0, 0, 0);
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newParams);
                                    imgPreview.setLayoutParams(lp);
                                    imgPreview.setImageBitmap(bitmapHolder[0]);
                                    Toast.makeText(Inbox.this, "Apretar la imagen para cerrar", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // a reused cell that showed a picture shows the text again
                            finalConvertView.findViewById(R.id.rImage).setVisibility(View.GONE);
                            messageTxt.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            // Reads inboxArray directly, so the row count follows both re-queries and local
            // appends.
            return inboxArray.size();
        }

        @Override
        public Object getItem(int position) {
            return inboxArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when the list is replaced.
            return position;
        }
    }

    // scroll listview to bottom, to show the last message
    void scrollListViewToBottom() {
        iListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        iListView.setStackFromBottom(true);
    }

    // send message
    void sendMessage() {
        // valida si escribio un mensaje, para no mandar mensajes vacios
        if(messageTxt.getText().toString().equals("") && imageToSend == null) {
            Configs.simpleAlert("Por favor, escriba su mensaje y luego presiona Enviar", Inbox.this);
        } else {
            // The dialog stays up until the save callback dismisses it on success or failure.
            pd.setMessage("Enviando...");
            pd.show();
            final ParseObject iObj = new ParseObject(Configs.INBOX_CLASS_NAME);
            final ParseUser currUser = ParseUser.getCurrentUser();
            // MESSAGE
            try {
                // If encryption throws, the object gets no message field, lastMessageStr keeps its
                // old value, and a crash record tagged "INBOX" is saved.
                CryptLib _crypt = new CryptLib();
                String mess = messageTxt.getText().toString();
                String encryptedMess = _crypt.encrypt(mess,
                        CryptLib.SHA256(Configs.CRYPTO_KEY, 32), Configs.CRYPTO_iv);
                iObj.put(Configs.INBOX_MESSAGE, encryptedMess);
                lastMessageStr = encryptedMess;
            } catch (Exception e) {
                e.printStackTrace();
                // save crash log in parse
                ParseObject regObj = new ParseObject(Configs.REGISTRO_APP_CRASH_CLASS);
                regObj.put(Configs.REGISTRO_MENSAJE, e.getMessage());
                regObj.put(Configs.REGISTRO_PAGE, "INBOX");
                regObj.saveInBackground();
            }
            iObj.put(Configs.INBOX_SENDER, currUser);
            iObj.put(Configs.INBOX_RECEIVER, userObj);
            // New messages always store sender id then receiver id; queries accept both orders, so
            // replies from either side join the same conversation.
            String inboxID = currUser.getObjectId() + userObj.getObjectId();
            iObj.put(Configs.INBOX_INBOX_ID, inboxID);
            // image
            if(imageToSend != null) {
                pd.setMessage("Enviando...");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 JPEG of the already scaled bitmap; the upload is named image.jpg and
                // saved along with the object.
                imageToSend.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] image = stream.toByteArray();
                ParseFile _imageFile = new ParseFile("image.jpg", image);
                iObj.put(Configs.INBOX_IMAGE, _imageFile);
                // MESSAGE
                try {
                    CryptLib _crypt = new CryptLib();
                    String mess = "[Picture]";
                    String encryptedMess = _crypt.encrypt(mess,
                            CryptLib.SHA256(Configs.CRYPTO_KEY, 32), Configs.CRYPTO_iv);
                    iObj.put(Configs.INBOX_MESSAGE, encryptedMess);
                    lastMessageStr = encryptedMess;
                } catch (Exception e) {
                    e.printStackTrace();
                    // save crash log in parse
                    ParseObject regObj = new ParseObject(Configs.REGISTRO_APP_CRASH_CLASS);
                    regObj.put(Configs.REGISTRO_MENSAJE, e.getMessage());
                    regObj.put(Configs.REGISTRO_PAGE, "INBOX");
                    regObj.saveInBackground();
                }
            }
            // Everything after a successful save depends on it: clearing the input, updating
            // Chats, showing the message locally and calling the push function. A failure keeps
            // the typed text and the pending picture for another try.
            iObj.saveInBackground(new SaveCallback() {
                @Override public void done(ParseException e) {
                    if(e == null) {
                        pd.dismiss();
                        dismisskeyboard();
                        imageToSend = null;
                        Log.i("log-", "IMAGE TO SEND: " + imageToSend);
                        // Runs after the message save, so the chat record never points to a
                        // message that failed to save.
                        saveLastMessageInChats();
                        // null while the inbox query has not answered
                        if (inboxArray != null) inboxArray.add(iObj);
                        // refresh & scroll list
                        iListView.invalidateViews();
                        iListView.refreshDrawableState();
                        scrollListViewToBottom();
                        // PUSH TO USER
                        HashMap<String, String> pushParams = new HashMap<String, String>();
                        pushParams.put("someKey", userObj.getObjectId());
                        pushParams.put("data", "Tienes un nuevo mensaje");
                        ParseCloud.callFunctionInBackground("pushAndroid", pushParams, new FunctionCallback<String>() {
                            @Override public void done(String s, ParseException e) {
                                if(e == null) {
                                    // PUSH SENT
                                    Log.i("log-", "PUSH SENT TO: " + userObj.getString(Configs.USER_USERNAME) + "\nMESSAGE: Tienes un nuevo mensaje");
                                } else {
                                    // error
                                    Configs.simpleAlert(e.getMessage(), Inbox.this);
                                }
                            }
                        });
                    } else {
                        // error
                        Configs.simpleAlert(e.getMessage(), Inbox.this);
                        pd.dismiss();
                    }
                }
            });
        }
    }
    /**
     * Finds the chat record under either id order, reuses the first match or creates a new record,
     * then rewrites it from the sender's view. For example, when A sends, the id becomes "AB" with
     * A as the user pointer; when B replies, the same record is found and rewritten to "BA" with B
     * as the pointer.
     */
    void saveLastMessageInChats() {
        final ParseUser currUser = ParseUser.getCurrentUser();
        String inboxID = ParseUser.getCurrentUser().getObjectId() + userObj.getObjectId();
        String inboxID2 = userObj.getObjectId() + ParseUser.getCurrentUser().getObjectId();
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.CHATS_CLASS_NAME);
        String[] stringArray = {inboxID, inboxID2};
        query.whereContainedIn(Configs.CHATS_ID, Arrays.asList(stringArray));
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> objects, ParseException e) {
                if(e == null) {
                    chatsArray = objects;
                    ParseObject chObj = new ParseObject(Configs.CHATS_CLASS_NAME);
                    if (chatsArray.size() != 0) {
                        chObj = chatsArray.get(0);
                    }
                    Log.i("log-", "CHATS ARRAY: " + chatsArray);
                    // lastMessageStr is read when this callback runs, after the message save, so
                    // it holds the encrypted text or marker set in sendMessage.
                    chObj.put(Configs.CHATS_LAST_MESSAGE, lastMessageStr);
                    chObj.put(Configs.CHATS_USER_POINTER, currUser);
                    chObj.put(Configs.CHATS_OTHER_USER, userObj);
                    String chatID = currUser.getObjectId() + userObj.getObjectId();
                    chObj.put(Configs.CHATS_ID, chatID);
                    chObj.saveInBackground(new SaveCallback() {
                        @Override public void done(ParseException e) {
                            if(e == null) {
                                Log.i("log-", "LAST MESS SAVED: " + lastMessageStr);
                            } else {
                                // error
                                Configs.simpleAlert(e.getMessage(), Inbox.this);
                            }
                        }
                    });
                } else {
                    // error
                    Configs.simpleAlert(e.getMessage(), Inbox.this);
                }

            }
        });
    }

    // open camera
    public void openCamera() {
        // The camera writes the full-size photo to image.jpg in external storage through a
        // FileProvider URI. The authority is the package name plus ".provider", so a provider with
        // that authority must be declared for getUriForFile to succeed.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        imageURI = FileProvider.getUriForFile(Inbox.this.getApplicationContext(), getPackageName() + ".provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(intent, CAMERA);
    }

    // open gallery
    public void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Seleccionar"), GALLERY);
    }

    // get result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored; nothing is sent.
        if (resultCode == RESULT_OK) {
            Bitmap _choosedImage = null;
            // The camera result is read from imageURI, not from the intent, because EXTRA_OUTPUT
            // makes the camera write there.
            if (requestCode == CAMERA) {
                try {
                    // load bitmap
                    _choosedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageURI);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == GALLERY) {
                try {
                    // load bitmap
                    _choosedImage = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The picture is scaled with a limit of 450 and sent at once, with no preview or
            // confirmation step.
            imageToSend = Configs.scaleBitmapToMaxSize(450, _choosedImage);
            sendMessage();
        }
    }

    // keep the camera's picture if the activity is recreated while the camera is open
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the camera target URI so a recreated activity can still read the photo in
        // onActivityResult.
        outState.putParcelable("imageURI", imageURI);
    }

    // dispose
    @Override protected void onDestroy() {
        super.onDestroy();
        imageToSend = null;
        // Cancels both timers so no task posts queries or scrolls to a destroyed activity.
        refreshTimerForInboxQuery.cancel();
        scrollTimerForInbox.cancel();
    }

    // Dismiss de keyboard
    public void dismisskeyboard() {
        // Runs after a successful send: it hides the keyboard and empties the text box for the
        // next message.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageTxt.getWindowToken(), 0);
        messageTxt.setText("");
    }

    // QUERY SMILEYS
    void querySmileys() {
        // Loads every object of the smiley class and rebuilds the grid on each call, from onCreate
        // and from each long press.
        ParseQuery<ParseObject> smilesQuery = ParseQuery.getQuery(Configs.SMILEYS);
        smilesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> objects, ParseException e) {
                if(e == null) {
                    smileysArray = objects;
                    pd.dismiss();
                    // init grid smileys
                    GridView hCategoriesGridView = (GridView) findViewById(R.id.hCategoriesGridView);
                    // cell adapter
                    class GridAdapter extends BaseAdapter {
                        private Context context;
                        public GridAdapter(Context context, List<ParseObject> objects) {
                            this.context = context;
                        }

                        @Override
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            View gridView;
                            if (convertView == null) {
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                gridView = inflater.inflate(R.layout.cell_home, null);
                            } else {
                                gridView = convertView;
                            }

                            ParseObject smileObj = smileysArray.get(position);
                            final ImageView aImage = (ImageView) gridView.findViewById(R.id.chCatImage);
                            ParseFile file = smileObj.getParseFile(Configs.SMILEY_IMAGE);
                            // Each grid cell downloads its smiley image again on every bind.
                            file.getDataInBackground(new GetDataCallback() {
                                @Override public void done(byte[] data, ParseException e) {
                                    if(e == null) {
                                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        if(bmp != null) {
                                            aImage.setImageBitmap(bmp);
                                        }
                                    }
                                }
                            });

                            return gridView;
                        }

                        @Override
                        public int getCount() {
                            return smileysArray.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return smileysArray.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            return position;
                        }
                    }

                    // bind adapter
                    hCategoriesGridView.setAdapter(new GridAdapter(Inbox.this, smileysArray));

                    // Column count is the screen width in pixels divided by 100 dp converted to
                    // pixels, truncated. For example, 1080 px at density 3 gives 1080 / 300 = 3.6,
                    // so 3 columns.
                    float dpHeight = 100;
                    float density = getResources().getDisplayMetrics().density;
                    float screenWidth  = getWindowManager().getDefaultDisplay().getWidth() ;
                    int dpWidth  = (int) ((screenWidth/(density * dpHeight)) );
                    hCategoriesGridView.setNumColumns(dpWidth);
                    // grid listener
                    hCategoriesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // get file
                            ParseObject smileyObj = smileysArray.get(position);
                            ParseFile file = smileyObj.getParseFile(Configs.SMILEY_IMAGE);
                            file.getDataInBackground(new GetDataCallback() {
                                @Override public void done(byte[] data, ParseException e) {
                                    if(e == null) {
                                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        if(bmp != null) {
                                            imageToSend = bmp;
                                            sendMessage();
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // error
                    Configs.simpleAlert(e.getMessage(), Inbox.this);
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Moves the panel on screen by setting its top margin to 0.
     */
    void showSmileysLayout() {
        // show smileys layout
        ViewGroup.MarginLayoutParams newParams = new ViewGroup.MarginLayoutParams(smileysLayout.getLayoutParams());
        newParams.setMargins(0, 0, 0, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newParams);
        smileysLayout.setLayoutParams(lp);
    }
    /**
     * Moves the panel below the screen with a 4000 px top margin; onCreate calls this first so the
     * panel starts hidden.
     */
    void hideSmileysLayout() {
        // hide smileys layout
        ViewGroup.MarginLayoutParams newParams = new ViewGroup.MarginLayoutParams(smileysLayout.getLayoutParams());
        newParams.setMargins(0, 4000, 0, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newParams);
        smileysLayout.setLayoutParams(lp);

    }

}
