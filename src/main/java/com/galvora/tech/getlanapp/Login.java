/*
 * Logs an existing user in, or signs a new one up, using the same two fields. Both paths end in
 * goHome, which ties this device's installation to the user and then replaces Login with
 * MainActivity. A failure on either path shows the server's message in an alert and keeps the
 * screen open.
 */
package com.galvora.tech.getlanapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.ArrayList;

/**
 * Logs a user in, or signs a new one up; then MainActivity takes over.
 */
public class Login extends AppCompatActivity {

    EditText usernameTxt, passwordTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameTxt = (EditText) findViewById(R.id.editTextUsername);
        passwordTxt = (EditText) findViewById(R.id.editTextPassword);

        ((Button) findViewById(R.id.buttonLogin)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field texts go to the server unchanged, even when empty, and the server's
                // rejection comes back through e.
                ParseUser.logInInBackground(usernameTxt.getText().toString(), passwordTxt.getText().toString(),
                        new LogInCallback() {
                            public void done(ParseUser user, ParseException e) {
                                if (e == null) {
                                    goHome(user);
                                } else {
                                    Configs.simpleAlert(e.getMessage(), Login.this);
                                }
                            }
                        });
            }
        });

        ((Button) findViewById(R.id.buttonSignUp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final ParseUser user = new ParseUser();
                user.setUsername(usernameTxt.getText().toString());
                user.setPassword(passwordTxt.getText().toString());
                // AdDetails, Inbox and Chats add to and read this list
                user.put(Configs.USER_HAS_BLOCKED, new ArrayList<String>());
                user.signUpInBackground(new SignUpCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            // A successful signUp makes the new user the current one, so
                            // getCurrentUser() returns it here.
                            goHome(ParseUser.getCurrentUser());
                        } else {
                            Configs.simpleAlert(e.getMessage(), Login.this);
                        }
                    }
                });
            }
        });
    }

    // The installation carries the user's id, so that pushAndroid finds this device
    void goHome(ParseUser user) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // By this point login or signup has succeeded, so the user has an objectId.
        installation.put(Configs.INSTALLATION_USER_ID, user.getObjectId());
        // The save is not waited on, and MainActivity opens even if it later fails.
        installation.saveInBackground();
        startActivity(new Intent(Login.this, MainActivity.class));
        // Finishing removes Login from the back stack, so Back from MainActivity does not return
        // to it.
        finish();
    }
}
