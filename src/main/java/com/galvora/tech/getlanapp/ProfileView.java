/*
 * Shows the signed-in user's avatar and offers buttons to edit the profile, manage photos or close
 * the screen. onCreate loads the avatar through getUserdetails, which fetches the stored image
 * bytes in the background and decodes them into the image view. The edit and manage buttons check
 * the current user again on each tap and send the user to Login when there is no username.
 */
package com.galvora.tech.getlanapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

public class ProfileView extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view);

        ParseUser currUser = ParseUser.getCurrentUser();
        // Without a username the avatar is not fetched, and the view keeps whatever the layout
        // gives it.
        if (currUser.getUsername() != null) {

            getUserdetails(); // sets the values from the parseuser (if there is one)

        }

        Button buttonEditarP = (Button) findViewById(R.id.buttonEditarP);
        buttonEditarP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The user is read again at tap time, so the login state at that moment decides
                // where the tap leads.
                ParseUser currUser = ParseUser.getCurrentUser();
                if (currUser.getUsername() != null) {

                    Intent intent = new Intent(ProfileView.this, EditProfile.class);
                    startActivity(intent);

                } else {

                    Intent intent = new Intent(ProfileView.this, Login.class);
                    startActivity(intent);

                }
            }
        });


        Button buttonManageF = (Button) findViewById(R.id.buttonManageF);
        buttonManageF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ParseUser currUser = ParseUser.getCurrentUser();
                if (currUser.getUsername() != null) {

                    Intent intent = new Intent(ProfileView.this, ManagePhotos.class);
                    startActivity(intent);

                } else {

                    Intent intent = new Intent(ProfileView.this, Login.class);
                    startActivity(intent);

                }
            }
        });

        Button buttonHome = (Button) findViewById(R.id.buttonHome);
        buttonHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();

            }
        });

    }// onCreate

    void getUserdetails () {

        ParseUser currUser = ParseUser.getCurrentUser();

        final ImageView avImg = (ImageView) findViewById(R.id.imageViewFotoPerfil);

        // This is the field ProfilePicture stores the avatar JPEG in; when it is unset, nothing is
        // fetched.
        ParseFile file = (ParseFile) currUser.get(Configs.USER_AVATAR);
        if (file != null) {

            file.getDataInBackground(new GetDataCallback() {

                @Override
                public void done(byte[] data, ParseException e) {

                    // On a fetch error the view is left unchanged; decodeByteArray returns null
                    // for bytes it cannot decode, which the next check skips.
                    if (e == null) {
                        // data has the bytes for the file
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            avImg.setImageBitmap(bitmap);
                            avImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Uses the height the view has when the callback runs, so the loaded
                            // image is limited to the space already laid out.
                            avImg.setMaxHeight(avImg.getHeight());
                        }
                    }

                }

            });

        }



    }


}
