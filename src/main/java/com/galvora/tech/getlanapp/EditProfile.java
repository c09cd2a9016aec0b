/*
 * Lets the signed-in Parse user edit three parts of their profile on one screen: a visibility
 * switch, a two-button gender choice and six interest toggles. onCreate looks up the views,
 * attaches a listener to each control and finally calls getUserDetails, which paints the controls
 * from the values already cached on the current user. Every listener writes straight to that user
 * with saveInBackground. The switch also copies its flag onto the first ad whose seller pointer is
 * this user, and each interest toggle first queries the server to decide whether to set or clear
 * its field. The currUser field, the gender field and the button fields are shared by all
 * listeners.
 */
package com.galvora.tech.getlanapp;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

/**
 * State lives in the Parse user and in the button colours, not in saved instance state, so a
 * recreated activity rebuilds everything from the user when onCreate calls getUserDetails.
 */
public class EditProfile extends AppCompatActivity {

    /**
     * Taken once when the activity instance is built; the switch and gender listeners write
     * through this reference, while each interest listener fetches the current user again into its
     * own local.
     */
    ParseUser currUser = ParseUser.getCurrentUser();
    /**
     * btnint1 to btnint6 pair with INT1 to INT6 and with USER_INTEREST1 to USER_INTEREST6 in that
     * order; all are assigned in onCreate.
     */
    Button backbutt,btnint1,btnint2,btnint3,btnint4,btnint5,btnint6,btnHombre,btnMujer;

    /**
     * Last gender picked on this screen, set by a gender button just before it is saved;
     * getUserDetails reads into its own local of the same name and leaves this field untouched.
     */
    String gender;
    /**
     * Text written into an interest field when its toggle is turned on; each toggle queries for
     * this exact text to tell whether the interest is on, so a field holding other non-empty text
     * is shown as on by getUserDetails but gets overwritten with this value on the next click.
     */
    String INT1 = "CENAR";
    String INT2 = "SEXTING";
    String INT3 = "TOMAR ALGO";
    String INT4 = "UN RAPIDITO";
    String INT5 = "HABLAR DE FANTASIAS";
    String INT6 = "AMO 69";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold every id looked up below; findViewById returns null for a missing
        // id and the following call on it would throw.
        setContentView(R.layout.activity_edit_profile);

        // setWidth and setHeight take pixels, so each interest button is fixed at 100 by 70 pixels
        // whatever the screen density.
        btnint1 = (Button) findViewById(R.id.buttonINT1);btnint1.setWidth(100); btnint1.setHeight(70);
        btnint2 = (Button) findViewById(R.id.buttonINT2);btnint2.setWidth(100); btnint2.setHeight(70);
        btnint3 = (Button) findViewById(R.id.buttonINT3);btnint3.setWidth(100); btnint3.setHeight(70);
        btnint4 = (Button) findViewById(R.id.buttonINT4);btnint4.setWidth(100); btnint4.setHeight(70);
        btnint5 = (Button) findViewById(R.id.buttonINT5);btnint5.setWidth(100); btnint5.setHeight(70);
        btnint6 = (Button) findViewById(R.id.buttonINT6);btnint6.setWidth(100); btnint6.setHeight(70);

        // A checked switch means the profile is shown: the listener stores USER_NOT_SHOW as the
        // opposite of isChecked, and getUserDetails sets the switch the same way round.
        Switch myswitch = (Switch) findViewById(R.id.switchLana);

        // Registered before getUserDetails runs, so the setChecked call there fires this listener
        // whenever it changes the switch from its layout state, repeating the save with the value
        // just read.
        myswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches do the same two steps with opposite flags. Example: turning the
                // switch on stores false in USER_NOT_SHOW on the user and false in ADS_NOT_SHOW on
                // the ad.
                if (isChecked) {
                    currUser.put(Configs.USER_NOT_SHOW, false);
                    // The user save and the ad query are started back to back without waiting for
                    // each other, so the ad update does not depend on the user save succeeding.
                    currUser.saveInBackground();
                    // Looks in the ads class for rows whose seller pointer equals this user
                    // object.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                    query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                    // getFirstInBackground yields at most one row, so if this seller has several
                    // ads only the first match receives the new flag.
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // A user with no ad makes getFirstInBackground report
                            // OBJECT_NOT_FOUND; there is nothing to update then, and no alert.
                            if (e == null) {
                                // The ad is saved without a callback, so the result of this write
                                // is not reported on screen.
                                object.put(Configs.ADS_NOT_SHOW, false);
                                object.saveInBackground();
                            } else if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                                // Any other failure, for example a network error, is shown in a
                                // simple alert; the user flag was already put and its save started
                                // before the query.
                                Configs.simpleAlert(e.getMessage(),EditProfile.this);
                            }
                        }
                    });
                } else {
                    // Turning the switch off hides the profile: true is stored on the user and,
                    // once the query returns, on the first ad found for this seller.
                    currUser.put(Configs.USER_NOT_SHOW, true);
                    currUser.saveInBackground();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                    query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // Same handling as the branch above: a user with no ad needs no update
                            // and gets no alert.
                            if (e == null) {
                                object.put(Configs.ADS_NOT_SHOW, true);
                                object.saveInBackground();
                            } else if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                                Configs.simpleAlert(e.getMessage(),EditProfile.this);
                            }
                        }
                    });
                }
            }
        });

        // Every change on this screen is sent when its control is used, so the back button only
        // has to close the activity.
        backbutt = (Button) findViewById(R.id.backButtonPPP);
        backbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Picking male highlights this button in the primary colour with white text and resets the
        // female button to the bacc drawable with black text, then saves the choice.
        btnHombre = (Button) findViewById(R.id.buttonHOMBRE);
        btnHombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gender = Configs.GENDER_MALE;
                btnHombre.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                btnHombre.setTextColor(Color.WHITE);
                // setBackground exists only from API 16 (Jelly Bean), so older devices use the
                // deprecated setBackgroundDrawable with the same drawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // btnMujer is assigned only after this listener is attached, which works
                    // because it is read on click, after onCreate has finished.
                    btnMujer.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bacc));
                    btnMujer.setTextColor(Color.BLACK);
                } else {
                    btnMujer.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bacc));
                    btnMujer.setTextColor(Color.BLACK);
                }
                // The buttons are recoloured before this save starts and it has no callback, so
                // they stay recoloured even if the save fails.
                currUser.put(Configs.USER_GENDER,gender);
                currUser.saveInBackground();
            }
        });
        // Mirror of the male button: highlights itself, resets btnHombre to the bacc drawable and
        // saves GENDER_FEMALE in USER_GENDER.
        btnMujer = (Button) findViewById(R.id.buttonMUJER);
        btnMujer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gender = Configs.GENDER_FEMALE;
                btnMujer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                btnMujer.setTextColor(Color.WHITE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    btnHombre.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bacc));
                    btnHombre.setTextColor(Color.BLACK);
                } else {
                    btnHombre.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bacc));
                    btnHombre.setTextColor(Color.BLACK);
                }
                currUser.put(Configs.USER_GENDER,gender);
                currUser.saveInBackground();
            }
        });

        // Each interest button toggles by asking the server rather than the cached user: a query
        // on the user class for this user's objectId with the field equal to INT1 finds one row if
        // the interest is on and none if it is off.
        btnint1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local shadows the currUser field and is final so the nested callbacks can
                // capture it.
                final ParseUser currUser = ParseUser.getCurrentUser();
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.USER_CLASS_NAME);
                query.whereEqualTo(Configs.USER_OBJCTID, currUser.getObjectId());
                // Both conditions must hold, so the user's own row matches only while the field
                // holds exactly INT1.
                query.whereEqualTo(Configs.USER_INTEREST1, INT1);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            // Example: the field holds "" so the query returns an empty list and
                            // the interest is switched on; had it held INT1, one row comes back
                            // and the else branch clears it.
                            if(objects.size()==0) {
                                currUser.put(Configs.USER_INTEREST1, INT1);
                                // The button turns primary only after the save succeeds; on
                                // failure the alert shows and the colour stays as it was.
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                            else {
                                // Clearing stores an empty string rather than removing the key,
                                // because getUserDetails treats "" as off and calls equals on the
                                // value.
                                currUser.put(Configs.USER_INTEREST1,"");
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // Grey marks the interest as off, the same colour
                                            // getUserDetails gives an empty field.
                                            btnint1.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A failed query changes nothing: no field is put and the button keeps
                            // its colour.
                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                        }
                    }
                });
            }
        });

        // Same query-then-toggle as btnint1, applied to USER_INTEREST2 and INT2.
        btnint2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ParseUser currUser = ParseUser.getCurrentUser();
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.USER_CLASS_NAME);
                query.whereEqualTo(Configs.USER_OBJCTID, currUser.getObjectId());
                query.whereEqualTo(Configs.USER_INTEREST2, INT2);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            // An empty list means USER_INTEREST2 does not hold INT2, so it is set
                            // to INT2.
                            if(objects.size()==0) {
                                currUser.put(Configs.USER_INTEREST2, INT2);
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                            else {
                                currUser.put(Configs.USER_INTEREST2,"");
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint2.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                        } else {
                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                        }
                    }
                });
            }
        });

        // Same query-then-toggle as btnint1, applied to USER_INTEREST3 and INT3.
        btnint3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ParseUser currUser = ParseUser.getCurrentUser();
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.USER_CLASS_NAME);
                query.whereEqualTo(Configs.USER_OBJCTID, currUser.getObjectId());
                query.whereEqualTo(Configs.USER_INTEREST3, INT3);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if(objects.size()==0) {
                                currUser.put(Configs.USER_INTEREST3, INT3);
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint3.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                            else {
                                // One matching row means the interest is on, so it is cleared to
                                // "" and the button turns grey once saved.
                                currUser.put(Configs.USER_INTEREST3,"");
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint3.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                        } else {
                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                        }
                    }
                });
            }
        });

        // Same query-then-toggle as btnint1, applied to USER_INTEREST4 and INT4.
        btnint4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ParseUser currUser = ParseUser.getCurrentUser();
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.USER_CLASS_NAME);
                query.whereEqualTo(Configs.USER_OBJCTID, currUser.getObjectId());
                query.whereEqualTo(Configs.USER_INTEREST4, INT4);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if(objects.size()==0) {
                                currUser.put(Configs.USER_INTEREST4, INT4);
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint4.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                            else {
                                currUser.put(Configs.USER_INTEREST4,"");
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                        } else {
                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                        }
                    }
                });
            }
        });

        // Same query-then-toggle as btnint1, applied to USER_INTEREST5 and INT5.
        btnint5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ParseUser currUser = ParseUser.getCurrentUser();
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.USER_CLASS_NAME);
                query.whereEqualTo(Configs.USER_OBJCTID, currUser.getObjectId());
                query.whereEqualTo(Configs.USER_INTEREST5, INT5);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if(objects.size()==0) {
                                currUser.put(Configs.USER_INTEREST5, INT5);
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint5.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                            else {
                                currUser.put(Configs.USER_INTEREST5,"");
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                        } else {
                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                        }
                    }
                });
            }
        });

        // Same query-then-toggle as btnint1, applied to USER_INTEREST6 and INT6.
        btnint6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ParseUser currUser = ParseUser.getCurrentUser();
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Configs.USER_CLASS_NAME);
                query.whereEqualTo(Configs.USER_OBJCTID, currUser.getObjectId());
                query.whereEqualTo(Configs.USER_INTEREST6, INT6);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if(objects.size()==0) {
                                currUser.put(Configs.USER_INTEREST6, INT6);
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint6.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                            else {
                                currUser.put(Configs.USER_INTEREST6,"");
                                currUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            btnint6.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A failed query for the sixth interest leaves its field and colour
                            // unchanged, as for the other five.
                            Configs.simpleAlert(e.getMessage(), EditProfile.this);
                        }
                    }
                });
            }
        });

        // Called last because it colours the buttons assigned above and sets the switch whose
        // listener is already attached.
        getUserDetails();

    }

    /**
     * Paints the controls from fields already held by the current user object, so values changed
     * elsewhere since it was last loaded are not shown. Each interest field and the gender must
     * hold a string, since equals is called on them directly.
     */
    void getUserDetails() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        String interest1 = currentUser.getString(Configs.USER_INTEREST1);
        String interest2 = currentUser.getString(Configs.USER_INTEREST2);
        String interest3 = currentUser.getString(Configs.USER_INTEREST3);
        String interest4 = currentUser.getString(Configs.USER_INTEREST4);
        String interest5 = currentUser.getString(Configs.USER_INTEREST5);
        String interest6 = currentUser.getString(Configs.USER_INTEREST6);

        String gender = currentUser.getString(Configs.USER_GENDER);
        Boolean notShow = currentUser.getBoolean(Configs.USER_NOT_SHOW);

        // An empty string marks an interest off (grey); any other text, not only the matching INT
        // value, shows it as on.
        if (interest1.equals("")) btnint1.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        else btnint1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        if (interest2.equals("")) btnint2.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        else btnint2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        if (interest3.equals("")) btnint3.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        else btnint3.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        if (interest4.equals("")) btnint4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        else btnint4.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        if (interest5.equals("")) btnint5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        else btnint5.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        if (interest6.equals("")) btnint6.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        else btnint6.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        // Only GENDER_MALE selects the male button; any other stored gender value highlights the
        // female button.
        if(gender.equals(Configs.GENDER_MALE)) {
            btnHombre.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            btnHombre.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btnMujer.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bacc));
                btnMujer.setTextColor(Color.BLACK);
            } else {
                btnMujer.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bacc));
                btnMujer.setTextColor(Color.BLACK);
            }
        } else {
            btnMujer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            btnMujer.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btnHombre.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bacc));
                btnHombre.setTextColor(Color.BLACK);
            } else {
                btnHombre.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bacc));
                btnHombre.setTextColor(Color.BLACK);
            }
        }

        // The switch shows the opposite of USER_NOT_SHOW: a hidden profile leaves it unchecked, a
        // shown one checks it.
        if(notShow) {
            Switch myswitch = (Switch) findViewById(R.id.switchLana);
            myswitch.setChecked(false);
        } else {
            Switch myswitch = (Switch) findViewById(R.id.switchLana);
            myswitch.setChecked(true);
        }

    }

}
