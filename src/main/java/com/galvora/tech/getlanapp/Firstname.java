/*
 * One step of profile setup: asks for the user's full name, stores it on the current Parse user
 * and then opens the Birthday screen. Opening the screen marks the profile incomplete; the Next
 * button rejects an empty entry with a dialog and otherwise moves on only after the save succeeds.
 */
package com.galvora.tech.getlanapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class Firstname extends AppCompatActivity {

    ParseUser currUser = ParseUser.getCurrentUser();
    EditText firstnameEdittext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firstname);

        // Runs on every creation of this screen and is not awaited, so the profile counts as
        // incomplete again whenever this screen is opened.
        currUser.put(Configs.USER_PROFILE_COMPLETE,false);
        currUser.saveInBackground();

        firstnameEdittext = (EditText) findViewById(R.id.editTextNombreCom);
        Button next = (Button) findViewById(R.id.buttonNexFN);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only an exactly empty field is refused; a name made of spaces passes and is
                // saved as typed.
                if (firstnameEdittext.getText().toString().equals("")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Firstname.this);
                    builder.setMessage(R.string.error_nombreCompleto)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();
                } else {

                    currUser.put(Configs.USER_FULLNAME,firstnameEdittext.getText().toString());
                    currUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e==null) {
                                // Birthday opens only once the name is stored; a failed save shows
                                // the error and keeps the user on this screen.
                                startActivity(new Intent(Firstname.this,Birthday.class));
                            } else {
                                Configs.simpleAlert(e.getMessage(), Firstname.this);
                            }
                        }
                    });

                }
            }
        });


    }
}
