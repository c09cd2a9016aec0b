/*
 * Marks as reported the ad of the user whose objectId arrives in the "userObjectID" extra. The
 * report button finds the first Ads row whose sellerPointer points to that user, sets isReported
 * and saves it. On success a thanks dialog closes the screen when Ok is pressed; a failed lookup
 * or save shows the server's message and leaves the screen open. Cancel closes the screen without
 * changing anything.
 */
package com.galvora.tech.getlanapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

/**
 * Reports the user given as "userObjectID": their ad is marked reported, so AdList no longer shows
 * it.
 */
public class ReportAdOrUser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_ad_or_user);

        // The intent must carry extras, because getExtras() returns null otherwise and this line
        // throws. AdDetails supplies the seller's objectId here.
        final String userObjectID = getIntent().getExtras().getString("userObjectID");

        ((Button) findViewById(R.id.buttonReport)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                query.whereEqualTo(Configs.ADS_SELLER_POINTER,
                        ParseObject.createWithoutData(Configs.USER_CLASS_NAME, userObjectID));
                // When the user has no ad, getFirstInBackground reports an object-not-found error,
                // and the else branch below shows its message.
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    public void done(ParseObject ad, ParseException e) {
                        if (e == null) {
                            // Only the reported flag changes; every other column of the ad keeps
                            // its value.
                            ad.put(Configs.ADS_IS_REPORTED, true);
                            ad.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    if (e == null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ReportAdOrUser.this);
                                        builder.setMessage("¡Gracias! Hemos recibido tu reporte.")
                                                .setTitle(R.string.app_name)
                                                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // The screen closes only when Ok is pressed, so the
                                                        // thanks message stays until the user acknowledges
                                                        // it.
                                                        finish();
                                                    }
                                                })
                                                .setIcon(R.drawable.logo);
                                        builder.create().show();
                                    } else {
                                        Configs.simpleAlert(e.getMessage(), ReportAdOrUser.this);
                                    }
                                }
                            });
                        } else {
                            Configs.simpleAlert(e.getMessage(), ReportAdOrUser.this);
                        }
                    }
                });
            }
        });

        ((Button) findViewById(R.id.buttonCancelReport)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
