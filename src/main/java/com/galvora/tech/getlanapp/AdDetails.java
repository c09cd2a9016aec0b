/*
 * Shows one person's profile and lets the signed-in user like, dislike, report or block that
 * person. onCreate reads the object id from the Intent, loads that row of the class named by
 * USER_CLASS_NAME into adObj with a blocking fetch, and calls showAdDetails to fill the images,
 * name, age, status and interest buttons. It then wires the buttons. Like, dislike and block each
 * start by finding the first row of ADS_CLASS_NAME whose seller pointer is adObj, and then act on
 * that ad through a chain of background Parse calls. adObj is the state every handler shares, and
 * it must hold fetched data before showAdDetails reads it.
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
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.galvora.tech.getlanapp.Configs.*;

public class AdDetails extends AppCompatActivity{

    /**
     * Six interest buttons, one per USER_INTEREST1..6 field. showAdDetails gives each the grey or
     * the highlighted style.
     */
    Button btnint1, btnint2, btnint3, btnint4, btnint5, btnint6;
    ProgressDialog pd;
    Button butnreject;
    Button likebtn;
    /**
     * Both ids come from the launching Intent's extras. objectID is the one used to build adObj.
     */
    String objectID, objectIDD;
    /**
     * Row of the USER_CLASS_NAME class, despite its name. The like, dislike, block and report
     * handlers all use it as the seller to look up or as the id to pass on.
     */
    ParseObject adObj;
    String title;
    TextView tooltip;
    List<ParseObject> adsArray;
    MarshMallowPermission mmp =new MarshMallowPermission(this);

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_details);
        // Locks the screen to portrait. Rotation would otherwise recreate the activity and repeat
        // the blocking fetch in onCreate.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        btnint1=(Button)findViewById(R.id.adInt1);
        btnint2=(Button)findViewById(R.id.adInt2);
        btnint3=(Button)findViewById(R.id.adInt3);
        btnint4=(Button)findViewById(R.id.adInt4);
        btnint5=(Button)findViewById(R.id.adInt5);
        btnint6=(Button)findViewById(R.id.adInt6);
        tooltip=(TextView)findViewById(R.id.adFeedbackButtr);

        // Configured with the app title and logo here, so later code only has to show or dismiss
        // it.
        pd = new ProgressDialog(AdDetails.this);
        pd.setTitle(R.string.app_name);
        pd.setIndeterminate(false);
        pd.setIcon(R.drawable.logo);




        Bundle extras = getIntent().getExtras();

        // Both keys are read from the same extras bundle. objectID must name an existing row, or
        // the fetch below throws and the catch shows its message.
        objectIDD = extras.getString("objectIDD");
        objectID = extras.getString("objectID");

        // Builds a pointer holding only the object id, with no network call. Its fields stay empty
        // until the fetch in the try block fills them.
        adObj =  ParseObject.createWithoutData(USER_CLASS_NAME, objectID);

        try {
            // fetchIfNeeded loads the row synchronously when it has no data yet. showAdDetails
            // reads its fields, so it must run after this call. If the fetch throws, its error is
            // shown and the options, reject and like buttons get no listeners.
            adObj.fetchIfNeeded();
            // Reads adObj's fields directly, so it must follow the fetch. If it ran first, every
            // field read would find no data.
            showAdDetails();



            final Button btnOptions = (Button) findViewById(R.id.adOptionsButt);
            // Opens a three-way dialog: report, block, or cancel. The current user and the list
            // under USER_HAS_BLOCKED are captured once, when the button is tapped. That same list
            // object is changed and saved back later.
            btnOptions.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    final ParseUser currUser = ParseUser.getCurrentUser();
                    final List hasBlocked = currUser.getList(USER_HAS_BLOCKED);

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(AdDetails.this);
                    builder.setMessage("Quieres denunciar o bloquear a esta persona ?")
                            .setTitle(R.string.app_name)
                            .setPositiveButton("Reportar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Hands the profile row's object id to ReportAdOrUser under
                                    // the key "userObjectID". Reporting needs no lookup of the ad.
                                    Intent intent = new Intent(AdDetails.this, ReportAdOrUser.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("userObjectID", adObj.getObjectId());
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("Bloquear Usuario", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if ("Bloquear Usuario".matches("Bloquear Usuario")) {
                                        // Blocking targets the first ad whose ADS_SELLER_POINTER
                                        // equals adObj. getFirstInBackground reports an error
                                        // through e when no such ad exists, and that message is
                                        // then shown in the else branch below.
                                        ParseQuery<ParseObject> query = ParseQuery.getQuery(ADS_CLASS_NAME);
                                        query.whereEqualTo(ADS_SELLER_POINTER, adObj);
                                        query.getFirstInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(final ParseObject ad, ParseException e) {
                                                if (e == null) {
                                                    // The ad's object id, not the person's user id, is
                                                    // what goes into the blocked list. Any code that
                                                    // checks the list must compare against ad ids.
                                                    hasBlocked.add(ad.getObjectId());
                                                    // put marks the field as changed. The list was
                                                    // edited in place, so without this the save would
                                                    // not send the new entry.
                                                    currUser.put(USER_HAS_BLOCKED, hasBlocked);
                                                    currUser.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e != null) {
                                                                Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                                                return;
                                                            }

                                                            // Shown only after a successful save. Tapping OK
                                                            // closes this screen, so the blocked profile is no
                                                            // longer on display.
                                                            android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(AdDetails.this);
                                                            builder1.setMessage("Usuario Bloqueado! \n Ya no podra enviarte mensajes.")
                                                                    .setTitle(R.string.app_name)
                                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            finish();
                                                                        }
                                                                    })
                                                                    .setIcon(R.drawable.logo);
                                                            AlertDialog dialog1 = builder1.create();
                                                            dialog1.show();
                                                        }
                                                    });
                                                } else {
                                                    // Reached when the ad lookup fails, including when
                                                    // this person has no ad. In that case nothing is
                                                    // added to the blocked list.
                                                    Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                                }
                                            }
                                        });
                                    } else {
                                        ParseQuery<ParseObject> query = ParseQuery.getQuery(ADS_CLASS_NAME);
                                        query.whereEqualTo(ADS_SELLER_POINTER, adObj);
                                        query.getFirstInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(final ParseObject ad, ParseException e) {
                                                if (e == null) {
                                                    hasBlocked.remove(ad.getObjectId());
                                                    currUser.put(USER_HAS_BLOCKED, hasBlocked);
                                                    currUser.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e != null) {
                                                                Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                                                return;
                                                            }
                                                            Configs.simpleAlert("Has desbloqueado al usuario @" + ad.getString(USER_USERNAME), AdDetails.this);
                                                        }
                                                    });
                                                } else {
                                                    Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                                }
                                            }
                                        });
                                    }
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .setIcon(R.drawable.logo);

                    AlertDialog dialog = builder.create();
                    dialog.show();


                }


            });


            butnreject = (Button) findViewById(R.id.buttonCancel);
            // Dislike flow: find the person's first ad, check for an earlier dislike by this user,
            // and only then write a new one. The ad counters and the seller's activity row are
            // updated only after that new row saves.
            butnreject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A current user without a username counts as not signed in and is sent to
                    // loginAlert instead of running the dislike flow.
                    if (ParseUser.getCurrentUser().getUsername() != null) {


                        final ParseUser currUser = ParseUser.getCurrentUser();
                        ParseQuery<ParseObject> query = ParseQuery.getQuery(ADS_CLASS_NAME);
                        query.whereEqualTo(ADS_SELLER_POINTER, adObj);

                        query.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject ad, ParseException e) {
                                if (e == null) {

                                    // Looks for an existing dislike row matching both the current
                                    // user and this ad. This keeps each user to one dislike per
                                    // ad.
                                    ParseQuery<ParseObject> query1 = new ParseQuery<ParseObject>(Configs.DISLIKES_CLASS_NAME);
                                    query1.whereEqualTo(DISLIKES_CURR_USER, currUser);
                                    query1.whereEqualTo(Configs.DISLIKES_AD_LIKED, ad);
                                    query1.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> objects, ParseException e) {
                                            if (e == null) {
                                                // An empty result means no earlier dislike, so a new
                                                // one is created. If a row already exists, the tap
                                                // does nothing and shows no message.
                                                if (objects.size() == 0) {
                                                    final ParseObject dislike = new ParseObject(Configs.DISLIKES_CLASS_NAME);
                                                    dislike.put(Configs.DISLIKES_CURR_USER, currUser);
                                                    dislike.put(Configs.DISLIKES_AD_LIKED, ad);
                                                    // The row stores the display text "NO QUIERO" and
                                                    // the status true alongside the two pointers.
                                                    dislike.put(Configs.DISLIKES_AD_LIKED_TXT, "NO QUIERO");
                                                    dislike.put(Configs.DISLIKES_AD_LIKED_STATUS, true);
                                                    dislike.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {
                                                                // increment asks the server to add 1 to the
                                                                // ADS_DISLIKES counter. Two users disliking at once
                                                                // both count, even though each copy of the ad is
                                                                // stale.
                                                                ad.increment(Configs.ADS_DISLIKES, 1);
                                                                List dislikedBy;
                                                                // Adds the current user's id to ADS_DISLIKED_BY,
                                                                // starting a new list when the field is absent. For
                                                                // example, null becomes [id], and ["a"] becomes
                                                                // ["a", id].
                                                                if (ad.getList(ADS_DISLIKED_BY) != null) {
                                                                    dislikedBy = ad.getList(ADS_DISLIKED_BY);
                                                                    dislikedBy.add(currUser.getObjectId());
                                                                    ad.put(ADS_DISLIKED_BY, dislikedBy);
                                                                } else {
                                                                    dislikedBy = new ArrayList();
                                                                    dislikedBy.add(currUser.getObjectId());
                                                                    ad.put(ADS_DISLIKED_BY, dislikedBy);
                                                                }
                                                                // Saved without a callback, so the seller fetch
                                                                // below starts at once and does not wait for this
                                                                // save or see its result.
                                                                ad.saveInBackground();

                                                                // The seller pointer on the ad may carry only an id.
                                                                // fetchIfNeededInBackground loads it before it is
                                                                // used as the recipient of the activity row.
                                                                ParseObject seller = ad.getParseObject(ADS_SELLER_POINTER);
                                                                seller.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                                                    @Override
                                                                    public void done(final ParseObject seller, ParseException e) {
                                                                        // Records a "DISLIKE" activity with the seller as
                                                                        // ACTIVITY_CURRENT_USER and the disliker as
                                                                        // ACTIVITY_OTHER_USER. The text tells the seller
                                                                        // someone dislikes them without naming who.
                                                                        final ParseObject activity = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
                                                                        activity.put(Configs.ACTIVITY_CURRENT_USER, seller);
                                                                        activity.put(Configs.ACTIVITY_OTHER_USER, currUser);
                                                                        activity.put(Configs.ACTIVITY_TEXT, "Someone dislikes you");
                                                                        activity.put(Configs.ACTIVITY_TYPE, "DISLIKE");
                                                                        activity.saveInBackground();
                                                                        // Hides the button and closes the screen once the
                                                                        // activity save has been started. The save itself
                                                                        // still finishes in the background.
                                                                        butnreject.setVisibility(View.INVISIBLE);
                                                                        finish();

                                                                    }
                                                                });
                                                            } else {
                                                                // Reached when saving the dislike row fails. The ad
                                                                // counters and the activity row are then left
                                                                // untouched.
                                                                Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                                            }
                                                        }
                                                    });
                                                }
                                            } else {
                                                // Error from the duplicate-dislike query. No row is
                                                // written.
                                                Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                            }
                                        }
                                    });
                                } else {
                                    // Error from the ad lookup, including when this person has no
                                    // ad.
                                    Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                }
                            }
                        });
                    } else {
                        // Not signed in: asks whether to log in now instead of recording a
                        // dislike.
                        Configs.loginAlert("Debes iniciar sesión para encontrar a la persona adecuada. ¿Quieres iniciar sesión ahora?", AdDetails.this);
                    }
                }

            });




            likebtn = (Button) findViewById(R.id.buttonLIKEE);
            // Like flow, built the same way as the dislike flow but using LIKES_CLASS_NAME and its
            // fields. After the like is saved it also changes the button's look and sends a push
            // to the seller.
            likebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (ParseUser.getCurrentUser().getUsername() != null) {
                        final ParseUser currUser = ParseUser.getCurrentUser();
                        ParseQuery<ParseObject> query = ParseQuery.getQuery(ADS_CLASS_NAME);
                        query.whereEqualTo(ADS_SELLER_POINTER, adObj);

                        query.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject ad, ParseException e) {
                                if (e == null) {

                                    // Matches on both the current user and the ad. At most one
                                    // like row per pair is created from this screen.
                                    ParseQuery<ParseObject> query1 = new ParseQuery<ParseObject>(Configs.LIKES_CLASS_NAME);
                                    query1.whereEqualTo(Configs.LIKES_CURR_USER, currUser);
                                    query1.whereEqualTo(Configs.LIKES_AD_LIKED, ad);
                                    query1.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> objects, ParseException e) {
                                            if (e == null) {
                                                // An existing like means nothing happens. The button
                                                // keeps its look and no message is shown.
                                                if (objects.size() == 0) {
                                                    final ParseObject like = new ParseObject(LIKES_CLASS_NAME);
                                                    like.put(LIKES_CURR_USER, currUser);
                                                    like.put(LIKES_AD_LIKED, ad);
                                                    like.put(LIKES_AD_LIKED_TXT, "Me Gusta");
                                                    like.put(LIKES_AD_LIKED_STATUS, true);
                                                    like.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {

                                                                // The button switches to the lovp drawable only
                                                                // after the like row has saved, so a failed save
                                                                // leaves it unchanged.
                                                                likebtn.setBackgroundResource(R.drawable.lovp);


                                                                // Server-side add of 1 to ADS_LIKES. ADS_LIKED_BY
                                                                // then gains the current user's id, or is created as
                                                                // a one-item list when absent.
                                                                ad.increment(Configs.ADS_LIKES, 1);
                                                                List likedBy;
                                                                if (ad.getList(ADS_LIKED_BY) != null) {
                                                                    likedBy = ad.getList(ADS_LIKED_BY);
                                                                    likedBy.add(currUser.getObjectId());
                                                                    ad.put(ADS_LIKED_BY, likedBy);
                                                                } else {
                                                                    likedBy = new ArrayList();
                                                                    likedBy.add(currUser.getObjectId());
                                                                    ad.put(ADS_LIKED_BY, likedBy);
                                                                }
                                                                // Saved without a callback. The push and activity
                                                                // steps below run whether or not this save succeeds.
                                                                ad.saveInBackground();

                                                                // The seller is fetched so that its object id and
                                                                // username are loaded for the push call and its log
                                                                // line.
                                                                ParseObject seller = ad.getParseObject(ADS_SELLER_POINTER);
                                                                seller.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                                                    @Override
                                                                    public void done(final ParseObject seller, ParseException e) {
                                                                        // Arguments for the "pushAndroid" cloud function:
                                                                        // someKey holds the seller's object id and data
                                                                        // holds the message text. Their meaning on the
                                                                        // server is not set here.
                                                                        HashMap<String, Object> params = new HashMap<String, Object>();
                                                                        params.put("someKey", seller.getObjectId());
                                                                        params.put("data", "Le gustas a alguien <3 ");
                                                                        // The cloud call is asynchronous. Its result only
                                                                        // decides between a log line and an alert, and it
                                                                        // does not block the activity row below.
                                                                        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                                                                            @Override
                                                                            public void done(String result, ParseException e) {
                                                                                if (e == null) {
                                                                                    Log.i("log-", "PUSH SENT TO: " + seller.getString(USER_USERNAME) + "\nMESSAGE: Le gustas a alguien <3 ");
                                                                                } else {
                                                                                    // A failed push is shown as an alert. The like, the
                                                                                    // counters and the activity row have already been
                                                                                    // handled by then.
                                                                                    Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                                                                }
                                                                            }
                                                                        });

                                                                        // Records a "LIKE" activity for the seller, with the
                                                                        // liker as ACTIVITY_OTHER_USER. It is created right
                                                                        // after the push starts, not after it succeeds.
                                                                        final ParseObject activity = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
                                                                        activity.put(Configs.ACTIVITY_CURRENT_USER, seller);
                                                                        activity.put(Configs.ACTIVITY_OTHER_USER, currUser);
                                                                        activity.put(Configs.ACTIVITY_TEXT, "Someone likes you");
                                                                        activity.put(Configs.ACTIVITY_TYPE, "LIKE");
                                                                        activity.saveInBackground();


                                                                    }
                                                                });
                                                            } else {
                                                                // Saving the like row failed. The button, counters,
                                                                // push and activity are all skipped.
                                                                Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                                            }
                                                        }


                                                    });
                                                }
                                            } else {
                                                // Error from the existing-like query. No like is
                                                // written.
                                                Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                            }
                                        }
                                    });
                                } else {
                                    // Error from the ad lookup, including when this person has no
                                    // ad.
                                    Configs.simpleAlert(e.getMessage(), AdDetails.this);
                                }
                            }
                        });

                    } else {
                        // Not signed in: asks whether to log in now instead of recording a like.
                        Configs.loginAlert("Debes iniciar sesión para encontrar a la persona adecuada. ¿Quieres iniciar sesión ahora?", AdDetails.this);
                    }


                }
            });


        } catch (ParseException e1) {
            // Reached when the blocking fetch throws. showAdDetails and the options, reject and
            // like wiring are all skipped, and only the message is shown.
            e1.printStackTrace();
            Configs.simpleAlert(e1.getMessage(), AdDetails.this);
        }

        // Wired after the catch so the back button closes the screen even when the fetch failed.
        // showAdDetails sets the same listener when it runs.
        final Button btnBack = (Button) findViewById(R.id.adBackButt);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });


    } //close onCreate

    /**
     * Fills the profile views from adObj's already-fetched fields. The three images load
     * asynchronously and each lands in its own ImageView when its bytes arrive, while the text and
     * interest buttons are set right away.
     */
    void showAdDetails(){

        final ImageView img1 = (ImageView) findViewById(R.id.adImg1);
        // The avatar field is the first image. When it is null the view keeps whatever the layout
        // gives it, while images 2 and 3 are cleared when absent.
        ParseFile file = (ParseFile) adObj.get(USER_AVATAR);

        if(file != null){


            // Downloads the bytes off the main thread. The callback sets the bitmap, and a
            // download error leaves the view unchanged.
            file.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        // decodeByteArray returns null for bytes that are not a decodable image.
                        // The null check then leaves the view as it was instead of blanking it.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if(bitmap != null) img1.setImageBitmap(bitmap);
                    }
                }
            });
        }


        final ImageView img2 = (ImageView) findViewById(R.id.adImg2);
        // Optional second image from the ADS_IMAGE2 field. When absent, the view is cleared so no
        // earlier bitmap stays on screen.
        final ParseFile image2File = (ParseFile) adObj.get(ADS_IMAGE2);
        if(image2File != null){

            image2File.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if(bitmap != null) img2.setImageBitmap(bitmap);
                    }
                }
            });
        } else{
            // A null bitmap empties the view.
            img2.setImageBitmap(null);
        }


        final ImageView img3 = (ImageView) findViewById(R.id.adImg3);
        // Third image, handled the same way as the second one.
        final ParseFile image3File = (ParseFile) adObj.get(ADS_IMAGE3);
        if(image3File != null){

            image3File.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if(bitmap != null) img3.setImageBitmap(bitmap);
                    }
                }
            });
        } else{
            img3.setImageBitmap(null);
        }



        // Same close-on-tap listener as in onCreate. Setting it again replaces that one with
        // identical behaviour.
        final Button btnBack = (Button) findViewById(R.id.adBackButt);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });



        TextView titleText = (TextView) findViewById(R.id.adTitleTxt);



        // getInt gives 0 when the field is missing or not a number, so a profile with no age shows
        // 0.
        int age = adObj.getInt(USER_AGE_REAL);

        String fullName = adObj.getString(USER_FULLNAME);


        // Name and age joined by a comma and two spaces. For example, name N and age 25 display as
        // "N,  25".
        titleText.setText(fullName + ",  " + age);


        TextView statusTxt = (TextView) findViewById(R.id.textViewStatus);
        // Status text shown as stored. A missing field gives null, and the TextView then shows
        // nothing.
        statusTxt.setText(adObj.getString(USER_STATUS));




        // The six interest strings drive the styling of the six buttons below. The text inside the
        // buttons is not set here.
        String Intereses1 = adObj.getString(USER_INTEREST1);
        String Intereses2 = adObj.getString(USER_INTEREST2);
        String Intereses3 = adObj.getString(USER_INTEREST3);
        String Intereses4 = adObj.getString(USER_INTEREST4);
        String Intereses5 = adObj.getString(USER_INTEREST5);
        String Intereses6 = adObj.getString(USER_INTEREST6);



        // An empty interest gets the grey background and colorPrimary text. Any other value gets
        // the rounded_details drawable and purp text.
        if (Intereses1.equals(""))
        {btnint1.setBackgroundColor(getResources().getColor(R.color.colorGrey));
            btnint1.setTextColor(getResources().getColor(R.color.colorPrimary));
        }else{
            btnint1.setBackground(getResources().getDrawable(R.drawable.rounded_details));
            btnint1.setTextColor(getResources().getColor(R.color.purp));
        }

        // Same rule as the first interest, applied to the second button. The remaining four follow
        // it one by one.
        if (Intereses2.equals(""))
        {btnint2.setBackgroundColor(getResources().getColor(R.color.colorGrey));
            btnint2.setTextColor(getResources().getColor(R.color.colorPrimary));
        }else{
            btnint2.setBackground(getResources().getDrawable(R.drawable.rounded_details));
            btnint2.setTextColor(getResources().getColor(R.color.purp));
        }

        if (Intereses3.equals(""))
        {btnint3.setBackgroundColor(getResources().getColor(R.color.colorGrey));
            btnint3.setTextColor(getResources().getColor(R.color.colorPrimary));
        }else{
            btnint3.setBackground(getResources().getDrawable(R.drawable.rounded_details));
            btnint3.setTextColor(getResources().getColor(R.color.purp));
        }

        if (Intereses4.equals(""))
        {btnint4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
            btnint4.setTextColor(getResources().getColor(R.color.colorPrimary));
        }else{
            btnint4.setBackground(getResources().getDrawable(R.drawable.rounded_details));
            btnint4.setTextColor(getResources().getColor(R.color.purp));
        }

        if (Intereses5.equals(""))
        {btnint5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
            btnint5.setTextColor(getResources().getColor(R.color.colorPrimary));
        }else{
            btnint5.setBackground(getResources().getDrawable(R.drawable.rounded_details));
            btnint5.setTextColor(getResources().getColor(R.color.purp));
        }

        if (Intereses6.equals(""))
        {btnint6.setBackgroundColor(getResources().getColor(R.color.colorGrey));
            btnint6.setTextColor(getResources().getColor(R.color.colorPrimary));
        }else{
            btnint6.setBackground(getResources().getDrawable(R.drawable.rounded_details));
            btnint6.setTextColor(getResources().getColor(R.color.purp));
        }




    }
    /**
     * Saves the bitmap into the device's MediaStore image collection under the title "image" and
     * returns the content Uri built from the path string insertImage gives back.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage writes the bitmap through the given context's ContentResolver, so the
        // caller's context decides which app the image is stored for.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "image", null);
        return Uri.parse(path);
    }



}
