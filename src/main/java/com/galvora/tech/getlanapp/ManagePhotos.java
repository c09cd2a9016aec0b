/*
 * Lets the user replace the image2 and image3 files on their own user row with a picture from the
 * camera or the gallery. A button tap records the target column and view in photoColumn and
 * photoView, asks for the needed permission if it is missing, and otherwise launches the source.
 * onActivityResult then loads the picture, shrinks it to at most 400 px, stores it as a JPEG
 * ParseFile in the recorded column, and shows it once the save succeeds. imageURI and photoColumn
 * are kept across activity recreation, so a result that arrives after recreation still goes to the
 * right column.
 */
package com.galvora.tech.getlanapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Shows and replaces the user's second and third photos, kept on the user row, which AdDetails
 * shows beside the avatar.
 */
public class ManagePhotos extends AppCompatActivity {

    /**
     * ParseUser.getCurrentUser() runs during construction and relies on Configs.onCreate having
     * initialized Parse.
     */
    ParseUser currUser = ParseUser.getCurrentUser();
    /**
     * This object holds this activity, so its checks are made only from clicks after onCreate.
     */
    MarshMallowPermission mmp = new MarshMallowPermission(this);
    /**
     * These request codes tell onActivityResult which source the result came from.
     */
    int CAMERA = 0;
    int GALLERY = 1;
    Uri imageURI = null;
    // The photo being replaced: its column and its view
    String photoColumn;
    /**
     * Both fields change on every button tap. onActivityResult uses whatever they hold when the
     * result arrives.
     */
    ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_photos);
        // the photo being replaced, when the activity was recreated while the camera or gallery was open
        if (savedInstanceState != null) {
            imageURI = savedInstanceState.getParcelable("imageURI");
            photoColumn = savedInstanceState.getString("photoColumn");
            // Only the column is saved, and the view is found again from it. Any value other than
            // image2, null included, maps to the third photo's view.
            photoView = (ImageView) findViewById(Configs.ADS_IMAGE2.equals(photoColumn) ? R.id.imageViewFoto2 : R.id.imageViewFoto3);
        }

        // Each call loads the photo stored in its column and wires its button.
        setUpPhoto(Configs.ADS_IMAGE2, (ImageView) findViewById(R.id.imageViewFoto2), (Button) findViewById(R.id.buttonFoto2));
        setUpPhoto(Configs.ADS_IMAGE3, (ImageView) findViewById(R.id.imageViewFoto3), (Button) findViewById(R.id.buttonFoto3));

        ((Button) findViewById(R.id.backButtonMP)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    void setUpPhoto(final String column, final ImageView imageView, Button button) {
        // When the column has no file, the view keeps the image from the layout.
        ParseFile file = currUser.getParseFile(column);
        if (file != null) {
            file.getDataInBackground(new GetDataCallback() {
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // decodeByteArray returns null for bytes it cannot read, and the view is
                        // then left unchanged.
                        if (bitmap != null) imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The target is recorded at tap time because the dialog and the camera or gallery
                // come later, and the result callback has no other way to know which photo it is
                // for.
                photoColumn = column;
                photoView = imageView;
                AlertDialog.Builder groupDialog = new AlertDialog.Builder(ManagePhotos.this);
                groupDialog.setMessage(R.string.selecciona)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.takepic, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!mmp.checkPermissionForCamera()) {
                                    // When the permission is missing, only the request is made.
                                    // The camera opens on a later tap, once the permission has
                                    // been granted.
                                    mmp.requestPermissionForCamera();
                                } else {
                                    openCamera();
                                }
                            }
                        })
                        .setNegativeButton(R.string.desdelibrary, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!mmp.checkPermissionForReadExternalStorage()) {
                                    mmp.requestPermissionForReadExternalStorage();
                                } else {
                                    openGallery();
                                }
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .setIcon(R.drawable.logo);
                groupDialog.create().show();
            }
        });
    }

    public void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every capture writes the same file name, overwriting the previous one. The authority
        // passed below must match a FileProvider declared with the package name plus ".provider".
        File photo = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        // The camera writes to this uri, so the result is read back from the field instead of from
        // the returned intent.
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photo);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(cameraIntent, CAMERA);
    }

    public void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // createChooser lets the user pick which app supplies the image; "Seleccionar" is the
        // chooser's title.
        startActivityForResult(Intent.createChooser(intent, "Seleccionar"), GALLERY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app can cause this activity to be recreated, and without these two values the
        // result would have no file or column.
        outState.putParcelable("imageURI", imageURI);
        outState.putString("photoColumn", photoColumn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled pick or capture leaves the row and the views unchanged.
        if (resultCode != RESULT_OK) return;
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                    requestCode == CAMERA ? imageURI : imageReturnedIntent.getData());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A picture that cannot be read ends the flow silently, and the IOException trace is only
        // printed.
        if (bitmap == null) return;

        // For example, a 1200x900 photo becomes 400x300, while a 300x200 one is stored as it is.
        final Bitmap b = Configs.scaleBitmapToMaxSize(400, bitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // The file name comes from the column, such as "image2.jpg". put replaces the reference to
        // the earlier file in that column.
        currUser.put(photoColumn, new ParseFile(photoColumn + ".jpg", stream.toByteArray()));
        // The view is copied into a final local so the callback updates the photo this result was
        // for, even if another tap changes photoView before the save ends.
        final ImageView view = photoView;
        currUser.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    view.setImageBitmap(b);
                } else {
                    Configs.simpleAlert(e.getMessage(), ManagePhotos.this);
                }
            }
        });
    }
}
