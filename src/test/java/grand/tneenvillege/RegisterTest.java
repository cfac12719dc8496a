/*
 * Tests sign-up and profile update against the stub backend. openRegister reaches SignUpFragment
 * from the drawer's log-in page and waits until the fields built from the server's settings fill
 * R.id.registerLayout. Tests then reach those fields by child index, so they depend on that order.
 * Sent data is read back from StartApp.backend's recorded requests. Results are checked through
 * toasts, dialogs, the "userSetting" preferences and the restart intent.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.fragments.UpdateProfileFragment;
import grand.tneenvillege.fragments.SignUpFragment;
import host.StartApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Register (SignUpFragment, from the log-in page's "New user") and update profile (drawer, type 25). */
public class RegisterTest extends AppTestCase {
    /**
     * Holds the copied photo for one test; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the app, opens the log-in page from the drawer and taps "New user"; waits for the server's fields. */
    private MainPage openRegister() {
        MainPage start = StartApp.launch();
        MainPage main = openFromDrawer(start, start.getString(R.string.log_in)).get();
        // The condition is never true, so each of these waits lasts its full time, giving the
        // log-in page and then the sign-up page time to appear.
        StartApp.waitFor(() -> false, 300);
        top(main).getView().findViewById(R.id.newUser).performClick();
        StartApp.waitFor(() -> false, 200);
        assertTrue(top(main) instanceof SignUpFragment);
        LinearLayout extra = top(main).getView().findViewById(R.id.registerLayout);
        // address input; city label and spinner; newsletter box; birth date label and picker
        assertTrue("the server's fields", StartApp.waitFor(() -> extra.getChildCount() == 6, 10000));
        return main;
    }

    /**
     * Overwrites all five fixed fields on every call, so one form can be refilled between
     * attempts.
     */
    private static void fill(View form, String mail, String password, String confirm) {
        type(form, R.id.name, "Mona Adel");
        type(form, R.id.phone, "0500000009");
        type(form, R.id.mail, mail);
        type(form, R.id.password, password);
        type(form, R.id.confirmPassword, confirm);
    }

    @Test
    public void registerSendsEveryFieldUnderItsNameWithThePhotoAndRestartsLoggedIn() throws Exception {
        MainPage main = openRegister();
        View form = top(main).getView();
        fill(form, "mona@example.com", "mona2024", "mona2024");
        LinearLayout extra = form.findViewById(R.id.registerLayout);
        ((TextInputLayout) extra.getChildAt(0)).getEditText().setText("Olaya Street 3");
        ((Spinner) extra.getChildAt(2)).setSelection(1);
        ((CheckBox) extra.getChildAt(3)).setChecked(true);
        // The birth date is left as the picker shows it, and the request must carry that same
        // text.
        String birthDate = ((EditText) extra.getChildAt(5)).getText().toString();

        // The photo, picked from the gallery.
        form.findViewById(R.id.imageSelector).performClick();
        // The image selector opens a chooser, and receiveResult hands back the copied file's URI
        // as if it had been picked.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File photo = folder.newFile("me.png");
        // A real PNG from the stubs folder is copied, so the form reads actual image data.
        Files.copy(Paths.get("stubs/backend/placeholders/users.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        form.findViewById(R.id.signUp).performClick();
        waitForToast(main, R.string.registered);
        JSONObject sent = StartApp.backend.requests("register").get(0);
        assertEquals("Mona Adel", sent.getString("name"));
        assertEquals("mona@example.com", sent.getString("email"));
        // Without mail activation the account is sent as active (1); with it, the next test
        // expects 0.
        assertEquals(1, sent.getInt("active"));
        assertEquals("Olaya Street 3", sent.getString("address"));
        // Spinner position 1 is Jeddah. The default here is Riyadh, and the profile test's
        // position 2 is Dammam.
        assertEquals("Jeddah", sent.getString("city"));
        assertTrue(sent.getBoolean("newsletter"));
        assertEquals(birthDate, sent.getString("birth_date"));
        assertTrue(sent.getString("photo").endsWith(".png"));
        // The photo name and file_name match, and file_data is not empty, so the image content
        // goes along with the request.
        assertEquals(sent.getString("photo"), sent.getString("file_name"));
        assertFalse(sent.getString("file_data").isEmpty());

        MainPage restarted = followRestart(main, 10000);
        assertEquals("mona@example.com", restarted.getSharedPreferences("userSetting", 0).getString("mail", ""));
        assertEquals("Jeddah", restarted.getSharedPreferences("userSetting", 0).getString("city", ""));
        assertTrue(restarted.getSharedPreferences("userSetting", 0).getString("photo", "").endsWith(".png"));
        // After the restart, the account is read from preferences, and the drawer offers log out.
        assertTrue(drawerHas(restarted, restarted.getString(R.string.log_out)));
    }

    @Test
    public void withMailActivationTheCodeIsMailedAndEnteredBeforeRegistering() throws Exception {
        // Set before the form opens so the sign-up page sees mail activation switched on.
        StartApp.backend.setSetting("email_activation", "1");
        MainPage main = openRegister();
        View form = top(main).getView();
        fill(form, "mona@example.com", "mona2024", "mona2024");
        ((TextInputLayout) ((LinearLayout) form.findViewById(R.id.registerLayout)).getChildAt(0)).getEditText().setText("Olaya Street 3");
        form.findViewById(R.id.signUp).performClick();

        // The code dialog comes before any register request; the code is only mailed, so its field
        // starts empty.
        AlertDialog codeDialog = (AlertDialog) waitForDialog(main, R.string.enter_code);
        JSONObject codeSent = StartApp.backend.requests("send_code").get(0);
        assertEquals("mona@example.com", codeSent.getString("mail"));
        assertEquals("the code is read from the mail, not shown", "", text(codeDialog.getWindow().getDecorView(), R.id.code));
        assertEquals(0, StartApp.backend.requests("register").size());

        // The code the stub recorded in the send_code request is typed, as a user would copy it
        // from the mail.
        type(codeDialog, R.id.code, codeSent.getString("code"));

        // Registration follows the negative-button click, so the confirm action here sits on
        // BUTTON_NEGATIVE.
        codeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast(main, R.string.registered);
        assertEquals(0, StartApp.backend.requests("register").get(0).getInt("active"));
        assertFalse(codeDialog.isShowing());
        // peek leaves the recorded intent in place; the app restarts through SplashScreen.
        assertEquals(SplashScreen.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerChecksTheFormAndAMailUsedBefore() throws Exception {
        MainPage main = openRegister();
        View form = top(main).getView();
        View signUp = form.findViewById(R.id.signUp);

        // The checks run in order. Empty passwords give fill_data. A mail with no dot after the at
        // sign gives wrong_mail. Differing passwords give not_match. Each shows a dialog, and none
        // sends a request.
        fill(form, "mona@example.com", "", "");
        signUp.performClick();
        waitForDialog(main, R.string.fill_data);
        fill(form, "mona@example", "mona2024", "mona2024");
        signUp.performClick();
        waitForDialog(main, R.string.wrong_mail);
        fill(form, "mona@example.com", "mona2024", "mona2025");
        signUp.performClick();
        waitForDialog(main, R.string.not_match);
        fill(form, "ahmed@example.com", "mona2024", "mona2024");
        signUp.performClick();
        // With the fixed fields valid but the server-required address empty, the form shows a
        // fill_data toast and sends no register request.
        waitForToast(main, R.string.fill_data);
        assertEquals("the server's required address is empty", 0, StartApp.backend.requests("register").size());

        ((TextInputLayout) ((LinearLayout) form.findViewById(R.id.registerLayout)).getChildAt(0)).getEditText().setText("Olaya Street 3");
        signUp.performClick();
        // The stub answers that this mail was used before, so a toast appears and no restart is
        // started.
        waitForToast(main, R.string.used_before);
        assertTrue("no restart", nothingStarted(main));

        // Tried again with another mail, the server's fields go along again.
        fill(form, "mona@example.com", "mona2024", "mona2024");
        signUp.performClick();
        waitForToast(main, R.string.registered);
        // Index 1, because the used-before attempt was request 0. The server's fields go along
        // again, with the city spinner still at Riyadh.
        JSONObject second = StartApp.backend.requests("register").get(1);
        assertEquals("mona@example.com", second.getString("email"));
        assertEquals("Riyadh", second.getString("city"));
        assertTrue(second.has("address") && second.has("newsletter") && second.has("birth_date"));
    }

    @Test
    public void updateProfileFromTheDrawerShowsTheUserAndSavesTheChanges() throws Exception {
        // Stored before launch so the app starts logged in as this account and the form shows its
        // saved values.
        storeAccount("ahmed@example.com", "123456");
        MainPage start = StartApp.launch();
        MainPage main = openFromDrawer(start, start.getString(R.string.update_profile)).get();
        StartApp.waitFor(() -> false, 300);
        assertTrue(top(main) instanceof UpdateProfileFragment);
        View form = top(main).getView();
        LinearLayout extra = form.findViewById(R.id.registerLayout);
        // address input; city label and spinner; newsletter box; birth date input
        assertTrue("the server's fields", StartApp.waitFor(() -> extra.getChildCount() == 5, 10000));
        assertEquals("Ahmed Ali", text(form, R.id.name));
        assertEquals("King Fahd Road 12", ((TextInputLayout) extra.getChildAt(0)).getEditText().getText().toString());
        assertEquals("Riyadh", ((Spinner) extra.getChildAt(2)).getSelectedItem().toString());
        assertTrue(((CheckBox) extra.getChildAt(3)).isChecked());

        type(form, R.id.name, "Ahmed A. Ali");
        ((Spinner) extra.getChildAt(2)).setSelection(2);
        form.findViewById(R.id.signUp).performClick();
        waitForDialog(main, R.string.completed);

        JSONObject sent = StartApp.backend.requests("update_profile").get(0);
        // The id of the stored account identifies the user being updated.
        assertEquals(1, sent.getInt("id"));
        assertEquals("Ahmed A. Ali", sent.getString("name"));
        assertEquals("Dammam", sent.getString("city"));
        // The birth date, left untouched, is sent as the server had it.
        assertEquals("1990-04-12", sent.getString("birth_date"));
        // After saving, the changed name and city are also written to the "userSetting"
        // preferences.
        assertEquals("Ahmed A. Ali", main.getSharedPreferences("userSetting", 0).getString("name", ""));
        assertEquals("Dammam", main.getSharedPreferences("userSetting", 0).getString("city", ""));
    }
}
