/*
 * Shows a sign-in form, or a re-activation layout when a stored session qualifies, and runs three
 * server requests through JsonRequestTask: login, send_code and update_password. Signing in first
 * fetches a push token on a background thread, then login() posts the credentials with that token
 * and the device id. A good reply is saved in the "userSetting" preferences and either restarts
 * the app at SplashScreen or shows an approval message. Password reset goes through
 * showForgotPasswordDialog, sendResetCode, showResetCodeDialog and updatePassword, in that order.
 * The fields verificationCode, mailOrPhone and the password strings carry state from one of these
 * steps to the next.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;
import grand.tneenvillege.network.ValidationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class LoginFragment extends android.support.v4.app.Fragment {
    TextView forgotPasswordText, signInText, newUserText;
    EditText mailPhoneField, passwordField;
    View rootView;
    /**
     * Set to a local random code each time the forgot dialog opens, and texted to the user on a
     * "phone" reply. It becomes null on a "1" reply, and then the reset dialog accepts any typed
     * code. updatePassword sends whatever this holds.
     */
    String verificationCode = "";
    String mailOrPhone="", confirmPassword ="", newPassword ="";
    /**
     * Push token filled by fetchGoogleId. If getToken throws it keeps its earlier value, "" on
     * first use, and login still sends that value.
     */
    String googleId ="";
    /**
     * Created in onCreateView only on the sign-in branch. fetchGoogleId shows it, and login
     * cancels it both when input is empty and when a reply arrives.
     */
    Dialog loadingDialog;
    /**
     * getToken blocks, so it runs in doInBackground. onPostExecute then calls login() on the UI
     * thread whether or not the token was obtained, so a token failure never stops the sign-in
     * attempt.
     */
    private void fetchGoogleId(){
        loadingDialog.show();
        AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void >() {
            @Override
            protected Void doInBackground(Void... params) {
                com.google.android.gms.iid.InstanceID instanceID = com.google.android.gms.iid.InstanceID.getInstance(getActivity());
                try {
                    googleId = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                login();
            }
        };
        mRegisterTask.execute();
    }

    /**
     * Collects the code and the new password twice. The positive button carries the cancel label
     * and the negative button the ok label. Their working listeners are attached after show(),
     * when getButton can return the buttons. Replacing the View click listener stops the default
     * auto-dismiss, so the dialog stays open when a check fails.
     */
    public void showResetCodeDialog(){
        View codeView = LayoutInflater.from(getActivity()).inflate(R.layout.forgot_password, null);
        final EditText verificationCodeText = (EditText) codeView.findViewById(R.id.code);
        final EditText newPasswordText = (EditText) codeView.findViewById(R.id.password);
        final EditText confirmPasswordText = (EditText) codeView.findViewById(R.id.cpassword);
        android.support.v7.app.AlertDialog.Builder alertBuildier = new android.support.v7.app.AlertDialog.Builder(
                new android.support.v7.view.ContextThemeWrapper(getActivity(), R.style.Animation_AppCompat_DropDownUp));
        alertBuildier.setMessage(getResources().getString(R.string.enter_mail));
        alertBuildier.setView(codeView);
        alertBuildier.setCancelable(false);
        alertBuildier.setTitle(getResources().getString(R.string.forgot));
        alertBuildier.setPositiveButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alertBuildier.setNegativeButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                    }
                });
        final android.support.v7.app.AlertDialog dialog = alertBuildier.create();
        dialog.show();
        dialog.getWindow().setGravity(Gravity.CENTER);

        // Accepts when verificationCode is null (the server-mailed case) or the typed text equals
        // the local code. After that, the two password fields must match before anything is sent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending "" turns the Editable into a String; an empty field gives "".
                if(verificationCode == null || (verificationCodeText.getText()+"").equals(verificationCode)){
                    newPassword = newPasswordText.getText() + "";
                    confirmPassword = confirmPasswordText.getText() + "";
                    if (ValidationUtils.isEqual(newPassword, confirmPassword)) {
                        // the server checks the code the user typed, the only one it mailed
                        verificationCode = verificationCodeText.getText() + "";
                        updatePassword();
                        dialog.cancel();
                    }
                    else
                        Toast.makeText(getActivity(), getResources().getString(R.string.not_match), Toast.LENGTH_LONG).show();
                }else
                    Toast.makeText(getActivity(),getResources().getString(R.string.wrong_code),Toast.LENGTH_LONG).show();
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
    }
    /**
     * A fresh code is generated every time this dialog opens, before any server call. The same
     * value goes out in send_code and, for the phone path, is what the reset dialog compares
     * against.
     */
    public void showForgotPasswordDialog(){
        verificationCode = new AppHelper().generateRandomString();
        View codeView = LayoutInflater.from(getActivity()).inflate(R.layout.mail_forgot, null);
        final EditText mailText = (EditText) codeView.findViewById(R.id.mail);
        android.support.v7.app.AlertDialog.Builder alertBuildier = new android.support.v7.app.AlertDialog.Builder(
                new android.support.v7.view.ContextThemeWrapper(getActivity(), R.style.Animation_AppCompat_Dialog));
        alertBuildier.setTitle(getResources().getString(R.string.forgot));
        alertBuildier.setView(codeView);
        alertBuildier.setCancelable(false);
        alertBuildier.setPositiveButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // This button uses a DialogInterface listener, so the dialog closes on every press. When
        // the input is empty or neither an email nor a phone, a separate alert is shown instead of
        // a request.
        alertBuildier.setNegativeButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Stored before validation, so sendResetCode and the later updatePassword
                        // both read this value.
                        mailOrPhone = mailText.getText()+"";
                        if ((ValidationUtils.isEmpty(mailText.getText() + ""))){
                            new AppHelper().showAlertDialog(getActivity(),
                                    getString(R.string.forgot_password), getString(R.string.fill_data),
                                    getString(R.string.cancel), 1);
                        }else if(ValidationUtils.isEmail(mailText.getText()+"" )||ValidationUtils.isPhone(mailText.getText()+"")){
                            sendResetCode();
                        }else
                            new AppHelper().showAlertDialog(getActivity(),
                                    getString(R.string.forgot_password), getString(R.string.valid_mail),
                                    getString(R.string.cancel), 1);

                    }
                });

        final android.support.v7.app.AlertDialog dialog = alertBuildier.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
    }
    /**
     * Adds SignUpFragment on top of this fragment rather than replacing it, so Back returns here.
     * The back-stack entry name joins the title and a tag with a comma. It also sets the shared
     * title view.
     */
    public void openRegister(){
        android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame_container, new SignUpFragment());
        fragmentTransaction.addToBackStack(getString(R.string.new_user) + "," + "24nu50");
        fragmentTransaction.commit();
        MainPage.titleView.setText(getString(R.string.new_user));
    }
    /**
     * Handles four outcomes in order: a "ConnectionError" status, "wrong" content for an unknown
     * account, "phone", and "1". Any other content shows nothing and opens no dialog.
     */
    public void sendResetCode(){
        AsyncTask<JSONObject, Integer, ServiceResponse> codeInfo = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse serviceResponse) {
                //serviceResponse is the returned serviceResponse
                // from server take action depend on it
                if (serviceResponse.getStatus().equals("ConnectionError")) {
                    UiUtils.showMessage(getActivity(),getResources().getString(R.string.connection_error));
                } else if (serviceResponse.getContent().equals("wrong")) {
                    UiUtils.showMessage(getActivity(), getResources().getString(R.string.wrong_mail));
                } else if(serviceResponse.getContent().equals("phone")){
                    // On the "phone" reply the device itself texts the local code, using the
                    // entered value as the destination number, and then opens the code dialog.
                    String message="Your Code Is "+verificationCode;
                    SmsManager.getDefault().sendTextMessage(mailOrPhone, null, message, null, null);
                    showResetCodeDialog();
                } else if(serviceResponse.getContent().equals("1")){
                    // the server makes and mails its own code, which this device does not know
                    verificationCode = null;
                    showResetCodeDialog();
                    UiUtils.showMessage(getActivity(), getResources().getString(R.string.code_sent));
                }
            }

        });
        // Sends the entered email or phone and the local code. The response handling above depends
        // on mailOrPhone and verificationCode, which it reads when the reply arrives.
        JSONObject json = new JSONObject();
        try {
            json.put("mail_phone", mailOrPhone);
            json.put("code", verificationCode);
            json.put("method", "send_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        codeInfo.execute(json);
    }


    /**
     * Reached from fetchGoogleId's onPostExecute while loadingDialog is showing, so each path here
     * has to cancel it. Empty mail or password fields stop it before any request.
     */
    public void login(){
        if (mailPhoneField.getText().toString().equals("")|| mailPhoneField.getText() == null ||
                passwordField.getText().toString().equals("")|| passwordField.getText() == null){
            //User didn't enter all data
            loadingDialog.cancel();
            UiUtils.showMessage(getActivity(), getResources().getString(R.string.fill_data));
        }else{
            //call server
            AsyncTask<JSONObject, Integer, ServiceResponse> loginInfo = new JsonRequestTask(null, new JsonRequestTask.ResponseCallback() {
                @Override
                public void onResponse(ServiceResponse serviceResponse) {
                    //cancel progress dialog
                    loadingDialog.cancel();
                    //serviceResponse is the returned serviceResponse
                    // from server take action depend on it
                    if (serviceResponse.getStatus().equals("ConnectionError")) {
                        UiUtils.showMessage(getActivity(),getResources().getString(R.string.connection_error));
                    } else if (serviceResponse.getContent().equals("null")) {
                        UiUtils.showMessage(getActivity(), getResources().getString(R.string.wrong_mail));
                    } else {
                        try {
                            // The reply is a JSON array whose first object must hold id, email,
                            // phone and active. A missing key or a non-array body throws
                            // JSONException, which is shown as a server error. No preferences are
                            // committed in that case, because commit comes after every read.
                            JSONObject userData = new JSONArray(serviceResponse.getContent()).getJSONObject(0);
                            SharedPreferences user = getActivity().getSharedPreferences("userSetting",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = user.edit();
                            editor.putInt("id", userData.getInt("id"));
                            editor.putString("mail", userData.getString("email"));
                            editor.putString("phone", userData.getString("phone"));
                            // The typed password is stored with a "login" flag. onCreateView reads
                            // the stored mail, password and id to choose its layout.
                            editor.putString("password", ""+passwordField.getText());
                            editor.putBoolean("login", true);
                            editor.commit();

                            // With active 0 the account data stays saved but the user stays on
                            // this page. Otherwise finishAffinity closes every activity in the
                            // task and SplashScreen starts anew.
                            if (userData.getInt("active")==0){
                                UiUtils.showMessage(getActivity(), getResources().getString(R.string.admin_aprroval));
                            }else{
                                getActivity().finishAffinity();
                                UiUtils.openActivity(getActivity(), SplashScreen.class);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            UiUtils.showMessage(getActivity(), getResources().getString(R.string.server_error));
                        }
                    }
                }
            });
            JSONObject json = new JSONObject();

            try {
                json.put("method", "login");
                json.put("mail_phone", mailPhoneField.getText() + "");
                json.put("password", passwordField.getText() + "");
                json.put("google_id", googleId);
                json.put("device_id", AppHelper.getDeviceId(getActivity()));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            loginInfo.execute(json);
        }
    }
    /**
     * Sends confirmPassword, which equals newPassword after the dialog check, with mailOrPhone
     * from the forgot dialog and the current verificationCode. "1" means updated, "wrong_code"
     * means the server rejected the code, and any other content is shown as a server error.
     */
    public void updatePassword(){
        AsyncTask<JSONObject, Integer, ServiceResponse> updateInfo = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse serviceResponse) {
                //serviceResponse is the returned serviceResponse
                // from server take action depend on it
                if (serviceResponse.getStatus().equals("ConnectionError")) {
                    UiUtils.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                } else if (serviceResponse.getContent().equals("1")) {
                    UiUtils.showMessage(getActivity(), getResources().getString(R.string.password_updated));
                } else if (serviceResponse.getContent().equals("wrong_code")) {
                    UiUtils.showMessage(getActivity(), getResources().getString(R.string.wrong_code));
                }else{
                    UiUtils.showMessage(getActivity(), getResources().getString(R.string.server_error));
                }
            }

        });
        JSONObject json = new JSONObject();
        try {
            json.put("method", "update_password");
            json.put("password", confirmPassword);
            json.put("mail_phone", mailOrPhone);
            json.put("code", verificationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateInfo.execute(json);
    }
    /**
     * Shows the re-activation layout only when all of these hold: the cached "member_app" setting
     * is "1", stored mail and password are non-empty, stored id is above 0, and a stored "active"
     * string equals "0". For example, a fresh install has empty mail, so the sign-in form is
     * shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        if (!AppHelper.getCachedSetting(getActivity(),"member_app").equals("1") ||
                sharedPreferences.getString("mail", "").equals("")
                        || sharedPreferences.getString("password", "").equals("")
                        || sharedPreferences.getInt("id", 0)<=0 ||
                !sharedPreferences.getString("active", "").equals("0")) {
            rootView = inflater.inflate(R.layout.log_in, container, false);
            mailPhoneField = (EditText) rootView.findViewById(R.id.mailPhone);
            passwordField = (EditText) rootView.findViewById(R.id.password);
            newUserText = (TextView) rootView.findViewById(R.id.newUser);
            signInText = (TextView) rootView.findViewById(R.id.signIn);
            AppHelper.getCachedSetting(getActivity(),"register_mobile_active").equals("1");

            forgotPasswordText = (TextView)rootView.findViewById(R.id.forgotPassword);
            forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgotPasswordDialog();
                }
            });
            // Non-cancelable, with no title and a transparent window background, so only the
            // loadingbar layout is visible and the user cannot dismiss it during a request.
            loadingDialog = new Dialog(getActivity());
            loadingDialog.setCancelable(false);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(R.layout.loadingbar);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            newUserText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRegister();
                }
            });
            signInText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign-in goes through the token fetch first; login() runs only after it
                    // finishes.
                    fetchGoogleId();
                }
            });
        } else {
            rootView = inflater.inflate(R.layout.re_active, container, false);
        }
        return rootView;
    }
}
