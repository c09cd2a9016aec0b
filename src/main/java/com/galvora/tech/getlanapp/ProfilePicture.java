/*
 * Lets the signed-in user pick a profile photo with the camera or from the gallery, shows it on
 * screen, and on confirmation saves it with default profile fields on the current Parse user. The
 * photo button opens a dialog that either requests a missing permission or opens a picker.
 * onActivityResult then decodes the returned image into avatarImg, and that view is the only
 * hand-off to the start button, which reads the bitmap back from it. The saves are chained: the
 * user save callback builds and saves a linked ad object, and the ad save callback runs getRealAge
 * and opens MainActivity.
 */
package com.galvora.tech.getlanapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProfilePicture extends AppCompatActivity {

    /**
     * Read once, when the activity is constructed, and shared by the save chain and getRealAge.
     */
    ParseUser currUser = ParseUser.getCurrentUser();
    ImageView avatarImg;
    Button btnFOTO, buttonEMPEZAR;

    /**
     * Used here only to check and request the camera and storage-read permissions before a picker
     * opens.
     */
    MarshMallowPermission mmp = new MarshMallowPermission (this);

    /**
     * Fixed interest values written to the user's six interest fields each time the profile is
     * completed; nothing in this class changes them.
     */
    String INT1 = "CENAR";
    String INT2 = "SEXTING";
    String INT3 = "TOMAR ALGO";
    String INT4 = "UN RAPIDITO";
    String INT5 = "HABLAR DE FANTASIAS";
    String INT6 = "AMO 69";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * which picker answered.
     */
    int CAMERA = 0;
    int GALLERY = 1;

    /**
     * Set by openCamera before the camera starts and read back when its result arrives, because
     * the camera writes to this URI and returns no image data. It is kept in the saved state, as
     * the activity can be recreated while the camera is in front.
     */
    Uri imageURI = null;
    /**
     * Set up once in onCreate and shown during the save chain.
     */
    ProgressDialog pd;
    /**
     * Created on each confirmed start tap, filled only after the user save succeeds, and read
     * again by getRealAge after its own save.
     */
    ParseObject adObj;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_picture);

        pd = new ProgressDialog(this);
        pd.setTitle(R.string.app_name);
        pd.setIndeterminate(false);
        pd.setIcon(R.drawable.logo);
        if (savedInstanceState != null) imageURI = savedInstanceState.getParcelable("imageURI");

        avatarImg = (ImageView) findViewById(R.id.imageViewFoto);
        btnFOTO = (Button) findViewById(R.id.buttonFOTO);
        btnFOTO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder groupDialog = new AlertDialog.Builder(ProfilePicture.this);
                groupDialog.setMessage(R.string.selecciona)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.takepic, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Take a picture
                                if (!mmp.checkPermissionForCamera()) {
                                    mmp.requestPermissionForCamera();
                                } else {
                                    //open camera
                                    openCamera();
                                    return;
                                }
                            }

                        })
                        .setNegativeButton(R.string.desdelibrary, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Get from gallery
                                if (!mmp.checkPermissionForReadExternalStorage()) {
                                    mmp.requestPermissionForReadExternalStorage();
                                } else {
                                    //open gallery
                                    openGallery();
                                    return;
                                }
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .setIcon(R.drawable.logo);
                groupDialog.create().show();

            }
        });

        buttonEMPEZAR = (Button) findViewById(R.id.buttonEMPEZAR);
        buttonEMPEZAR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A null drawable means no photo has been set on the view yet, so the user is told
                // to pick one and nothing is saved.
                if (avatarImg.getDrawable() == null) {

                    AlertDialog.Builder alertDialog;
                    AlertDialog dialog;
                    alertDialog = new AlertDialog.Builder(ProfilePicture.this);
                    alertDialog.setMessage(R.string.apicleast).setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    dialog = alertDialog.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();

                } else {

                    adObj = new ParseObject(Configs.ADS_CLASS_NAME);
                    // shown until the user is saved, so the button can't be tapped again meanwhile
                    pd.show();

                    // The cast holds because onActivityResult sets the image with setImageBitmap,
                    // which wraps it in a BitmapDrawable; what gets uploaded is the scaled bitmap
                    // on screen, not the original file.
                    Bitmap bitmap = ((BitmapDrawable)avatarImg.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 100 keeps JPEG loss lowest; the resulting bytes become the
                    // avatar.jpg file stored on the user.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    ParseFile file = new ParseFile("avatar.jpg", byteArray);

                    // These puts only change the local user object; nothing reaches the server
                    // until saveInBackground below, and the profile is marked complete, active and
                    // shown.
                    currUser.put(Configs.USER_AVATAR, file);
                    currUser.put(Configs.USER_INTEREST1, INT1);
                    currUser.put(Configs.USER_INTEREST2, INT2);
                    currUser.put(Configs.USER_INTEREST3, INT3);
                    currUser.put(Configs.USER_INTEREST4, INT4);
                    currUser.put(Configs.USER_INTEREST5, INT5);
                    currUser.put(Configs.USER_NOT_SHOW, false);
                    currUser.put(Configs.USER_INTEREST6, INT6);
                    currUser.put(Configs.USER_PROFILE_COMPLETE, true);
                    currUser.put(Configs.USER_ACTIVE, true);
                    currUser.put(Configs.USER_NO_AGE, false);


                    // The ad is built only after the user save succeeds, because it points to the
                    // user as seller and copies fields from it.
                    currUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            if (e == null) {

                                pd.dismiss();

                                adObj.put(Configs.ADS_SELLER_POINTER, currUser);
                                adObj.put(Configs.ADS_STATUS, Configs.CITAS);
                                adObj.put(Configs.ADS_IS_REPORTED, false);

                                ParseUser pCurrUser = ParseUser.getCurrentUser();

                                // Gender and wanted gender are copied from the user onto the ad,
                                // so the ad carries them itself.
                                adObj.put(Configs.ADS_GENDER,
                                        pCurrUser.getString(Configs.USER_GENDER));

                                adObj.put(Configs.ADS_GENDER_LOOKING,
                                        pCurrUser.getString(Configs.USER_GENDER_LOOKING));


                                // An empty list, used as the starting value of both the liked-by
                                // and disliked-by fields.
                                ArrayList<String> l = new ArrayList<>();

                                adObj.put(Configs.ADS_NOT_SHOW, false);
                                adObj.put(Configs.ADS_PHOTO_VERIFIED, false);

                                adObj.put(Configs.ADS_LIKED_BY, l);
                                adObj.put(Configs.ADS_DISLIKED_BY, l);


                                adObj.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        // On success, getRealAge starts two more background saves,
                                        // and the main screen opens without waiting for them.
                                        if (e == null) {
                                            getRealAge();
                                            Intent intent = new Intent(ProfilePicture.this, MainActivity.class);
                                            startActivity(intent);
                                        } else {
                                            // On failure the error is shown and the dialog is
                                            // closed so the user can tap again; a retry creates a
                                            // new adObj and saves the user again.
                                            Configs.simpleAlert(e.getMessage(), ProfilePicture.this);
                                            pd.dismiss();

                                        }
                                    }
                                });


                            } else {
                                // If the user save fails, no ad is created and the error message
                                // is shown instead.
                                Configs.simpleAlert(e.getMessage(), ProfilePicture.this);
                                pd.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }// onCreate

    public void openCamera() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The same fixed file at the external storage root is the target of every capture, so each
        // new photo overwrites the previous one.
        File photo = new File(Environment.getExternalStorageDirectory(), "image.jpg");

        // The file is exposed to the camera app through a content URI whose authority is the
        // package name plus ".provider", which must match a provider declared for this app.
        imageURI = FileProvider.getUriForFile(getApplicationContext(),
                getPackageName() + ".provider", photo);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);

        startActivityForResult(cameraIntent, CAMERA);
    }

    public void openGallery() {
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        // With ACTION_GET_CONTENT the chosen image comes back as a content URI in the result
        // intent's data, which the GALLERY branch of onActivityResult reads.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Seleccionar"), GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Stays null if the picker was cancelled, the read failed or the request code is unknown;
        // the view then keeps its previous image.
        Bitmap bitmap = null;

        if (resultCode == RESULT_OK) {

            if (requestCode == CAMERA){
                try {
                    // The camera was given EXTRA_OUTPUT and returns no image in the intent, so the
                    // picture is read from the URI stored by openCamera.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageURI);
                } catch (IOException e) {
                    e.printStackTrace();
                    Configs.simpleAlert(e.getMessage(), ProfilePicture.this);
                }
            } else if (requestCode == GALLERY) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(
                            getApplicationContext().getContentResolver(),
                            imageReturnedIntent.getData());



                } catch (IOException e) {
                    e.printStackTrace();
                    Configs.simpleAlert(e.getMessage(), ProfilePicture.this);
                }
            }

            if (bitmap != null) {

                // Scaled with a 400 limit before display, which also bounds the size of the upload
                // made by the start button.
                Bitmap b = Configs.scaleBitmapToMaxSize(
                        400, bitmap);

                avatarImg.setImageBitmap(b);
            }
        }
    }// onActivityResult

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageURI", imageURI);
    }

    // Stores the age from USER_BIRTHDAY on the new ad and on the user, as Dating.getRealAge does
    void getRealAge () {
        try {
            // The birthday string must match yyyy-MM-dd HH:mm:ss; a missing or differently
            // formatted value throws here and is caught below, so no age is stored on either
            // object.
            Date birthday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currUser.getString(Configs.USER_BIRTHDAY));
            // A result from timeAgoSinceDate that is not a plain integer string throws
            // NumberFormatException, which the same catch handles.
            Integer age = Integer.valueOf(Dating.timeAgoSinceDate(birthday));
            adObj.put(Configs.ADS_AGE_REAL, age);
            // The ad and user saves run separately with no callback, so a failure in either goes
            // unreported.
            adObj.saveInBackground();
            currUser.put(Configs.USER_AGE_REAL, age);
            currUser.saveInBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
