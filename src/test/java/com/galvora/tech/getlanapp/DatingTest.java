/*
 * Exercises the Dating screen against the Parse backend, reading every result back from the server
 * rather than from local objects. A status button writes its label to the user's ad, to the user
 * row and to Configs.selectedCategory, then opens AdList. Opening the screen also stores an age in
 * whole years taken from the birthday. Location handling saves a geo point with a city and
 * country, or a default place when no provider is on. Most tests sign up a fresh user and create
 * an ad for it first, because Dating writes to that ad; saves that finish late are polled with
 * waitFor.
 */
package com.galvora.tech.getlanapp;

import static com.galvora.tech.getlanapp.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DatingTest {

    @Test
    public void eachStatusButtonSavesItsLabelAndOpensTheList() throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        ParseObject ad = adFor(user, Configs.CITAS);
        Dating screen = start(Dating.class, null);
        // buttons and labels are parallel arrays, so both must keep the same order and length:
        // buttonSoloSexo at index 2 must store "SOLO SEXO".
        int[] buttons = {R.id.buttonCitas, R.id.buttonRelacionAb, R.id.buttonSoloSexo, R.id.buttonADerecho,
                R.id.buttonBAmor, R.id.buttonSAmigos, R.id.buttonEViendo};
        String[] labels = {"CITAS", "RELACIÓN ABIERTA", "SOLO SEXO", "AMIGOS CON DERECHOS", "BUSCANDO AMOR",
                "SOLO AMIGOS", "ESTOY VIENDO"};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            // Each click must open AdList before the stored values are checked, so each pass
            // starts from the same screen.
            assertEquals(AdList.class.getName(), waitForScreen(screen));
            assertEquals(labels[i], Configs.selectedCategory);
            // The ad is fetched again on each pass, so the assertion sees the server value and not
            // the copy returned by adFor.
            assertEquals(labels[i], ad.fetch().getString(Configs.ADS_STATUS));
            // The label is copied into a final local because the lambda cannot capture the
            // changing index i.
            final String label = labels[i];
            // The user's status is polled rather than asserted, since that save may finish after
            // AdList has opened.
            waitFor(() -> label.equals(ParseUser.getQuery().get(user.getObjectId()).getString(Configs.USER_STATUS)));
        }
    }

    @Test
    public void statusOfAUserWithoutAdShowsParseError() throws Exception {
        // This user has no ad, so the status save has no row to write to.
        signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        Dating screen = start(Dating.class, null);
        waitFor(() -> lastAlert() != null); // the age lookup finds no ad either
        // The first alert is dismissed so that the next wait sees the alert raised by the button.
        lastAlertDismiss();
        screen.findViewById(R.id.buttonSoloSexo).performClick();
        waitFor(() -> lastAlert() != null);
        assertEquals("no results found for query", lastAlert());
        // A failed status save shows the Parse message as is and starts no screen.
        assertEquals(null, nextScreen(screen));
    }

    @Test
    public void openingDatingStoresTheAgeInWholeYearsFromTheBirthday() throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        // 30 years and 8 months back: the stored age must be 30, so the extra months never round
        // it up.
        user.put(Configs.USER_BIRTHDAY, birthdayBack(30, 8));
        user.save();
        ParseObject ad = adFor(user, Configs.CITAS);
        start(Dating.class, null);
        waitFor(() -> ad.fetch().getInt(Configs.ADS_AGE_REAL) == 30);
        // The same whole-year age is also written to the user row.
        waitFor(() -> ParseUser.getQuery().get(user.getObjectId()).getInt(Configs.USER_AGE_REAL) == 30);
    }

    /** The geocoding service: the city and country of the fix. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Reports a geocoder as available, so code that checks Geocoder.isPresent goes on to look
         * up an address.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Any latitude below -60 yields no address; the coarse test's reading at -62.5 relies
            // on this.
            if (latitude < -60) return Collections.emptyList(); // at sea
            Address address = new Address(Locale.getDefault());
            // Latitudes south of -31 get the city name and others get "?", so -31.4201 resolves to
            // Córdoba.
            address.setLocality(latitude < -31 ? "Córdoba" : "?");
            address.setCountryName("Argentina");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void locationIsAskedForThenSavedWithItsCityAndCountry() throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        ParseObject ad = adFor(user, Configs.CITAS);
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given a last known location, so a position is already available when
        // the screen starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-31.4201);
        fix.setLongitude(-64.1888);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Dating screen = start(Dating.class, null);
        // On start the screen asks for coarse and then fine location, in that order.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // Permissions are granted before the result callback is invoked directly, so permission
        // checks made inside it pass.
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        waitFor(() -> ad.fetch().getParseGeoPoint(Configs.ADS_LOCATION) != null);
        // The ad stores the exact coordinates; the user location below is only checked to lie
        // south of -31.
        assertEquals(new ParseGeoPoint(-31.4201, -64.1888), ad.getParseGeoPoint(Configs.ADS_LOCATION));
        waitFor(() -> "Córdoba".equals(ParseUser.getQuery().get(user.getObjectId()).getString(Configs.USER_LOCATION_CITY)));
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals("Argentina", stored.getString(Configs.USER_LOCATION_COUNTRY));
        assertTrue(stored.getParseGeoPoint(Configs.USER_LOCATION).getLatitude() < -31);
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static ParseUser stored(ParseUser user) throws Exception {
        // Queries the server each time, so each call sees the user's latest saved fields.
        return ParseUser.getQuery().get(user.getObjectId());
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void withOnlyCoarseLocationAFixAtSeaIsSavedWithoutCityOrCountry() throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        ParseObject ad = adFor(user, Configs.CITAS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With only coarse permission, the network provider is the one left to supply a position.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false); // needs fine location
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Dating screen = start(Dating.class, null);
        // Grant results line up with the permission array: coarse granted, fine denied.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-62.5);
        fix.setLongitude(-58.0);
        // The position arrives as an update after the callback, so the screen must be listening on
        // the network provider; -62.5 makes the geocoder return nothing.
        shadowOf(locations()).simulateLocation(fix);

        waitFor(() -> ad.fetch().getParseGeoPoint(Configs.ADS_LOCATION) != null);
        assertEquals(new ParseGeoPoint(-62.5, -58.0), ad.getParseGeoPoint(Configs.ADS_LOCATION));
        waitFor(() -> stored(user).getParseGeoPoint(Configs.USER_LOCATION) != null);
        // With no address, city and country are stored as empty strings rather than left null.
        assertEquals("", stored(user).getString(Configs.USER_LOCATION_CITY));
        assertEquals("", stored(user).getString(Configs.USER_LOCATION_COUNTRY));
    }

    @Test
    public void withEveryLocationProviderOffTheDefaultPlaceIsSaved() throws Exception {
        ParseUser user = signUp(Configs.GENDER_MALE, Configs.GENDER_FEMALE);
        ParseObject ad = adFor(user, Configs.CITAS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Every provider the manager knows is switched off, so no position can be obtained.
        for (String provider : locations().getAllProviders()) shadowOf(locations()).setProviderEnabled(provider, false);
        start(Dating.class, null);
        // The screen alerts that it cannot get the location, then falls back to
        // Configs.DEFAULT_LOCATION.
        waitFor(() -> lastAlert() != null && lastAlert().startsWith("No podemos obtener su localizacion."));
        waitFor(() -> Configs.DEFAULT_LOCATION.equals(ad.fetch().getParseGeoPoint(Configs.ADS_LOCATION)));
        // With the default place, the user's city is stored as "Buenos Aires".
        waitFor(() -> "Buenos Aires".equals(stored(user).getString(Configs.USER_LOCATION_CITY)));
    }
}
