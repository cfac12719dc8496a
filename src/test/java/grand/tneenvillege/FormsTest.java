/*
 * Robolectric tests for the contact form in the branches page's first tab and for the server-built
 * forms opened from the drawer. The @Config shadows swap in the tab host and tab spec classes from
 * BranchesTest, and DeviceGeocoder stands in for Geocoder so that address lookups give fixed
 * results. contactForm, openForm, children and attach are static helpers. contactForm and openForm
 * open a form and wait for its views. children picks the direct child views of one type. attach
 * answers the file picker with a real file. The dynamic form test fills fields, attaches a file
 * and picks a point on the map, then checks the pipe-separated data sent in "complete_form".
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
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
import org.junit.Test;
import org.robolectric.Robolectric;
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
@Config(shadows = {BranchesTest.DeviceTabHost.class, BranchesTest.DeviceTabSpec.class, FormsTest.DeviceGeocoder.class})
public class FormsTest extends AppTestCase {
    /** The device's geocoder: every point lies on Olaya Street. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Replaces Geocoder.getFromLocation. It returns one address at the requested coordinates,
         * whatever maxResults is.
         */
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

    static View contactForm(MainPage main) {
        FragmentTabHost tabs = BranchesTest.openBranches(main);
        // Tab 0 holds the contact form, under the tag "fragmenta".
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        MainPage page = (MainPage) tabs.getContext();
        // The fragment is created on the tab switch, so both the fragment and its view are waited
        // for, up to 3000 ms.
        assertTrue(StartApp.waitFor(() -> BranchesTest.tab(page, "fragmenta") instanceof SendMessageFragment
                && BranchesTest.tab(page, "fragmenta").getView() != null, 3000));
        return BranchesTest.tab(page, "fragmenta").getView();
    }

    static void fill(View form, String name, String mail, String phone, String message) {
        type(form, R.id.name, name);
        type(form, R.id.mail, mail);
        type(form, R.id.phone, phone);
        type(form, R.id.message, message);
    }

    static String string(int id) {
        // Expected messages are read from the app's resources, so the checks do not depend on the
        // wording of the text.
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
        // The name field is sent as the message's subject.
        assertEquals("Ali", sent.getString("subject"));
        assertEquals("0551234567", sent.getString("phone"));
        assertEquals("Do you repair screens?", sent.getString("message"));
        // After a successful send the form is cleared.
        assertEquals("the form is cleared", "", text(form, R.id.message));
        assertTrue(dialogTexts().contains(string(R.string.message_sent)));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // The success alert's confirm button returns to the home page.
        assertTrue(StartApp.waitFor(() -> top(page) instanceof HomeFragment, 3000));
    }

    @Test
    public void contactFormChecksItsFieldsInOrderAndTellsAWrongMail() {
        View form = contactForm(StartApp.launch());
        // Each row gives name, mail, phone, message and the expected toast. The rows follow the
        // check order: mail or phone first, then the mail's format, then the phone's format, then
        // the message.
        String[][] cases = {
                {"", "", "", "Hi", string(R.string.mail_or_phone)},
                {"", "ali@example", "0551234567", "Hi", string(R.string.valid_mail)},
                {"", "", "055", "Hi", string(R.string.valid_phone)},
                {"", "ali@example.com", "0551234567", "", string(R.string.enter_message)},
        };
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3]);
            form.findViewById(R.id.send).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // None of the four cases reached the server.
        assertEquals("nothing is sent before the checks pass", 0, StartApp.backend.requests("send_message").size());

        fill(form, "Ali", "ali..m@example.com", "0551234567", "Hi");
        form.findViewById(R.id.send).performClick();
        assertTrue(StartApp.waitFor(() -> StartApp.backend.requests("send_message").size() == 1, 10000));
        assertTrue(StartApp.waitFor(() -> string(R.string.wrong_mail).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("the form is kept", "Hi", text(form, R.id.message));

        // One of mail and phone is enough.
        fill(form, "Ali", "", "0551234567", "Call me");
        form.findViewById(R.id.send).performClick();
        assertTrue(StartApp.waitFor(() -> StartApp.backend.requests("send_message").size() == 2, 10000));
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog, 10000));
    }

    static LinearLayout openForm(MainPage main, String title) {
        MainPage page = openFromDrawer(main, title).get();
        // A drawer entry of this kind opens FormDetailsFragment.
        assertTrue(top(page) instanceof FormDetailsFragment);
        final LinearLayout fields = top(page).getView().findViewById(R.id.registerLayout);
        // The fields are built only after the form's reply, so the helper waits for the first
        // child.
        assertTrue(StartApp.waitFor(() -> fields.getChildCount() > 0, 10000));
        return fields;
    }

    static <T extends View> List<T> children(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // EditText and Button both extend TextView, so asking for TextView leaves them out and
            // returns only labels. Other types keep their subclasses: a CheckBox counts as a
            // Button.
            if (type.isInstance(child) && (type != TextView.class || !(child instanceof EditText || child instanceof Button))) found.add(type.cast(child));
        }
        return found;
    }

    /** Picks the file through the system picker the attach button opens, as the user would. */
    static void attach(Activity page, Button attachButton, String name) throws Exception {
        File file = new File(page.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content "my CV" is later expected back, base64-decoded, in the sent "file".
            out.write("my CV".getBytes("UTF-8"));
        }
        attachButton.performClick();
        // The attach button asks for a result with ACTION_GET_CONTENT. The test answers it with
        // the file's Uri.
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void dynamicFormShowsTheServersFieldsTakesAFileAndAPointAndIsSent() throws Exception {
        LinearLayout fields = openForm(StartApp.launch(), "Job application");
        MainPage page = (MainPage) fields.getContext();
        // The form's fields come from a "register_form" request for form_id 1.
        assertEquals(1, StartApp.backend.requests("register_form").get(0).getInt("form_id"));
        List<String> labels = new ArrayList<>();
        for (TextView label : children(fields, TextView.class)) labels.add(label.getText().toString());
        // Required fields are labelled with a trailing "*".
        assertEquals("[Mobile number *, Email *, Address, Position *, About you, Your location]", labels.toString());
        assertEquals("Fill in the form, attach your CV and we will contact you.", text(top(page).getView(), R.id.formHeader));
        List<EditText> inputs = children(fields, EditText.class);
        // Four text inputs: mobile, email, address and about you. Position is not among them, and
        // "Sales" is still sent for it.
        assertEquals(4, inputs.size());
        assertTrue("About you takes several lines", (inputs.get(3).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        inputs.get(0).setText("0551234567");
        inputs.get(1).setText("ali@example.com");
        inputs.get(3).setText("Five years in sales.");
        children(fields, CheckBox.class).get(0).setChecked(true);
        Button attachButton = null;
        // Any CheckBox is also a Button, so the loop skips it. The last plain button is the attach
        // button.
        for (Button b : children(fields, Button.class)) if (!(b instanceof CheckBox)) attachButton = b;
        assertEquals("CV", attachButton.getText().toString());
        attach(page, attachButton, "cv.pdf");
        // After the pick, the button's text ends with the chosen file name.
        assertTrue(attachButton.getText().toString().endsWith("cv.pdf"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.69);
        here.setLongitude(46.68);
        here.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // The GPS location is set on the application's LocationManager before the location
        // selector opens.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        children(fields, ImageView.class).get(0).performClick();
        LocationSelector selector = (LocationSelector) StartApp.follow(page, 3000);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) selector.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertTrue(StartApp.waitFor(() -> map[0] != null, 3000));
        // Moving the camera to 24.7, 46.6 makes AppHelper.pickedLocation "24.7,46.6" once the
        // camera stops.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24.7, 46.6), 19f));
        assertTrue("the camera's stop is the field's value", StartApp.waitFor(() -> "24.7,46.6".equals(AppHelper.pickedLocation), 3000));
        Intent lookup = null;
        // Robolectric records started services without running them. The last one recorded is the
        // address lookup, so it is started by hand.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) lookup = next;
        Robolectric.buildService(FetchAddressIntentService.class, lookup).create().startCommand(0, 1);
        final TextView bubble = selector.findViewById(R.id.locationMarkertext);
        // The bubble shows DeviceGeocoder's address line.
        assertTrue("the address is shown in the bubble", StartApp.waitFor(() -> bubble.getText().toString().equals("Olaya Street, Riyadh"), 5000));
        selector.findViewById(R.id.save).performClick();
        assertTrue(selector.isFinishing());

        top(page).getView().findViewById(R.id.go).performClick();
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog, 10000));
        JSONObject sent = StartApp.backend.requests("complete_form").get(0);
        String data = sent.getString("data");
        // Values are joined with "|" in field order, and each value is followed by "|". The empty
        // address gives "||". The data ends with the file name, the checkbox's "true" and the
        // picked point.
        assertTrue(data, data.startsWith("0551234567|ali@example.com||Sales|Five years in sales.|"));
        assertTrue(data, data.endsWith("cv.pdf|true|24.7,46.6|"));
        // have_file is 1, and "file" holds the file's bytes in base64.
        assertEquals(1, sent.getInt("have_file"));
        assertEquals("my CV", new String(android.util.Base64.decode(sent.getString("file"), 0), "UTF-8"));
        assertTrue(dialogTexts().contains(string(R.string.form_sent)));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Confirm on the sent alert finishes the page.
        assertTrue("its confirm closes the page", page.isFinishing());
    }

    @Test
    public void dynamicFormKeepsBackAnEmptyRequiredFieldAndAFileOfAnotherType() throws Exception {
        LinearLayout fields = openForm(StartApp.launch(), "Job application");
        MainPage page = (MainPage) fields.getContext();
        View go = top(page).getView().findViewById(R.id.go);
        List<EditText> inputs = children(fields, EditText.class);
        inputs.get(0).setText("0551234567");
        go.performClick();
        // With the required email empty, the fill_data toast is shown and nothing is sent.
        assertEquals("the required mail is empty", string(R.string.fill_data), ShadowToast.getTextOfLatestToast());

        inputs.get(1).setText("ali@example.com");
        Button attachButton = null;
        for (Button b : children(fields, Button.class)) if (!(b instanceof CheckBox)) attachButton = b;
        attach(page, attachButton, "cv.exe");
        go.performClick();
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog, 10000));
        // A ".exe" file is turned down with the file_types alert, and no "complete_form" request
        // is sent.
        assertTrue(dialogTexts().contains(string(R.string.file_types)));
        // Only one dialog is still showing, so the loading dialog was closed before the alert
        // appeared.
        assertEquals("the loading dialog is closed", 1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertEquals("nothing is sent", 0, StartApp.backend.requests("complete_form").size());
    }
}
