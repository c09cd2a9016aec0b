/*
 * Lets the signed-in user pick a dating status and records where they are. On creation it
 * recomputes the user's age from the stored birthday and writes it to the user and to their first
 * ad. With location permission, it then finds the position, reverse-geocodes it into a city and
 * country, and saves both to the user and the ad. The currentLocation field is the shared state:
 * getCurrentLocation or onLocationChanged fills it, and getCityCountryNames reads it, so it must
 * be set before geocoding. Each category button saves its status to the user and the ad, then
 * opens AdList once the ad save returns.
 */
package com.galvora.tech.getlanapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own LocationListener, so the same instance is passed to requestLocationUpdates and
 * to removeUpdates; removal works only because both calls use this object.
 */
public class Dating extends AppCompatActivity implements LocationListener {
    /**
     * Read once when the activity is built; the methods below read ParseUser.getCurrentUser() into
     * locals of the same name instead, so they see the user current at call time.
     */
    ParseUser currUser = ParseUser.getCurrentUser();
    private Location currentLocation;
    private LocationManager locationManager;

    /**
     * Coarse comes first, and the order matters: onRequestPermissionsResult checks only
     * grantResults[0], which is the coarse result, and onLocationChanged reads the entries by
     * index 0 and 1.
     */
    private String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Matches the permission request made in onCreate to its answer in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Only a RESULT_OK result carrying this code makes onActivityResult reload the location.
     */
    private static final int SET_LOCATION_REQ_CODE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating);
        // Runs on every creation and before the location steps, so the age is refreshed each time
        // the screen opens; its writes happen in the background and don't wait for location.
        getRealAge();

        // When PermissionsUtils reports the permissions as held, location work starts at once;
        // otherwise it starts from onRequestPermissionsResult, and nothing here asks again after a
        // refusal.
        if (PermissionsUtils.hasPermissions(this, locationPermissions)) {
            loadAdsFromChosenLocation();
        } else {
            ActivityCompat.requestPermissions(this, locationPermissions, LOCATION_PERMISSIONS_REQUEST_CODE);
        }

        ((Button) findViewById(R.id.adBackButt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen; any location updates still requested are removed in
                // onDestroy.
                finish();
            }
        });

        ((Button) findViewById(R.id.buttonCitas)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status goes into the shared Configs.selectedCategory, and the callbacks
                // below read it back after the queries return, so another tap before they finish
                // changes what the ad receives.
                Configs.selectedCategory = "CITAS";
                if (!("").equals(Configs.selectedCategory)) {
                    ParseUser currUser = ParseUser.getCurrentUser();
                    currUser.put(Configs.USER_STATUS, Configs.selectedCategory);
                    // The user save has no callback and isn't awaited, so AdList may open before
                    // it completes.
                    currUser.saveInBackground();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                    // Only the first ad whose seller pointer is this user is updated; any other
                    // ads by the same user keep their old status.
                    query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // When the user has no ad, Parse reports an error for getFirst, so the
                            // alert shows instead of AdList; the user's own status has already
                            // been sent either way.
                            if (e == null) {
                                object.put(Configs.ADS_STATUS, Configs.selectedCategory);
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // AdList opens once the ad save returns, whether or not
                                        // that save failed, since the callback's exception is not
                                        // checked.
                                        startActivity(new Intent(Dating.this, AdList.class));
                                    }
                                });
                            } else {
                                Configs.simpleAlert(e.getMessage(), Dating.this);
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Dating.this);
                    builder.setMessage(R.string.updateStatus)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();
                }
            }
        });
        ((Button) findViewById(R.id.buttonRelacionAb)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the first category button, saving this status value instead.
                Configs.selectedCategory = "RELACIÓN ABIERTA";
                if (!("").equals(Configs.selectedCategory)) {
                    ParseUser currUser = ParseUser.getCurrentUser();
                    currUser.put(Configs.USER_STATUS, Configs.selectedCategory);
                    currUser.saveInBackground();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                    query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                object.put(Configs.ADS_STATUS, Configs.selectedCategory);
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        startActivity(new Intent(Dating.this, AdList.class));
                                    }
                                });
                            } else {
                                Configs.simpleAlert(e.getMessage(), Dating.this);
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Dating.this);
                    builder.setMessage(R.string.updateStatus)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();
                }
            }
        });
        ((Button) findViewById(R.id.buttonSoloSexo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the first category button, saving this status value instead.
                Configs.selectedCategory = "SOLO SEXO";
                if (!("").equals(Configs.selectedCategory)) {
                    ParseUser currUser = ParseUser.getCurrentUser();
                    currUser.put(Configs.USER_STATUS, Configs.selectedCategory);
                    currUser.saveInBackground();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                    query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                object.put(Configs.ADS_STATUS, Configs.selectedCategory);
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        startActivity(new Intent(Dating.this, AdList.class));
                                    }
                                });
                            } else {
                                Configs.simpleAlert(e.getMessage(), Dating.this);
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Dating.this);
                    builder.setMessage(R.string.updateStatus)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();
                }
            }
        });
        ((Button) findViewById(R.id.buttonADerecho)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the first category button, saving this status value instead.
                Configs.selectedCategory = "AMIGOS CON DERECHOS";
                if (!("").equals(Configs.selectedCategory)) {
                    ParseUser currUser = ParseUser.getCurrentUser();
                    currUser.put(Configs.USER_STATUS, Configs.selectedCategory);
                    currUser.saveInBackground();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                    query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                object.put(Configs.ADS_STATUS, Configs.selectedCategory);
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        startActivity(new Intent(Dating.this, AdList.class));
                                    }
                                });
                            } else {
                                Configs.simpleAlert(e.getMessage(), Dating.this);
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Dating.this);
                    builder.setMessage(R.string.updateStatus)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();
                }
            }
        });
        ((Button) findViewById(R.id.buttonBAmor)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the first category button, saving this status value instead.
                Configs.selectedCategory = "BUSCANDO AMOR";
                if (!("").equals(Configs.selectedCategory)) {
                    ParseUser currUser = ParseUser.getCurrentUser();
                    currUser.put(Configs.USER_STATUS, Configs.selectedCategory);
                    currUser.saveInBackground();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                    query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                object.put(Configs.ADS_STATUS, Configs.selectedCategory);
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        startActivity(new Intent(Dating.this, AdList.class));
                                    }
                                });
                            } else {
                                Configs.simpleAlert(e.getMessage(), Dating.this);
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Dating.this);
                    builder.setMessage(R.string.updateStatus)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();
                }
            }
        });
        ((Button) findViewById(R.id.buttonSAmigos)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the first category button, saving this status value instead.
                Configs.selectedCategory = "SOLO AMIGOS";
                if (!("").equals(Configs.selectedCategory)) {
                    ParseUser currUser = ParseUser.getCurrentUser();
                    currUser.put(Configs.USER_STATUS, Configs.selectedCategory);
                    currUser.saveInBackground();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                    query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                object.put(Configs.ADS_STATUS, Configs.selectedCategory);
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        startActivity(new Intent(Dating.this, AdList.class));
                                    }
                                });
                            } else {
                                Configs.simpleAlert(e.getMessage(), Dating.this);
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Dating.this);
                    builder.setMessage(R.string.updateStatus)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();
                }
            }
        });
        ((Button) findViewById(R.id.buttonEViendo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the first category button, saving this status value instead.
                Configs.selectedCategory = "ESTOY VIENDO";
                if (!("").equals(Configs.selectedCategory)) {
                    ParseUser currUser = ParseUser.getCurrentUser();
                    currUser.put(Configs.USER_STATUS, Configs.selectedCategory);
                    currUser.saveInBackground();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                    query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                object.put(Configs.ADS_STATUS, Configs.selectedCategory);
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        startActivity(new Intent(Dating.this, AdList.class));
                                    }
                                });
                            } else {
                                Configs.simpleAlert(e.getMessage(), Dating.this);
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Dating.this);
                    builder.setMessage(R.string.updateStatus)
                            .setTitle(R.string.app_name)
                            .setPositiveButton(R.string.Ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setIcon(R.drawable.logo);
                    dialog.show();
                }
            }
        });
        ((Button) findViewById(R.id.adOptionsButt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A current user with no username is sent to Login instead of MyAdRequest.
                if (ParseUser.getCurrentUser().getUsername() != null) startActivity(new Intent(Dating.this, MyAdRequest.class));
                else startActivity(new Intent(Dating.this, Login.class));

            }
        });
    }

    /**
     * Computes an age from the user's birthday and writes it as an integer to both the user and
     * their first ad. The ad is looked up first, so a user with no ad gets the error alert and no
     * age is saved, not even on the user record.
     */
    void getRealAge() {
        final ParseUser currUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);

        query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    try {
                        // The birthday must be a string in exactly the pattern below; a missing or
                        // differently shaped value makes parse throw, and the catch swallows it,
                        // so neither record is saved.
                        String startTime = currUser.getString(Configs.USER_BIRTHDAY);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        Date startDate = sdf.parse(startTime);

                    // timeAgoSinceDate returns months rather than years for a birthday less than a
                    // year ago, and an empty string between a minute and a month; Integer.valueOf
                    // throws on that empty string and the catch skips both saves.
                    object.put(Configs.ADS_AGE_REAL, Integer.valueOf(Dating.timeAgoSinceDate(startDate)));
                    object.saveInBackground();
                        currUser.put(Configs.USER_AGE_REAL, Integer.valueOf(Dating.timeAgoSinceDate(startDate)));
                        currUser.saveInBackground();

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    };
                        } else {
                    Configs.simpleAlert(e.getMessage(), Dating.this);
                }
            }
        });
    }

    // Elapsed time as a bare number: seconds under a minute, months under a year, otherwise years
    public static String timeAgoSinceDate(Date dateDate) {
        // Stays empty when no branch below matches, which happens when the elapsed time is over a
        // minute but under one month. A future date gives negative seconds, since the seconds
        // check has no lower bound.
        String msgCreated = "";

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Formatting and parsing back drops the milliseconds, so the difference is counted
            // from a whole second in the default time zone.
            Date dateCreated = simpleDateFormat.parse(simpleDateFormat.format(dateDate));
            Date dateNow = new Date();

            // toSeconds rounds toward zero, so 59.9 seconds counts as 59.
            long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(dateNow.getTime() - dateCreated.getTime());
            if (diffSeconds < 60) {
                msgCreated = "" + diffSeconds;
            }
            // Whole calendar months: one less while this month's day of the date is not reached yet.
            Calendar created = Calendar.getInstance();
            created.setTime(dateCreated);
            Calendar now = Calendar.getInstance();
            now.setTime(dateNow);
            // Example: created on day 15 of a month, now on day 10 of the same month a year later,
            // gives 12 + 0 = 12; day 10 is before day 15, so this becomes 11, and "11" is returned
            // as months.
            long months = (now.get(Calendar.YEAR) - created.get(Calendar.YEAR)) * 12
                    + now.get(Calendar.MONTH) - created.get(Calendar.MONTH);
            if (now.get(Calendar.DAY_OF_MONTH) < created.get(Calendar.DAY_OF_MONTH)) months--;

            if (months > 1 && months < 12) {
                msgCreated = "" + months;
            } else if (months == 1) {
                msgCreated = "" + months;
            } else if (months / 12 == 1) {
                msgCreated = "" + months / 12;
            } else if (months / 12 > 1) {
                msgCreated = "" + months / 12;
            }
        } catch (Exception j) {
            j.printStackTrace();
        }
        return msgCreated;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SET_LOCATION_REQ_CODE) {
                loadAdsFromChosenLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which by the array order is coarse location, so a
        // refused fine permission alone still lets the work continue.
        if (requestCode == LOCATION_PERMISSIONS_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadAdsFromChosenLocation();
        }
    }

    private void loadAdsFromChosenLocation() {
        // A location held from an earlier fix is only geocoded again, with no new lookup; once
        // set, the field is not reset to null, so a returning OK result saves the same place
        // again.
        if (currentLocation != null) {
            getCityCountryNames();
        } else {
            getCurrentLocation();
        }
    }


    protected void getCurrentLocation() {
        // Fine accuracy at low power. Because getBestProvider is called with enabledOnly true, it
        // returns null when no enabled provider fits, and that case is handled below.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        // Kept in the field so onLocationChanged and onDestroy can remove this listener later.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String bestProvider = locationManager.getBestProvider(criteria, true);

        // Only when neither permission is held does it stop. Holding either fine or coarse is
        // enough to continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // With no enabled provider no fix can come, so the default location is stored as for a
        // missing fix.
        if (bestProvider == null) {
            onLocationChanged((Location) null);
            return;
        }
        // A cached fix from the provider is used at once; otherwise updates are requested every
        // 1000 ms with no minimum distance, and the first delivered fix ends them in
        // onLocationChanged.
        currentLocation = locationManager.getLastKnownLocation(bestProvider);
        if (currentLocation != null) {
            getCityCountryNames();
        } else {
            locationManager.requestLocationUpdates(bestProvider, 1000, 0, this);
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        // Either permission is enough, as for the request. If both were revoked since the
        // request, updates stay registered and the fix is ignored.
        if (PermissionsUtils.hasPermissions(this, locationPermissions[0]) || PermissionsUtils.hasPermissions(this, locationPermissions[1])) {
            // Removing updates before anything else makes the request one-shot: only the first
            // delivered fix is used.
            locationManager.removeUpdates(this);
            currentLocation = location;
            if (currentLocation != null) {
                getCityCountryNames();
            } else {
                Configs.simpleAlert("No podemos obtener su localizacion. Accede a Configuración, busque LANA y habilite el servicio de Ubicación, para que pueda ver las personas que están cerca de usted.", Dating.this);
                // The default point replaces the missing fix, so a later call to
                // loadAdsFromChosenLocation finds a location and geocodes it instead of asking the
                // provider again.
                currentLocation = new Location("provider");
                currentLocation.setLatitude(Configs.DEFAULT_LOCATION.getLatitude());
                currentLocation.setLongitude(Configs.DEFAULT_LOCATION.getLongitude());
                ParseUser currUser = ParseUser.getCurrentUser();
                // Fixed city and country names are written with the default point instead of being
                // geocoded from it.
                currUser.put(Configs.USER_LOCATION_CITY, "Buenos Aires");
                currUser.put(Configs.USER_LOCATION_COUNTRY, "Argentina");
                currUser.put(Configs.USER_LOCATION, Configs.DEFAULT_LOCATION);
                currUser.saveInBackground();
                // The ad receives only the point, not the names, the same as on the geocoding path
                // below.
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    public void done(ParseObject object, ParseException e) {
                        if (e == null) {
                            object.put(Configs.ADS_LOCATION, Configs.DEFAULT_LOCATION);
                            object.saveInBackground();
                        } else {
                            Configs.simpleAlert(e.getMessage(), Dating.this);
                        }
                    }
                });
            }

        }
    }

    // Updates still asked for when the screen closes are stopped with it
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationManager stays null when getCurrentLocation never ran, as when permission was
        // never granted.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    /**
     * The remaining callbacks are required by LocationListener and do nothing, so enabling or
     * disabling a provider does not restart the search.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Reverse-geocodes currentLocation, which must be non-null when this is called, then writes
     * the names and the point to the user and only the point to their first ad.
     */
    private void getCityCountryNames() {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // An IOException here, for example with no network, goes to the catch at the end,
            // which only shows its message, so nothing is saved.
            addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1); // at most one result
            // The presence check comes after the lookup; when no geocoder is available, only a
            // toast is shown and neither record is updated.
            if (Geocoder.isPresent()) {
                // Takes the single result the call above asked for. A place with no address, such
                // as the sea, keeps its point with no city or country name.
                Address returnedAddress = addresses.isEmpty() ? new Address(Locale.getDefault()) : addresses.get(0);

                String locality = returnedAddress.getLocality();
                String countryName = returnedAddress.getCountryName();
                final ParseUser currUser = ParseUser.getCurrentUser();
                // The point comes from the raw fix, not from the address, so the stored position
                // is kept even when the names are missing.
                final ParseGeoPoint locationActual = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                // A missing city or country name is stored as an empty string, since Parse takes
                // no null value.
                if (locality == null) locality = "";
                if (countryName == null) countryName = "";
                currUser.put(Configs.USER_LOCATION_CITY, locality);
                currUser.put(Configs.USER_LOCATION_COUNTRY, countryName);
                currUser.put(Configs.USER_LOCATION, locationActual);
                // The user save and the ad query start together, and neither waits for the other.
                currUser.saveInBackground();
                Log.i("log-", "Geoc" + locality + ", " + countryName + ", " + locationActual);
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.ADS_CLASS_NAME);
                query.whereEqualTo(Configs.ADS_SELLER_POINTER, currUser);
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    public void done(ParseObject object, ParseException e) {
                        if (e == null) {
                            object.put(Configs.ADS_LOCATION, locationActual);
                            object.saveInBackground();
                        } else {
                            Configs.simpleAlert(e.getMessage(), Dating.this);
                        }
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), "Geocoder not present!", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            ToastUtils.showMessage(e.getMessage());
        }
    }

}
