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
public class LoginFragment extends android.support.v4.app.g {
    TextView forgotPasswordText, signInText, newUserText;
    EditText mailPhoneField, passwordField;
    View rootView;
    String verificationCode = "";
    String mailOrPhone="", confirmPassword ="", newPassword ="";
    String googleId ="";
    Dialog loadingDialog;
    private void fetchGoogleId(){
        loadingDialog.show();
        AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void >() {
            @Override
            protected Void doInBackground(Void... params) {
                com.google.android.gms.iid.a_2 instanceID = com.google.android.gms.iid.a_2.a(e());
                try {
                    googleId = instanceID.a("YOUR_GCM_SENDER_ID", "GCM", null);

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

    public void showResetCodeDialog(){
        View codeView = LayoutInflater.from(e()).inflate(R.layout.forgot_password, null);
        final EditText verificationCodeText = (EditText) codeView.findViewById(R.id.code);
        final EditText newPasswordText = (EditText) codeView.findViewById(R.id.password);
        final EditText confirmPasswordText = (EditText) codeView.findViewById(R.id.cpassword);
        android.support.v7.app.b_2.a_2 alertBuildier = new android.support.v7.app.b_2.a_2(
                new a.b.g.e.d_2(e(), R.style.Animation_AppCompat_DropDownUp));
        alertBuildier.a(w().getString(R.string.enter_mail));
        alertBuildier.b(codeView);
        alertBuildier.a(false);
        alertBuildier.b(w().getString(R.string.forgot));
        alertBuildier.b(w().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alertBuildier.a(w().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                    }
                });
        final android.support.v7.app.b_2 dialog = alertBuildier.a();
        dialog.show();
        final android.support.v7.app.b_2 finalDialog = dialog;
        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.b(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((verificationCodeText.getText()+"").equals(verificationCode)){
                    newPassword = newPasswordText.getText() + "";
                    confirmPassword = confirmPasswordText.getText() + "";
                    if (ValidationUtils.isEqual(newPassword, confirmPassword)) {
                        updatePassword();
                        finalDialog.cancel();
                    }
                    else
                        Toast.makeText(e(), w().getString(R.string.not_match), Toast.LENGTH_LONG).show();
                }else
                    Toast.makeText(e(),w().getString(R.string.wrong_code),Toast.LENGTH_LONG).show();
            }
        });
        dialog.b(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.cancel();
            }
        });
        dialog.b(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
        dialog.b(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
    }
    public void showForgotPasswordDialog(){
        verificationCode = new AppHelper().generateRandomString();
        View codeView = LayoutInflater.from(e()).inflate(R.layout.mail_forgot, null);
        final EditText mailText = (EditText) codeView.findViewById(R.id.mail);
        android.support.v7.app.b_2.a_2 alertBuildier = new android.support.v7.app.b_2.a_2(
                new a.b.g.e.d_2(e(), R.style.Animation_AppCompat_Dialog));
        alertBuildier.b(w().getString(R.string.forgot));
        alertBuildier.b(codeView);
        alertBuildier.a(false);
        alertBuildier.b(w().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertBuildier.a(w().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mailOrPhone = mailText.getText()+"";
                        if ((ValidationUtils.isEmpty(mailText.getText() + ""))){
                            new AppHelper().showAlertDialog(e(),
                                    b(R.string.forgot_password), b(R.string.fill_data),
                                    b(R.string.cancel), 1);
                        }else if(ValidationUtils.isEmail(mailText.getText()+"" )&&ValidationUtils.isPhone(mailText.getText()+"")){
                            sendResetCode();
                        }else
                            new AppHelper().showAlertDialog(e(),
                                    b(R.string.forgot_password), b(R.string.valid_mail),
                                    b(R.string.cancel), 1);

                    }
                });

        final android.support.v7.app.b_2 dialog = alertBuildier.a();
        dialog.show();
        dialog.b(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
        dialog.b(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
    }
    public void openRegister(){
        android.support.v4.app.q fragmentTransaction = e().d().a();
        fragmentTransaction.a(R.id.frame_container, new RegisterFragment2());
        fragmentTransaction.a(b(R.string.new_user) + "," + "24nu50");
        fragmentTransaction.b();
        MainPage.titleView.setText(b(R.string.new_user));
    }
    public void sendResetCode(){
        AsyncTask<JSONObject, Integer, ServiceResponse> codeInfo = new JsonRequestTask(e(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse serviceResponse) {
                //serviceResponse is the returned serviceResponse
                // from server take action depend on it
                if (serviceResponse.getStatus().equals("ConnectionError")) {
                    UiUtils.showMessage(e(),w().getString(R.string.connection_error));
                } else if (serviceResponse.getContent().equals("wrong")) {
                    UiUtils.showMessage(e(), w().getString(R.string.wrong_mail));
                } else if(serviceResponse.getContent().equals("phone")){
                    String message="Your Code Is "+verificationCode;
                    SmsManager.getDefault().sendTextMessage(mailOrPhone, null, message, null, null);
                    showResetCodeDialog();
                } else if(serviceResponse.getContent().equals("1")){
                    showResetCodeDialog();
                    UiUtils.showMessage(e(), w().getString(R.string.code_sent));
                }
            }

        });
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


    public void login(){
        if (mailPhoneField.getText().toString().equals("")|| mailPhoneField.getText() == null ||
                passwordField.getText().toString().equals("")|| passwordField.getText() == null){
            //User didn't enter all data
            loadingDialog.cancel();
            UiUtils.showMessage(e(), w().getString(R.string.fill_data));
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
                        UiUtils.showMessage(e(),w().getString(R.string.connection_error));
                    } else if (serviceResponse.getContent().equals("null")) {
                        UiUtils.showMessage(e(), w().getString(R.string.wrong_mail));
                    } else {
                        try {
                            JSONObject userData = new JSONArray(serviceResponse.getContent()).getJSONObject(0);
                            SharedPreferences user = e().getSharedPreferences("userSetting",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = user.edit();
                            editor.putInt("id", userData.getInt("id"));
                            editor.putString("mail", userData.getString("email"));
                            editor.putString("phone", userData.getString("phone"));
                            editor.putString("password", ""+passwordField.getText());
                            editor.putBoolean("login", true);
                            editor.commit();

                            if (userData.getInt("active")==0){
                                UiUtils.showMessage(e(), w().getString(R.string.admin_aprroval));
                            }else{
                                e().finishAffinity();
                                UiUtils.openActivity(e(), SplashScreen.class);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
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
                json.put("device_id", AppHelper.getDeviceId(e()));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            loginInfo.execute(json);
        }
    }
    public void updatePassword(){
        AsyncTask<JSONObject, Integer, ServiceResponse> updateInfo = new JsonRequestTask(e(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse serviceResponse) {
                //serviceResponse is the returned serviceResponse
                // from server take action depend on it
                if (serviceResponse.getStatus().equals("ConnectionError")) {
                    UiUtils.showMessage(e(), w().getString(R.string.connection_error));
                } else if (serviceResponse.getContent().equals("1")) {
                    UiUtils.showMessage(e(), w().getString(R.string.password_updated));
                }else{
                    UiUtils.showMessage(e(), w().getString(R.string.server_error));
                }
            }

        });
        JSONObject json = new JSONObject();
        try {
            json.put("method", "update_password");
            json.put("password", confirmPassword);
            json.put("mail_phone", mailOrPhone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateInfo.execute(json);
    }
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = e().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        if (!AppHelper.getCachedSetting(e(),"member_app").equals("1") ||
                sharedPreferences.getString("mail", "").equals("")
                        || sharedPreferences.getString("password", "").equals("")
                        || sharedPreferences.getInt("id", 0)<=0 ||
                !sharedPreferences.getString("active", "").equals("0")) {
            rootView = inflater.inflate(R.layout.log_in, container, false);
            mailPhoneField = (EditText) rootView.findViewById(R.id.mailPhone);
            passwordField = (EditText) rootView.findViewById(R.id.password);
            newUserText = (TextView) rootView.findViewById(R.id.newUser);
            signInText = (TextView) rootView.findViewById(R.id.signIn);
            AppHelper.getCachedSetting(e(),"register_mobile_active").equals("1");

            forgotPasswordText = (TextView)rootView.findViewById(R.id.forgotPassword);
            forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgotPasswordDialog();
                }
            });
            loadingDialog = new Dialog(e());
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
                    fetchGoogleId();
                }
            });
        } else {
            rootView = inflater.inflate(R.layout.re_active, container, false);
        }
        return rootView;
    }
}
