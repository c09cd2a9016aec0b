package com.galvora.tech.getlanapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.parse.ParseUser;

/**
 * The launcher and the home: a user who is not logged in goes to Login, one who has not finished
 * onboarding goes to Firstname, the others see the ways into Dating, their profile and the chats.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParseUser currUser = ParseUser.getCurrentUser();
        // getCurrentUser is not null here because Configs enables automatic users. Only a user who
        // logged in or signed up has a username.
        if (currUser.getUsername() == null) {
            startActivity(new Intent(MainActivity.this, Login.class));
            // Finishing before setContentView means this screen is never drawn, and Back does not
            // come back to it.
            finish();
            return;
        }
        // getBoolean gives false for a missing column, so any user without profileComplete set
        // goes through onboarding.
        if (!currUser.getBoolean(Configs.USER_PROFILE_COMPLETE)) {
            startActivity(new Intent(MainActivity.this, Firstname.class));
            finish();
            return;
        }
        // AdList lists the gender the user looks for
        if (currUser.getString(Configs.USER_GENDER_LOOKING) != null) {
            // With no genderLooking saved, selectedGender keeps whatever it already holds, which
            // is empty after a restart.
            Configs.selectedGender = currUser.getString(Configs.USER_GENDER_LOOKING);
        }

        setContentView(R.layout.activity_main);
        ((Button) findViewById(R.id.buttonDating)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Dating.class));
            }
        });
        ((Button) findViewById(R.id.buttonPerfil)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ProfileView.class));
            }
        });
        ((Button) findViewById(R.id.buttonChats)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Chats.class));
            }
        });
    }
}
