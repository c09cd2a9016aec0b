/*
 * Takes the user's gender and the gender they look for from two radio groups, saves both on the
 * user row, and opens ProfilePicture only after the save succeeds. Both groups need a choice
 * before anything is saved. A failed save shows the server's message, and the user stays on this
 * screen.
 */
package com.galvora.tech.getlanapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Onboarding step after Birthday: the user's gender and the one they look for, then ProfilePicture.
 */
public class Gendermio extends AppCompatActivity {

    /**
     * This is read while the activity is constructed, which works because Configs.onCreate has
     * already initialized Parse.
     */
    ParseUser currUser = ParseUser.getCurrentUser();
    RadioGroup genderGroup, lookingGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gendermio);

        genderGroup = (RadioGroup) findViewById(R.id.radioGender);
        lookingGroup = (RadioGroup) findViewById(R.id.radioLooking);

        ((Button) findViewById(R.id.buttonNextGender)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (genderGroup.getCheckedRadioButtonId() == View.NO_ID || lookingGroup.getCheckedRadioButtonId() == View.NO_ID) {
                    Configs.simpleAlert("Elige tu género y el que buscas.", Gendermio.this);
                    return;
                }
                // Any checked id other than radioHombre counts as female, so a third button added
                // to a group would be saved as MUJER. The same holds for radioBuscoHombre below.
                currUser.put(Configs.USER_GENDER, genderGroup.getCheckedRadioButtonId() == R.id.radioHombre
                        ? Configs.GENDER_MALE : Configs.GENDER_FEMALE);
                currUser.put(Configs.USER_GENDER_LOOKING, lookingGroup.getCheckedRadioButtonId() == R.id.radioBuscoHombre
                        ? Configs.GENDER_MALE : Configs.GENDER_FEMALE);
                currUser.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            // Nothing finishes this activity, so Back from ProfilePicture returns
                            // here.
                            startActivity(new Intent(Gendermio.this, ProfilePicture.class));
                        } else {
                            Configs.simpleAlert(e.getMessage(), Gendermio.this);
                        }
                    }
                });
            }
        });
    }
}
