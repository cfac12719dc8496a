/*
 * Checks log in from the drawer's "Log in" page, the awaiting-activation page and both
 * forgot-password paths against the fake backend. Each test calls openLogin first, which launches
 * the app and pushes the log-in fragment, then fills its fields with signIn or the dialogs with
 * type. Success, errors and checks are seen through toasts, dialogs, stored preferences and the
 * requests the backend recorded by name. A mail or phone number typed in the forgot dialog leads
 * to a reset dialog for code and new password; a mail address has its code checked by the server,
 * a phone number has its code texted by the app and checked before any request.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.EmptyFragment;
import grand.tneenvillege.fragments.LoginFragment;
import host.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Log in, the awaiting-activation page and forgot password, from the drawer's "Log in" entry. */
public class LoginTest extends AppTestCase {
    /** Starts the app on the device account and opens the log-in page from the drawer. */
    private MainPage openLogin() {
        MainPage main = StartApp.launch();
        // The drawer entry opens a new MainPage, and every check in the test runs on that
        // activity, not on the launched one.
        MainPage login = openFromDrawer(main, main.getString(R.string.log_in)).get();
        // The condition never holds, so this only gives the log-in page its full 300 ms to appear.
        StartApp.waitFor(() -> false, 300);
        assertTrue(top(login) instanceof LoginFragment);
        return login;
    }

    private void signIn(MainPage main, String mailOrPhone, String password) {
        View view = top(main).getView();
        type(view, R.id.mailPhone, mailOrPhone);
        type(view, R.id.password, password);
        // The click sends the form as it is, so empty fields reach the app's own check.
        view.findViewById(R.id.signIn).performClick();
    }

    @Test
    public void logInStoresTheUserAndRestartsAsThatUser() throws Exception {
        MainPage main = openLogin();
        signIn(main, "ahmed@example.com", "123456");
        // A successful log in restarts the activity; followRestart waits up to 10 seconds for the
        // new one.
        MainPage restarted = followRestart(main, 10000);

        JSONObject sent = StartApp.backend.requests("login").get(0);
        assertEquals("ahmed@example.com", sent.getString("mail_phone"));
        // The account is kept in the "userSetting" preferences; id 1 and the name come from the
        // backend's answer.
        assertEquals(1, restarted.getSharedPreferences("userSetting", 0).getInt("id", 0));
        assertEquals("Ahmed Ali", restarted.getSharedPreferences("userSetting", 0).getString("name", ""));
        assertTrue(drawerHas(restarted, restarted.getString(R.string.update_profile)));
        assertTrue(drawerHas(restarted, restarted.getString(R.string.log_out)));
    }

    @Test
    public void emptyFieldsOrAWrongPasswordShowTheirMessage() {
        MainPage main = openLogin();
        signIn(main, "ahmed@example.com", "");
        // An empty password is caught before any request, as the zero count below shows.
        waitForToast(main, R.string.fill_data);
        assertEquals(0, StartApp.backend.requests("login").size());

        signIn(main, "ahmed@example.com", "654321");
        waitForToast(main, R.string.wrong_mail);
        // A wrong password does reach the server once, and the app stays where it is.
        assertEquals(1, StartApp.backend.requests("login").size());
        assertTrue("no restart", nothingStarted(main));
    }

    @Test
    public void anAccountNotYetActiveWaitsOnTheActivationPage() {
        MainPage main = openLogin();
        signIn(main, "pending@example.com", "pending1");
        // A pending account gets the admin-approval message instead of a restart.
        waitForToast(main, R.string.admin_aprroval);
        assertTrue("no restart", nothingStarted(main));

        // The next start logs the stored account in and lands on the awaiting-activation page.
        MainPage next = StartApp.launch();
        assertTrue(top(next) instanceof EmptyFragment);
        assertTrue(StartApp.visibleTexts(top(next).getView()).contains(next.getString(R.string.re_active)));
        // Index 1 is the second log-in request: the first came from the sign-in, this one from the
        // new start using the stored mail.
        assertEquals("pending@example.com", StartApp.backend.requests("login").get(1).optString("mail_phone"));
    }

    @Test
    public void forgotPasswordByMailSendsTheCodeThenTheNewPassword() throws Exception {
        MainPage main = openLogin();
        top(main).getView().findViewById(R.id.forgotPassword).performClick();
        AlertDialog mailDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(mailDialog, R.id.mail, "ahmed@example.com");
        // The negative button is the one that submits the dialog.
        mailDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast(main, R.string.code_sent);

        // The code field of the send_code request is the code the app sent along, which the server
        // does not mail out.
        JSONObject codeSent = StartApp.backend.requests("send_code").get(0);
        assertEquals("ahmed@example.com", codeSent.getString("mail_phone"));
        AlertDialog resetDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = resetDialog.getWindow().getDecorView();
        // The server checks the code: one the user did not get from the mail changes nothing.
        type(form, R.id.code, codeSent.getString("code"));
        type(form, R.id.password, "newpass1");
        type(form, R.id.cpassword, "newpass1");
        resetDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Wrong code here comes from the server, so this attempt is recorded as update_password
        // request 0.
        waitForToast(main, R.string.wrong_code);

        top(main).getView().findViewById(R.id.forgotPassword).performClick();
        mailDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(mailDialog, R.id.mail, "ahmed@example.com");
        mailDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast(main, R.string.code_sent);
        // The backend reports the code it actually mailed, which the next reset uses.
        String mailed = StartApp.backend.codeSentTo("ahmed@example.com");
        resetDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        form = resetDialog.getWindow().getDecorView();
        type(form, R.id.code, mailed);
        type(form, R.id.password, "newpass1");
        type(form, R.id.cpassword, "newpass1");
        resetDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast(main, R.string.password_updated);

        // Index 1 is the second update request; the first one carried the code that was turned
        // down.
        JSONObject update = StartApp.backend.requests("update_password").get(1);
        assertEquals("ahmed@example.com", update.getString("mail_phone"));
        assertEquals("newpass1", update.getString("password"));
        assertEquals(mailed, update.getString("code"));
        // A successful update closes the reset dialog.
        assertTrue(!resetDialog.isShowing());
    }

    @Test
    public void forgotPasswordChecksTheEntryTextsThePhoneAndChecksCodeAndPasswords() throws Exception {
        MainPage main = openLogin();
        View forgot = top(main).getView().findViewById(R.id.forgotPassword);

        forgot.performClick();
        AlertDialog mailDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A mail address with no dot after the at sign fails the app's check and shows a dialog
        // without sending a code.
        type(mailDialog, R.id.mail, "ahmed@example");
        mailDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForDialog(main, R.string.valid_mail);
        assertEquals(0, StartApp.backend.requests("send_code").size());

        // A phone number: the server answers "phone" and the app texts the code itself.
        forgot.performClick();
        AlertDialog phoneDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(phoneDialog, R.id.mail, "0500000001");
        phoneDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The phone dialog is replaced by the reset dialog once the server has answered.
        StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != phoneDialog, 10000);
        String code = StartApp.backend.requests("send_code").get(0).getString("code");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0500000001", sms.getDestinationAddress());
        // The text goes to the typed number with the code the app created, the same one it put in
        // its send_code request.
        assertEquals("Your Code Is " + code, sms.getText());

        AlertDialog resetDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = resetDialog.getWindow().getDecorView();
        // With the extra "x", the code no longer matches the texted one.
        type(form, R.id.code, code + "x");
        type(form, R.id.password, "newpass1");
        type(form, R.id.cpassword, "newpass1");
        resetDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast(main, R.string.wrong_code);
        type(form, R.id.code, code);
        type(form, R.id.cpassword, "newpass2");
        resetDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The code is now right but the two passwords differ, so the mismatch message shows and
        // the dialog stays open.
        waitForToast(main, R.string.not_match);
        assertTrue(resetDialog.isShowing());
        // No update request at all: for a texted code the app rejects both the wrong code and the
        // mismatch itself.
        assertEquals(0, StartApp.backend.requests("update_password").size());
        assertTrue(dialogTexts().contains(main.getString(R.string.forgot)));
    }
}
