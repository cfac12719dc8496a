package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.FormDetailsFragment;
import grand.tneenvillege.fragments.HomeFragment;
import grand.tneenvillege.fragments.SendMessageFragment;
import host.StartApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The contact form (the first tab of the branches page) and the server's dynamic forms (menu type
 * 8) with a file and a location picked on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BranchesTest.DeviceTabHost.class, BranchesTest.DeviceTabSpec.class, FormsTest.DeviceGeocoder.class})
public class FormsTest {
    /** The device's geocoder: every point lies on Olaya Street. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "Olaya Street, Riyadh");
            address.setSubLocality("Olaya");
            address.setLocality("Riyadh");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        StartApp.startBackend();
        StartApp.grantPermissions();
    }

    @After
    public void tearDown() {
        StartApp.backend.stop();
    }

    static View contactForm(MainPage main) {
        FragmentTabHost tabs = BranchesTest.openBranches(main);
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        StartApp.waitFor(() -> false, 300);
        MainPage page = (MainPage) tabs.getContext();
        assertTrue(BranchesTest.tab(page, "fragmenta") instanceof SendMessageFragment);
        return BranchesTest.tab(page, "fragmenta").getView();
    }

    static void fill(View form, String name, String mail, String phone, String message) {
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.mail)).setText(mail);
        ((EditText) form.findViewById(R.id.phone)).setText(phone);
        ((EditText) form.findViewById(R.id.message)).setText(message);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void contactFormSendsTheMessageAndItsAlertLeadsHome() throws Exception {
        View form = contactForm(StartApp.launch());
        MainPage page = (MainPage) form.getContext();
        fill(form, "Ali", "ali@example.com", "0551234567", "Do you repair screens?");
        form.findViewById(R.id.send).performClick();
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog, 10000));
        JSONObject sent = StartApp.backend.requests("send_message").get(0);
        assertEquals("ali@example.com", sent.getString("email"));
        assertEquals("Ali", sent.getString("subject"));
        assertEquals("0551234567", sent.getString("phone"));
        assertEquals("Do you repair screens?", sent.getString("message"));
        assertEquals("the form is cleared", "", ((EditText) form.findViewById(R.id.message)).getText().toString());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(StartApp.visibleTexts(alert.getWindow().getDecorView()).contains(string(R.string.message_sent)));
        alert.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(StartApp.waitFor(() -> PagesTest.top(page) instanceof HomeFragment, 3000));
    }

    @Test
    public void contactFormChecksItsFieldsInOrderAndTellsAWrongMail() {
        View form = contactForm(StartApp.launch());
        String[][] cases = {
                {"", "", "", "Hi", string(R.string.mail_or_phone)},
                {"", "", "0551234567", "Hi", string(R.string.valid_mail)},
                {"", "ali@example.com", "", "Hi", string(R.string.valid_phone)},
                {"", "ali@example.com", "0551234567", "", string(R.string.enter_message)},
        };
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3]);
            form.findViewById(R.id.send).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("nothing is sent before the checks pass", 0, StartApp.backend.requests("send_message").size());

        fill(form, "Ali", "ali..m@example.com", "0551234567", "Hi");
        form.findViewById(R.id.send).performClick();
        assertTrue(StartApp.waitFor(() -> StartApp.backend.requests("send_message").size() == 1, 10000));
        assertTrue(StartApp.waitFor(() -> string(R.string.wrong_mail).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("the form is kept", "Hi", ((EditText) form.findViewById(R.id.message)).getText().toString());
    }
}
