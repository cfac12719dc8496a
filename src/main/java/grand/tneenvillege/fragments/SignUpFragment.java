/*
 * Registers a new user from a fixed form of name, phone, mail and password plus extra fields whose
 * list comes from the server. loadFormFields fetches the field definitions, adds their views to
 * the bottom of the form layout and queues them in formFields, counting the added views in
 * fieldCount. On sign up, fillRequestData walks those last views in the same order as the queue to
 * collect their values into requestJson, which also holds any picked photo. When email activation
 * is on, a code is mailed first and registration only runs after the user types it into a dialog.
 * A successful answer stores the login in shared preferences and restarts from the splash screen.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import android.support.v7.view.ContextThemeWrapper;

import com.google.android.gms.iid.InstanceID;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.FormBuilder;
import grand.tneenvillege.ImageHolder;
import grand.tneenvillege.ImageLoader;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.customviews.CustomEditText;
import grand.tneenvillege.models.FormField;
import grand.tneenvillege.network.FilePathHelper;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;
import grand.tneenvillege.network.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends Fragment {
    EditText phoneField, mailField, passwordField, confirmPasswordField, nameField;
    Button signUpButton;
    LinearLayout formLayout;
    View rootView;
    JSONObject requestJson;
    /**
     * Holds the dynamic fields in the order their views were added; fillRequestData depends on
     * that order matching the layout.
     */
    Queue<FormField> formFields;
    FormBuilder formBuilder;
    /**
     * Number of views the dynamic fields added to the end of formLayout; types 4 and 9 add two
     * views each, and types 5 and 7 add none.
     */
    int fieldCount = 0;

    FilePathHelper fileHelper;
    ImageView userImage;
    /**
     * Set on a background thread in loadFormFields; it stays empty if the token cannot be fetched.
     */
    String imagePath, googleId = "";
    ImageHolder attachedImage;
    ImageView imageSelector;

    /**
     * Made once per screen, so every resend mails the same code the dialog checks against.
     */
    String verificationCode = "";
    /**
     * Stays null unless a code was sent, which is why register guards its cancel call.
     */
    AlertDialog codeDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.register, container, false);
        fileHelper = new FilePathHelper();
        formLayout = (LinearLayout) rootView.findViewById(R.id.registerLayout);
        requestJson = new JSONObject();
        formBuilder = new FormBuilder(formLayout, getActivity());

        phoneField = (EditText) rootView.findViewById(R.id.phone);
        mailField = (EditText) rootView.findViewById(R.id.mail);
        passwordField = (EditText) rootView.findViewById(R.id.password);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.confirmPassword);
        nameField = (EditText) rootView.findViewById(R.id.name);
        signUpButton = (Button) rootView.findViewById(R.id.signUp);
        imageSelector = (ImageView) rootView.findViewById(R.id.imageSelector);
        userImage = (ImageView) rootView.findViewById(R.id.userImage);

        // With mobile registration the mail field is hidden; register later fills it from the
        // phone number.
        if (AppHelper.getCachedSetting(getActivity(), "register_mobile_active").equals("1"))
            mailField.setVisibility(View.GONE);
        verificationCode = new AppHelper().generateRandomString();

        imageSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1 is the only one started here, and onActivityResult does not check
                // it.
                startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 1);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With email activation on, registration waits for the user to enter the mailed
                // code; otherwise it runs at once.
                if (AppHelper.getCachedSetting(getActivity(), "email_activation").equals("1"))
                    sendVerificationCode();
                else
                    register(false);
            }
        });

        formFields = new LinkedList<>();
        loadFormFields();

        return rootView;
    }

    /**
     * Opens the dialog where the user enters the mailed code; it cannot be dismissed by back or by
     * touching outside it.
     */
    @SuppressLint("InflateParams")
    public void showCodeDialog() {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.enter_code, null);
        final EditText codeInput = (EditText) dialogLayout.findViewById(R.id.code);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Animation_AppCompat_DropDownUp));
        builder.setMessage(getResources().getString(R.string.code));
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.enter_code));
        // The empty listeners only create the buttons; their real handlers are set after show() so
        // that a press does not close the dialog.
        builder.setPositiveButton(getResources().getString(R.string.send_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        codeDialog = builder.create();
        codeDialog.show();
        // getButton returns the buttons only after show(), so the listeners below must come after
        // it.
        codeDialog.getWindow().setGravity(Gravity.CENTER);
        codeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A wrong code does nothing and leaves the dialog open for another try.
                if (verificationCode.equals(codeInput.getText() + ""))
                    register(true);
            }
        });

        // Sending again closes this dialog; a new one opens when the server answers "1".
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendVerificationCode();
                codeDialog.cancel();
            }
        });

        codeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.themeColor));

    }

    /**
     * Shows a loading dialog that cannot be cancelled until the field definitions have been loaded
     * or have failed.
     */
    private void loadFormFields() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loadingbar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        new AsyncTask<Void, Void, ServiceResponse>() {
            @Override
            protected ServiceResponse doInBackground(Void... voids) {

                try {
                    // Fetches the push token off the main thread; any failure is only logged and
                    // googleId stays as it was.
                    final InstanceID instanceID = InstanceID.getInstance(getActivity());

                    try {
                        googleId = instanceID.getToken("YOUR_GCM_SENDER_ID",
                                "GCM", null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Uses the request method directly because this already runs on a background
                    // thread.
                    JsonRequestTask requestTask = new JsonRequestTask();
                    JSONObject object = new JSONObject();
                    try {
                        object.put("method", "register_items");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return requestTask.request(JsonRequestTask.SERVICE_URL, object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ServiceResponse response) {
                // A null response means the request threw; then no dynamic fields are added, but
                // the loading dialog still closes.
                if (response != null && !response.getStatus().equals("ConnectionError")) {
                    try {
                        JSONArray responseArray = new JSONArray(response.getBody());
                        JSONObject server;
                        for (int x = 0; x < responseArray.length(); x++) {
                            server = responseArray.getJSONObject(x);
                            FormField formField = new FormField();
                            int type = server.getInt("type");
                            // The title key depends on the locale, e.g. "title_ar" when the locale
                            // is "ar".
                            String title = server.getString("title_" + AppHelper.locale);
                            formField.setTitle(title);
                            formField.setType(type);
                            formField.setFieldName(server.getString("filed_name"));
                            if (server.getInt("required") == 1)
                                formField.setRequired(true);
                            else
                                formField.setRequired(false);
                            // counts the views each field adds to the form layout
                            if (type == 5 || type == 7) continue; fieldCount++;
                            // Each type maps to one view kind; type 1 phone input, 2 address
                            // input, 3 check box, 6 attach button, 8 email input.
                            if (type == 1)
                                formBuilder.addInputLayout(title, InputType.TYPE_CLASS_PHONE);
                            else if (type == 2)
                                formBuilder.addInputLayout(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                            else if (type == 3) {
                                formBuilder.addCheckBox(title);
                            } else if (type == 4) {
                                // Type 4 adds a label and a spinner, so it counts one more view
                                // than the single count above.
                                fieldCount++;
                                formBuilder.addTextView(title);
                                formBuilder.addSpinner(server.getString("select_value"));
                                formField.setSelectValue(server.getString("select_value"));
                            } else if (type == 5) {
                            } else if (type == 6)
                                formBuilder.addAttachButton(title);
                            else if (type == 7) {
                            } else if (type == 8)
                                formBuilder.addInputLayout(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            else if (type == 9) {
                                // Type 9 adds a label and a date picker, so it is counted twice
                                // like type 4.
                                fieldCount++;
                                formBuilder.addTextView(title);
                                formBuilder.addDatePicker();
                            }

                            // Reached only by types other than 5 and 7, so the queue holds exactly
                            // the fields that added views.
                            formFields.add(formField);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Closes the loading dialog on success, on a parse error and on a failed request
                // alike.
                dialog.cancel();
            }
        }.execute();
    }

    /** Fills requestJson; false, after telling the user, when a required field is empty. */
    public boolean fillRequestData() throws JSONException {

        // Fixed fields come first; dynamic field values are added under each field's own name
        // further down.
        requestJson.put("method", "register");
        requestJson.put("name", nameField.getText() + "");
        requestJson.put("phone", phoneField.getText() + "");
        requestJson.put("password", passwordField.getText() + "");
        requestJson.put("email", mailField.getText() + "");
        requestJson.put("device_id", AppHelper.getDeviceId(getActivity()));
        requestJson.put("type", 1);

        // An account made with email activation is sent as inactive (0), otherwise as active (1).
        if (AppHelper.getCachedSetting(getActivity(), "email_activation").equals("1"))
            requestJson.put("active", 0);
        else
            requestJson.put("active", 1);

        requestJson.put("google_id", googleId);

        // Works on a copy so removing fields here leaves formFields intact for a later sign-up
        // attempt.
        Queue<FormField> fields = new LinkedList<>(formFields);

        // Collects check box entries as title*type*checked|, e.g. "Terms*3*true|".
        String checkBoxValues = "";
        // the dynamic fields are the last views of the form layout
        int startNumber = formLayout.getChildCount() - fieldCount;

        // Walks only the last fieldCount children. With 12 children and fieldCount 3, it reads
        // children 9, 10 and 11, and the queue head is removed only when a child matches a branch,
        // so plain label text views are passed over.
        for (int i = startNumber; i < formLayout.getChildCount(); i++) {
            View child = formLayout.getChildAt(i);
            if (fields.isEmpty())
                break;
            FormField currentField = fields.element();
            // Branch order matters: CheckBox is a Button, so it must be tested before the Button
            // branch, and EditText before Button for the same reason.
            if (child instanceof TextInputLayout) {
                View layout = ((TextInputLayout) child).getEditText();
                if (currentField.isRequired()) {
                    // A required text field must be non-empty; if it is, the method returns false
                    // and values already put stay in requestJson.
                    CustomEditText editText = (CustomEditText) layout;
                    if (editText.getText() != null && !editText.getText().toString().equals(""))
                        requestJson.put(currentField.getFieldName(), ((CustomEditText) layout).getText().toString());
                    else {
                        UiUtils.showToast(getActivity(), getResources().getString(R.string.fill_data));
                        return false;
                    }
                } else
                    requestJson.put(currentField.getFieldName(), ((CustomEditText) layout).getText().toString());
                // Removed only after the value was read, so the next child pairs with the next
                // field in the queue.
                fields.remove();
            } else if (child instanceof CheckBox) {
                // Title and type feed only the checkBoxValues string; the request gets the checked
                // state as a boolean.
                String title = currentField.getTitle();
                int type = currentField.getType();
                checkBoxValues += title + "*" + type + "*" + ((CheckBox) child).isChecked() + "|";
                requestJson.put(currentField.getFieldName(), ((CheckBox) child).isChecked());
                fields.remove();
            } else if (child instanceof EditText) {
                // Plain EditText children follow the same required rule as the text fields in a
                // TextInputLayout.
                if (currentField.isRequired()) {
                    EditText editText = (EditText) child;
                    if (editText.getText() != null && !editText.getText().toString().equals(""))
                        requestJson.put(currentField.getFieldName(), ((EditText) child).getText().toString());
                    else {
                        UiUtils.showToast(getActivity(), getResources().getString(R.string.fill_data));
                        return false;
                    }
                } else
                    requestJson.put(currentField.getFieldName(), ((EditText) child).getText().toString());
                fields.remove();
            } else if (child instanceof Button) {
                // Any other Button, such as the attach button, sends its current label text as the
                // value.
                requestJson.put(currentField.getFieldName(), ((Button) child).getText());
                fields.remove();
            } else if (child instanceof Spinner) {
                Spinner spinner = (Spinner) child;
                // The selected item's text must be non-empty whether or not the field is required;
                // otherwise the user is told to fill the data and the method returns false.
                if ((!currentField.isRequired() || spinner.getSelectedItem().toString() != null)
                        && !spinner.getSelectedItem().toString().equals(""))
                    requestJson.put(currentField.getFieldName(), spinner.getSelectedItem().toString());
                else {
                    UiUtils.showToast(getActivity(), getResources().getString(R.string.fill_data));
                    return false;
                }
                fields.remove();
            }
        }
        return true;
    }

    /**
     * Asks the server to mail verificationCode to the typed address; only a body of exactly "1"
     * opens the code dialog.
     */
    public void sendVerificationCode() {
        AsyncTask<JSONObject, Integer, ServiceResponse> sendCodeTask
                = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                if (!response.getStatus().equals("ConnectionError")) {
                    // Any other body, or a connection error, shows nothing, and the user can press
                    // sign up again.
                    if (response.getBody().equals("1"))
                        showCodeDialog();
                }

            }
        });

        JSONObject object = new JSONObject();
        try {
            object.put("method", "send_code");
            object.put("code", verificationCode);
            object.put("mail", mailField.getText() + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCodeTask.execute(object);
    }

    /**
     * Checks run in this order: required fixed fields, then mail format, then password match; only
     * the first failing check shows an alert.
     */
    public void register(final Boolean activation) {

        if (AppHelper.getCachedSetting(getActivity(), "register_mobile_active").equals("1"))
            mailField.setText(phoneField.getText() + "@mail.com");

        // && binds tighter than ||: this fails when both phone and mail are empty, or when either
        // password field is empty.
        if (ValidationUtils.isEmpty(phoneField.getText() + "") && ValidationUtils.isEmpty(mailField.getText() + "") ||
                ValidationUtils.isEmpty(passwordField.getText() + "")
                || ValidationUtils.isEmpty(confirmPasswordField.getText() + "")) {
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.fill_data), getResources().getString(R.string.cancel), 1);
        } else if (!ValidationUtils.isEmail(mailField.getText() + ""))
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.wrong_mail), getResources().getString(R.string.cancel), 1);
        else if (!ValidationUtils.isEqual(passwordField.getText() + "", confirmPasswordField.getText() + ""))
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.not_match), getResources().getString(R.string.cancel), 1);
        else {
            // The task is built before the dynamic fields are read, but runs only after
            // fillRequestData below.
            AsyncTask<JSONObject, Integer, ServiceResponse> registerTask
                    = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
                @Override
                public void onResponse(ServiceResponse response) {
                    if (!response.getStatus().equals("ConnectionError")) {
                        if (response.getBody().contains("ok")) {
                            try {
                                // codeDialog is null when email activation is off; the empty catch
                                // absorbs that case.
                                codeDialog.cancel();
                            } catch (Exception e) {

                            }

                            if (AppHelper.getCachedSetting(getActivity(), "admin_approval").equals("1"))
                                UiUtils.showToast(getActivity(), getResources().getString(R.string.admin_aprroval));
                            else
                                UiUtils.showToast(getActivity(), getResources().getString(R.string.registered));

                            // Saves the credentials and marks the user logged in, so the app
                            // starts signed in on the next launch.
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit();
                            editor.putString("mail", mailField.getText() + "");
                            editor.putString("phone", phoneField.getText() + "");
                            editor.putBoolean("login", true);
                            editor.putString("password", passwordField.getText() + "");
                            editor.commit();
                            // Closes every activity of this task and starts again from the splash
                            // screen.
                            getActivity().finishAffinity();
                            UiUtils.startActivity(getActivity(), SplashScreen.class);
                        } else if (response.getBody().contains("used")) {
                            UiUtils.showToast(getActivity(), getResources().getString(R.string.used_before));
                            if (codeDialog != null)
                                codeDialog.cancel();
                        }
                    }
                }
            });

            try {
                // A false result means the user was already told a field is missing, so nothing is
                // sent.
                if (!fillRequestData()) return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            registerTask.execute(requestJson);
        }
    }

    /**
     * Handles the image picked in the chooser; on cancel data is null, the first call throws, and
     * the catch shows nothing.
     */
    @Override
    public void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Turns the picked content URI into a file path, which names the file and gives its
            // extension.
            imagePath = fileHelper.getPath(getActivity(), data.getData());
            File currentFile = new File(imagePath);
            String extension = "";
            String finalFileName;
            // The new name is the current time in whole seconds plus the old extension, e.g.
            // 1234567 ms and "pic.jpg" give "1234.jpg".
            String imageTimeVersion = Long.valueOf(System.currentTimeMillis() / 1000).toString();
            // Only a dot after the first character counts, so a name like ".jpg" or one with no
            // dot gives an empty extension and a name like "1234.".
            int i = currentFile.getName().lastIndexOf('.');
            if (i > 0) {
                extension = currentFile.getName().substring(i + 1);
            }
            finalFileName = imageTimeVersion + "." + extension;
            attachedImage = new ImageLoader(getActivity()).loadImage(imagePath, currentFile.getName());
            userImage.setImageBitmap(attachedImage.getBitmap());

            // The image goes into requestJson as Base64 text and is sent with the next
            // registration request.
            requestJson.put("file_data", fileHelper.bitmapToBase64(attachedImage.getBitmap()));
            requestJson.put("file_name", imagePath);
            // This later put replaces the path stored under "file_name" one line above, so only
            // the new name is sent.
            requestJson.put("file_name", finalFileName);
            requestJson.put("photo", finalFileName);
        } catch (Exception e) {
            e.getStackTrace();
            // A picked image that cannot be read is not attached; a cancelled pick says nothing.
            if (resultCode == Activity.RESULT_OK)
                UiUtils.showToast(getActivity(), getResources().getString(R.string.error));
        }

    }
}
