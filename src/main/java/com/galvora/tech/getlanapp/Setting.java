/*
 * Saves the gender the user wants to see, chosen with one of two buttons, and then reopens AdList.
 * The choice is written in three places: the static Configs.selectedGender, the user's
 * genderLooking and the genderLooking of the user's ad. AdList opens again only once the ad has
 * been found.
 */
package com.galvora.tech.getlanapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * Opened from AdList: the gender the user wants to see, saved on the user and their ad; then the
 * list opens again with it.
 */
public class Setting extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ((Button) findViewById(R.id.buttonVerHombres)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveGenderLooking(Configs.GENDER_MALE);
            }
        });
        ((Button) findViewById(R.id.buttonVerMujeres)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveGenderLooking(Configs.GENDER_FEMALE);
            }
        });
    }

    void saveGenderLooking(final String gender) {
        // The static value is set first, so AdList reads the new gender even before the background
        // saves finish.
        Configs.selectedGender = gender;
        final ParseUser currUser = ParseUser.getCurrentUser();
        currUser.put(Configs.USER_GENDER_LOOKING, gender);
        // This save is not waited on, and a failure is not reported.
        currUser.saveInBackground();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
        // Passing the user object matches it as a pointer, and only the first matching ad is
        // updated.
        query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject ad, ParseException e) {
                if (e == null) {
                    ad.put(Configs.ADS_GENDER_LOOKING, gender);
                    ad.saveInBackground();
                    // With CLEAR_TOP, an AdList already in the task is brought to the front and
                    // everything above it is removed. Under the standard launch mode that instance
                    // is also recreated, so the list is rebuilt with the new gender.
                    startActivity(new Intent(Setting.this, AdList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                } else {
                    // When the user has no ad, the screen stays open, although the static value
                    // and the user's column have already changed.
                    Configs.simpleAlert(e.getMessage(), Setting.this);
                }
            }
        });
    }
}
