/*
 * Collects a birthday through a date picker and, when the button is pressed, derives an age from
 * it with Dating.timeAgoSinceDate. Under 18 shows an error dialog; otherwise the birthday string
 * and the age are saved on the current Parse user and Gendermio opens. The picker fills
 * birthdayStr and myCalendar, which the button handler then reads, so a date must be picked first.
 */
package com.galvora.tech.getlanapp;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Birthday extends AppCompatActivity {
    private static final String TAG = "Birthday";

    ParseUser currUser = ParseUser.getCurrentUser();
    TextView edittext;
    Button btnnxt;
    /**
     * Boxed, and set only after the stored string parses.
     */
    Integer ageReal;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthday);

        edittext = (TextView) findViewById(R.id.textviewCumpleanos);


        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                // Keeping the pick in myCalendar makes the dialog reopen at the last chosen date.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // monthOfYear is zero-based, the stored date is not
                birthdayStr = (year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + "12:10:55");
                Log.d(TAG, "Date seleccionar: " + " " + birthdayStr);
                updateLabel();
            }

        };

        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at myCalendar, which starts at the current date.
                new DatePickerDialog(Birthday.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btnnxt = (Button) findViewById(R.id.buttonBirthday);

        btnnxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no date was picked, birthdayStr is null and parsing throws; the catch swallows
                    // it, so the button does nothing.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //Returns a date formatter with the given formating string
                    // The pattern has to match birthdayStr. For example, year 2000, month index 4
                    // and day 7 give "2000-5-7 12:10:55"; SimpleDateFormat is lenient by default
                    // and accepts the single-digit month and day.
                    Date date = df.parse(birthdayStr);
                    ageReal = Integer.valueOf(Dating.timeAgoSinceDate(date));


                // Exactly 18 passes.
                if(ageReal < 18) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Birthday.this);
                    builder.setMessage(R.string.error_edad_suficiente)
                                .setTitle(R.string.app_name)
                                .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                            dialog.setIcon(R.drawable.logo);
                            dialog.show();
                }else{

                    // The birthday is stored as the built string and the age as an Integer.
                    currUser.put(Configs.USER_BIRTHDAY, birthdayStr);
                    currUser.put(Configs.USER_AGE_REAL, ageReal);

                    // The next screen opens only after the save succeeds; a failure shows its
                    // message and stays here.
                    currUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Intent about = new Intent(Birthday.this, Gendermio.class);
                                startActivity(about);

                            } else {
                                Configs.simpleAlert(e.getMessage(), Birthday.this);
                            }
                        }
                    });
                }

                }catch (Exception ev){
                    // getStackTrace only returns the trace; nothing is shown or logged.
                    ev.getStackTrace();
                }



            }
        });

    }
    /**
     * Null until the first date is picked.
     */
    String birthdayStr;
    Calendar myCalendar = Calendar.getInstance();
    private void updateLabel() {
        // The label is day-first and separate from the stored format: the example above shows
        // "07-05-2000".
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        edittext.setText(sdf.format(myCalendar.getTime()));
    }
}
