/*
 * Shows a one-column grid of ads from the Parse ads class, filtered by the selected category and
 * gender, the ad's reported and hidden flags, the current user's id in the liked-by and
 * disliked-by columns, the user's own ads and the user's block list. onCreate wires the header
 * buttons and then calls queryAds, whose background result feeds a local BaseAdapter. Each cell
 * fetches its ad's seller before filling in the name, age, status, avatar and like state, and tags
 * itself with the ad so that results arriving for a reused cell are dropped. A like is kept both
 * as a record in the likes class and as the ad's like count and liked-by list. The "Hola" button
 * creates a chat, a push and an activity card.
 */
package com.galvora.tech.getlanapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdList extends AppCompatActivity {
    /**
     * Read once when the activity object is built; queryAds calls getObjectId and getList on it,
     * so a user must be logged in before this screen opens.
     */
    ParseUser currUser = ParseUser.getCurrentUser();
    /**
     * Set only in the query callback; the adapter and the item click listener index into that same
     * list through the callback's parameter.
     */
    List<ParseObject> adsArray;
    /**
     * Hidden at the start of every query and shown only when a query returns zero ads.
     */
    RelativeLayout noResultsLayout;
    /**
     * Shared by every cell: a "Hola" click sets it, and the chat save callback reads whatever
     * value it holds when the save finishes.
     */
    String lastMessageStr;




    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_list2);
        // Locks the screen to portrait.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        noResultsLayout = (RelativeLayout)findViewById(R.id.alNoResultsLayout);
        // Stays hidden until a finished query proves the list empty, so it never flashes while
        // results load.
        noResultsLayout.setVisibility(View.INVISIBLE);

        TextView pageNameTxt = (TextView)findViewById(R.id.idnombreCat);
        // Configs.selectedCategory also drives the query filter and must be non-null, since
        // queryAds calls matches on it.
        pageNameTxt.setText(Configs.selectedCategory);

        Button backButton =  (Button)findViewById(R.id.inBackButt);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The header back button opens the Setting screen; only buttonBack below closes
                // this activity.
                Intent chats = new Intent(AdList.this,Setting.class);
                startActivity(chats);
            }
        });

        Button chatButt =  (Button)findViewById(R.id.inCHATButt);
        chatButt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent chats = new Intent(AdList.this,Chats.class);
                startActivity(chats);
            }
        });

        Button buttonBack =  (Button)findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns to whatever activity started this one.
                finish();
            }
        });

        // Runs only after every view is bound, because the callback uses noResultsLayout and the
        // grid.
        queryAds();
    }



   /**
    * Combines every condition below with AND and runs one background query. The UI is updated only
    * in the callback, and each call installs a new adapter on the grid.
    */
   void queryAds() {
        noResultsLayout.setVisibility(View.INVISIBLE);

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
        // matches tests the whole string as a regex. This literal has no special characters, so it
        // acts as exact equality. That category skips the status filter; any other category keeps
        // only ads whose status equals it.
        if (!Configs.selectedCategory.matches("ESTOY VIENDO")) {
            query.whereEqualTo(Configs.ADS_STATUS, Configs.selectedCategory);
        }
        query.whereEqualTo(Configs.ADS_IS_REPORTED, false);
        query.whereEqualTo(Configs.ADS_NOT_SHOW, false);
        // On an array column this excludes every ad whose list contains the user's id. The same
        // holds for the disliked-by list on the next line.
        query.whereNotEqualTo(Configs.ADS_LIKED_BY, currUser.getObjectId());
        query.whereNotEqualTo(Configs.ADS_DISLIKED_BY, currUser.getObjectId());
        query.whereEqualTo(Configs.ADS_GENDER, Configs.selectedGender);
        // Compares the seller pointer with the current user, so the user's own ads are left out.
        query.whereNotEqualTo(Configs.ADS_SELLER_POINTER, currUser);
        // Leaves out the ads whose ids the current user has blocked (USER_HAS_BLOCKED).
        query.whereNotContainedIn(Configs.USER_OBJCTID, currUser.getList(Configs.USER_HAS_BLOCKED));
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> adsArray, ParseException e) {
                if (e == null) {
                    // Keeps the result on the activity; the empty check below reads it from there.
                    AdList.this.adsArray = adsArray;

                    if (AdList.this.adsArray.size() == 0) {
                        noResultsLayout.setVisibility(View.VISIBLE);
                    }else{
                        noResultsLayout.setVisibility(View.INVISIBLE);}

                    // Looked up again each time a query completes.
                    GridView gridView = (GridView)findViewById(R.id.hCategoriesGridView);

                    // Built inside the callback, so it reads the callback's adsArray parameter
                    // directly. The constructor keeps only the context, and every query gets a
                    // fresh adapter.
                    class GridAdapter extends BaseAdapter {
                        private Context context;
                        public GridAdapter(Context ctx, List<ParseObject> adsList) {
                            context = ctx;}

                        /**
                         * Returns the cell at once. All of its content is filled in later by the
                         * seller fetch below.
                         */
                        public View getView(int position, View adCell, ViewGroup parent) {

                            // Reuses recycled cells; since each cell's content is filled
                            // asynchronously, a recycled cell can briefly show the previous ad's
                            // seller until its own seller arrives.
                            if (adCell == null) {
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflating with a null parent means the cell root's layout_*
                                // attributes get no parent to apply to.
                                adCell = inflater.inflate(R.layout.cell_adlist2, null);
                            }

                            // Final so that every asynchronous callback can check the cell still
                            // shows this ad.
                            final ParseObject cObj = adsArray.get(position);

                            // Looks up the activity's header chat button, not a view in the cell,
                            // and sets the same listener as onCreate each time a cell is bound.
                            Button chatButt =  (Button)findViewById(R.id.inCHATButt);
                            chatButt.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent chats = new Intent(AdList.this,Chats.class);
                                    startActivity(chats);
                                }
                            });


                            // A final copy that the fetch and click callbacks can capture.
                            final View finalCell = adCell;
                            // A reused cell takes only the callbacks of the ad it shows last.
                            adCell.setTag(cObj);
                            // Every cell field is filled only after the seller pointer is fetched;
                            // the seller is assumed to be set on every ad. A failed fetch, such as
                            // for a deleted seller, shows its error and leaves the cell as it is.
                            cObj.getParseObject(Configs.ADS_SELLER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(final ParseObject sellerPointer, ParseException e) {
                                    if (e != null) {
                                        Configs.simpleAlert(e.getMessage(), AdList.this);
                                        return;
                                    }
                                    // Drops a stale result. For example, a cell is tagged with ad
                                    // A, scrolls off and is retagged with ad B; when A's seller
                                    // arrives, the tags differ and nothing is written. The error
                                    // check above runs first, so a failed fetch still alerts for a
                                    // reused cell.
                                    if (finalCell.getTag() != cObj) return;

                                    final ImageView avImg = (ImageView) finalCell.findViewById(R.id.cadImage);
                                    // If the seller has no avatar file, the image view keeps
                                    // whatever it showed before.
                                    ParseFile imgFile = (ParseFile) sellerPointer.get(Configs.USER_AVATAR);

                                    if (imgFile != null){
                                        imgFile.getDataInBackground(new GetDataCallback() {
                                            @Override
                                            public void done(byte[] data, ParseException e) {

                                                // Checks the tag again because the image download is
                                                // a second asynchronous step after the seller fetch.
                                                if(e == null && finalCell.getTag() == cObj){
                                                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                    // decodeByteArray returns null for bytes it cannot
                                                    // decode; the image is then left unchanged.
                                                    if (bm != null) {
                                                        avImg.setImageBitmap(bm);
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    // Set again on every bind, so it captures this ad and seller.
                                    avImg.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent adDetails = new Intent(AdList.this,AdDetails.class);
                                            Bundle extras = new Bundle();
                                            // Opening details from the avatar passes the seller id
                                            // as "objectID" and the ad id as "objectIDD"; the grid
                                            // item click passes the seller id as "objectID" too.
                                            extras.putString("objectID", sellerPointer.getObjectId());
                                            extras.putString("objectIDD", cObj.getObjectId());
                                            adDetails.putExtras(extras);

                                            startActivity(adDetails);
                                        }
                                    });

                                    // The id read when the cell is bound decides which like icon
                                    // is shown.
                                    final String objectId = ParseUser.getCurrentUser().getObjectId();
                                    final Button likeButt = (Button) finalCell.findViewById(R.id.buttonLIKE);


                                    // Uses the liked-by list as the query loaded it. A missing
                                    // list means nobody has liked the ad, so the unliked icon is
                                    // shown.
                                    List<String> likedBy = cObj.getList(Configs.ADS_LIKED_BY);
                                    if (likedBy != null) {
                                        if (cObj.getList(Configs.ADS_LIKED_BY).contains(objectId)) {
                                            likeButt.setBackgroundResource(R.drawable.liked);
                                        } else {
                                            likeButt.setBackgroundResource(R.drawable.likeme);
                                        }
                                    }else {

                                        likeButt.setBackgroundResource(R.drawable.likeme);
                                    }


                                    final Button messSecretButt = (Button) finalCell.findViewById(R.id.buttonMessSecret);
                                    TextView catNameTxt = (TextView) finalCell.findViewById(R.id.chCatNameTxt);
                                    catNameTxt.setTypeface(Configs.qsBold);
                                    // Concatenation turns a missing value into the text "null".
                                    // For example, with no full name and an age of 25, the label
                                    // reads "null, 25".
                                    String nick = sellerPointer.getString(Configs.USER_FULLNAME) + ", " + sellerPointer.getNumber(Configs.USER_AGE_REAL);
                                    catNameTxt.setText(nick);

                                    TextView statusTxt = (TextView) finalCell.findViewById(R.id.textViewStatus);
                                    statusTxt.setTypeface(Configs.qsBold);
                                    statusTxt.setText(sellerPointer.getString(Configs.USER_STATUS));

                                    // Only users whose gender equals GENDER_FEMALE see the "Hola"
                                    // button; a user with no gender set does not.
                                    if (Configs.GENDER_FEMALE.equals(currUser.getString(Configs.USER_GENDER))) {
                                        messSecretButt.setVisibility(View.VISIBLE);
                                    }else {
                                        messSecretButt.setVisibility(View.INVISIBLE);
                                    }

                                    // Rewrites the activity's header title with the same text as
                                    // onCreate each time a seller arrives.
                                    TextView txtView = (TextView) AdList.this.findViewById(R.id.idnombreCat);
                                    txtView.setTypeface(Configs.qsBold);
                                    txtView.setText(Configs.selectedCategory);

                                    messSecretButt.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            ParseUser currentUser = ParseUser.getCurrentUser();

                                            ParseObject chatObject = new ParseObject(Configs.CHATS_CLASS_NAME);
                                            // Every click sets the same text, so the log in the
                                            // save callback prints this value.
                                            lastMessageStr = "Hola !";

                                            //crypt
                                            String encryptedMssg = null;
                                            try {
                                                // The key is CryptLib.SHA256 of Configs.CRYPTO_KEY
                                                // at length 32, with Configs.CRYPTO_iv as the IV. If
                                                // this throws, the chat is still saved below without
                                                // a last message.
                                                encryptedMssg = new CryptLib().encrypt(lastMessageStr, CryptLib.SHA256(Configs.CRYPTO_KEY, 32), Configs.CRYPTO_iv);

                                                chatObject.put(Configs.CHATS_LAST_MESSAGE, encryptedMssg);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                //saving the crash
                                                ParseObject crashObject = new ParseObject(Configs.REGISTRO_APP_CRASH_CLASS);
                                                // The crash record is saved in the background with
                                                // no callback, so a failure to save it is not
                                                // reported.
                                                crashObject.put(Configs.REGISTRO_MENSAJE, ex.getMessage());
                                                crashObject.put(Configs.REGISTRO_PAGE, "ADLIST");
                                                crashObject.saveInBackground();
                                            }

                                            chatObject.put(Configs.CHATS_USER_POINTER, currentUser);
                                            chatObject.put(Configs.CHATS_OTHER_USER, sellerPointer);
                                            // The chat id is the sender id followed by the seller
                                            // id, so the order matters. For example, sender "abc"
                                            // and seller "xyz" give "abcxyz", while the reverse
                                            // gives "xyzabc".
                                            chatObject.put(Configs.CHATS_ID, currentUser.getObjectId() + sellerPointer.getObjectId());
                                            chatObject.saveInBackground(new SaveCallback() {
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        Log.i("log-", "LAST MESS SAVED: " + lastMessageStr);
                                                    } else {
                                                        Configs.simpleAlert(e.getMessage(), AdList.this);
                                                    }
                                                }
                                            });


                                            // Shown right away, before the chat save or the push
                                            // completes, so it appears even if those later fail.
                                            Configs.simpleAlert("'Hola' enviado!", AdList.this);

                                            ParseUser objectUser = ParseUser.getCurrentUser();
                                            String builtString = "@" + objectUser.getUsername() + " te envio un 'Hola'";

                                            // PUSH
                                            HashMap<String, String> dataMap = new HashMap<String, String>();
                                            // The cloud function "pushAndroid" gets the
                                            // recipient's object id under "someKey" and the text
                                            // under "data".
                                            dataMap.put("someKey", sellerPointer.getObjectId());
                                            dataMap.put("data", builtString);
                                            ParseCloud.callFunctionInBackground("pushAndroid", dataMap, new FunctionCallback<String>() {
                                                public void done(String someValue, ParseException e) {
                                                    if (e == null) {
                                                        Log.i("log-", "PUSH SENT TO: ");
                                                    } else {
                                                        Configs.simpleAlert(e.getMessage(), AdList.this);
                                                    }

                                                }
                                            });


                                            // The seller goes in ACTIVITY_CURRENT_USER and the
                                            // sender in ACTIVITY_OTHER_USER, with type "SECRET".
                                            // The save has no callback, so a failure is silent.
                                            ParseObject cardObj = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
                                            cardObj.put(Configs.ACTIVITY_CURRENT_USER, sellerPointer);
                                            cardObj.put(Configs.ACTIVITY_OTHER_USER, objectUser);
                                            cardObj.put(Configs.ACTIVITY_TEXT, builtString);
                                            cardObj.put(Configs.ACTIVITY_TYPE, "SECRET");
                                            cardObj.saveInBackground();

                                        }
                                    });

                                    // Toggles the like. The server's like records decide the
                                    // direction, not the icon currently shown.
                                    likeButt.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            // A null username is treated as not logged in and
                                            // leads to the login prompt.
                                            if (ParseUser.getCurrentUser().getUsername() != null) {

                                                // A fresh read of the current user that hides the
                                                // field of the same name inside this handler.
                                                final ParseUser currUser = ParseUser.getCurrentUser();

                                                // Finds this user's like records for this ad: none
                                                // means add a like, any means remove one.
                                                ParseQuery likesQuery = new ParseQuery(Configs.LIKES_CLASS_NAME);
                                                likesQuery.whereEqualTo(Configs.LIKES_CURR_USER, currUser);
                                                likesQuery.whereEqualTo(Configs.LIKES_AD_LIKED, cObj);

                                                likesQuery.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override
                                                    public void done(List<ParseObject> objects, ParseException e) {
                                                        if (e == null) {
                                                            if (objects.size() == 0) {

                                                                ParseObject likesObject = new ParseObject(Configs.LIKES_CLASS_NAME);
                                                                likesObject.put(Configs.LIKES_CURR_USER, currUser);
                                                                likesObject.put(Configs.LIKES_AD_LIKED, cObj);

                                                                likesObject.put(Configs.LIKES_AD_LIKED_TXT, "Me Gusta");
                                                                likesObject.put(Configs.LIKES_AD_LIKED_STATUS, true);

                                                                // The ad's counter, liked-by list, push and card
                                                                // change only after the like record is saved.
                                                                likesObject.saveInBackground(new SaveCallback() {
                                                                    @Override
                                                                    public void done(ParseException e) {
                                                                        if (e == null) {

                                                                            likeButt.setBackgroundResource(R.drawable.liked);

                                                                            // The increment and the list change below are sent
                                                                            // together by the single save on the ad.
                                                                            cObj.increment(Configs.ADS_LIKES, 1);

                                                                            // Save who has liked it
                                                                            if (cObj.getList(Configs.ADS_LIKED_BY) != null) {
                                                                                // Appends to the list the ad already holds and puts
                                                                                // the whole list back.
                                                                                List<String> currLikers = cObj.getList(Configs.ADS_LIKED_BY);
                                                                                currLikers.add(currUser.getObjectId());
                                                                                cObj.put(Configs.ADS_LIKED_BY, currLikers);
                                                                            } else {
                                                                                List<String> currLikers = new ArrayList<String>();
                                                                                currLikers.add(currUser.getObjectId());
                                                                                cObj.put(Configs.ADS_LIKED_BY, currLikers);
                                                                            }
                                                                            // Saved in the background with no callback, so a
                                                                            // failure leaves the like record without the
                                                                            // matching count or list.
                                                                            cObj.saveInBackground();

                                                                            // PUSH
                                                                            final ParseUser user = (ParseUser) cObj.get(Configs.ADS_SELLER_POINTER);

                                                                            HashMap<String, String> dataMap = new HashMap<String, String>();
                                                                            dataMap.put("someKey", user.getObjectId());
                                                                            dataMap.put("data", "Le gustas a alguien <3 ");
                                                                            ParseCloud.callFunctionInBackground("pushAndroid", dataMap, new FunctionCallback<String>() {
                                                                                public void done(String someValue, ParseException e) {
                                                                                    if (e == null) {
                                                                                        Log.i("log-", "PUSH SENT TO: " + user.getUsername() + "\nMESSAGE: Le gustas a alguien <3 ");
                                                                                    } else {
                                                                                        Configs.simpleAlert(e.getMessage(), AdList.this);
                                                                                    }

                                                                                }
                                                                            });


                                                                            // Card object
                                                                            ParseObject cardObj = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
                                                                            // Matches the "SECRET" card layout: the seller is
                                                                            // the recipient and the liker is the other user,
                                                                            // here with type "LIKE".
                                                                            cardObj.put(Configs.ACTIVITY_CURRENT_USER, user);
                                                                            cardObj.put(Configs.ACTIVITY_OTHER_USER, currUser);
                                                                            cardObj.put(Configs.ACTIVITY_TEXT, "Someone likes you");
                                                                            cardObj.put(Configs.ACTIVITY_TYPE, "LIKE");
                                                                            cardObj.saveInBackground();


                                                                        } else {
                                                                            Configs.simpleAlert(e.getMessage(), AdList.this);
                                                                        }
                                                                    }
                                                                });

                                                            } else if (objects.size() > 0) {

                                                                objects.get(0).deleteInBackground(new DeleteCallback() {
                                                                    @Override
                                                                    public void done(ParseException e) {
                                                                        if (e == null) {

                                                                            likeButt.setBackgroundResource(R.drawable.likeme);

                                                                            // A like record can exist without a liked-by
                                                                            // list, for example after a failed ad save.
                                                                            cObj.increment(Configs.ADS_LIKES, -1);

                                                                            // Remove the current user from the likers
                                                                                List<String> currLikers = cObj.getList(Configs.ADS_LIKED_BY);
                                                                                // A missing list is replaced with an empty one.
                                                                                // remove(Object) then drops only the first matching
                                                                                // id and does nothing if the id is absent; for
                                                                                // example, ["u1","u2"] with "u2" becomes ["u1"].
                                                                                if (currLikers == null) currLikers = new ArrayList<String>();
                                                                                currLikers.remove(currUser.getObjectId());
                                                                                cObj.put(Configs.ADS_LIKED_BY, currLikers);
                                                                            // Saved in the background with no callback, like the
                                                                            // save in the add branch.
                                                                            cObj.saveInBackground();

                                                                        } else {
                                                                            Configs.simpleAlert(e.getMessage(), AdList.this);
                                                                        }

                                                                    }
                                                                });

                                                            }
                                                        } else {
                                                            // A failed lookup only alerts; the icon and the ad
                                                            // stay unchanged.
                                                            Configs.simpleAlert(e.getMessage(), AdList.this);
                                                        }
                                                    }
                                                });


                                            } else {
                                                // Shown when no username is set; nothing is queried
                                                // or saved.
                                                Configs.loginAlert("Debes iniciar sesión para encontrar a la persona adecuada. ¿Quieres iniciar sesión ahora?", AdList.this);
                                            }
                                        }
                                    });
                                }
                            });


                            return adCell;
                        }

                        @Override
                        public int getCount() {
                            // Counts the captured query list, so the grid size is fixed until the
                            // next queryAds.
                            return adsArray.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return adsArray.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            // Uses the position as the id, so ids are not stable across queries.
                            return position;
                        }
                    }

                    // The adapter reads the captured query list, not the list passed here.
                    gridView.setAdapter(new GridAdapter(AdList.this, adsArray));
                    // One column regardless of screen width.
                    gridView.setNumColumns(1);

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                            // Taken from the same list the adapter shows, so the position matches
                            // the cell that was clicked.
                            final ParseObject cObj = adsArray.get(position);

                            if(ParseUser.getCurrentUser().getUsername() != null){

                                Intent adDetails = new Intent(AdList.this,AdDetails.class);
                                Bundle extras = new Bundle();
                                // A pointer's object id is known without fetching the seller, so
                                // this works before the cell's fetch finishes.
                                extras.putString("objectID", cObj.getParseObject(Configs.ADS_SELLER_POINTER).getObjectId());
                                adDetails.putExtras(extras);

                                startActivity(adDetails);

                            }else {
                                // Shown when no username is set; details are not opened.
                                Configs.loginAlert("Debes estar conectado para ver esta persona.",AdList.this);
                            }

                        }
                    });

                } else {
                    // On failure only an alert is shown; the grid and the no-results layout keep
                    // their previous state.
                    Configs.simpleAlert(e.getMessage(), AdList.this);
                }
            }
        });


    }


}
