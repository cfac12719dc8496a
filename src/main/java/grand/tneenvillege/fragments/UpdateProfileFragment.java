/*
 * Edits the signed-in user's profile. onCreateView fills the register layout's fixed fields from
 * the userSetting preferences and calls loadFormFields. That method asks the server for
 * register_items and adds one input per supported item, prefilled with the stored value under its
 * filed_name, recording each view in extraFields. updateProfile validates the fixed fields and
 * builds an update_profile request from them and from every extraFields view. A parsable answer is
 * written back to storage through saveUserData; otherwise the response text picks an error
 * message.
 */
package grand.tneenvillege.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.FormBuilder;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.ValidationUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update profile (menu type 25): the register form of SignUpFragment filled with the stored
 * user ("userSetting"), its extra fields from the server included. Save sends update_profile and
 * stores the answered user.
 */
public class UpdateProfileFragment extends Fragment {
    EditText phoneField, mailField, passwordField, confirmPasswordField, nameField;
    Button saveButton;
    LinearLayout formLayout;
    View rootView;
    FormBuilder formBuilder;
    /**
     * Opened once in onCreateView and used both to prefill the form and to store the saved user.
     */
    SharedPreferences userPrefs;
    // The input view of each extra field, by its filed_name.
    Map<String, View> extraFields = new LinkedHashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.register, container, false);
        formLayout = (LinearLayout) rootView.findViewById(R.id.registerLayout);
        formBuilder = new FormBuilder(formLayout, getActivity());
        userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);

        phoneField = (EditText) rootView.findViewById(R.id.phone);
        mailField = (EditText) rootView.findViewById(R.id.mail);
        passwordField = (EditText) rootView.findViewById(R.id.password);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.confirmPassword);
        nameField = (EditText) rootView.findViewById(R.id.name);
        saveButton = (Button) rootView.findViewById(R.id.signUp);
        ImageView userImage = (ImageView) rootView.findViewById(R.id.userImage);
        // Hides the picture picker, so the stored photo is shown but cannot be changed here.
        rootView.findViewById(R.id.imageSelector).setVisibility(View.GONE);

        // Retitles the shared header and the register button for updating.
        MainPage.titleView.setText(getResources().getString(R.string.update_profile));
        saveButton.setText(getResources().getString(R.string.save));

        // When the setting is "1" the mail field is hidden, but its stored value is still filled
        // in and sent.
        if (AppHelper.getCachedSetting(getActivity(), "register_mobile_active").equals("1"))
            mailField.setVisibility(View.GONE);

        nameField.setText(storedValue("name"));
        phoneField.setText(storedValue("phone"));
        mailField.setText(storedValue("mail"));
        // The stored password fills both fields, so the match check passes when the user leaves
        // them untouched.
        passwordField.setText(storedValue("password"));
        confirmPasswordField.setText(storedValue("password"));
        if (!storedValue("photo").equals(""))
            new AppHelper().showImage(getActivity(), userImage, "users/" + storedValue("photo"));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateProfile();
            }
        });

        loadFormFields();

        return rootView;
    }

    // saveUserData stores numeric values as ints, so every value is read back as text.
    private String storedValue(String key) {
        // Reading through getAll avoids the ClassCastException that getString throws on an int
        // entry; a missing key yields an empty string.
        Object value = userPrefs.getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private void loadFormFields() {
        AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                if (!response.getStatus().equals("ConnectionError")) {
                    try {
                        JSONArray responseArray = new JSONArray(response.getBody());
                        for (int x = 0; x < responseArray.length(); x++) {
                            JSONObject server = responseArray.getJSONObject(x);
                            // The type picks the input: 1 phone, 2 address text, 3 check box, 4
                            // spinner, 8 email, 9 date. Any other type adds nothing and is not
                            // recorded.
                            int type = server.getInt("type");
                            String title = server.getString("title_" + AppHelper.locale);
                            String fieldName = server.getString("filed_name");
                            String value = storedValue(fieldName);
                            if (type == 1)
                                formBuilder.addPrefilledInput(title, InputType.TYPE_CLASS_PHONE, value);
                            else if (type == 2)
                                formBuilder.addPrefilledInput(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, value);
                            else if (type == 3)
                                formBuilder.addCheckedBox(title, value.equals("true") || value.equals("1"));
                            else if (type == 4) {
                                formBuilder.addTextView(title);
                                formBuilder.addSpinner(server.getString("select_value"));
                                // The spinner is taken as the layout's last child after the add,
                                // so the stored option can be preselected.
                                Spinner spinner = (Spinner) formLayout.getChildAt(formLayout.getChildCount() - 1);
                                // Options are the comma-separated select_value. With "a,b,c" and a
                                // stored "b", index 1 is selected; with no match the spinner keeps
                                // its default.
                                String[] options = server.getString("select_value").split("\\,");
                                for (int i = 0; i < options.length; i++) {
                                    if (options[i].equals(value))
                                        spinner.setSelection(i);
                                }
                            } else if (type == 8)
                                formBuilder.addPrefilledInput(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, value);
                            else if (type == 9)
                                formBuilder.addPrefilledInput(title, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, value);
                            else
                                // files and the other kinds are not part of the profile form
                                continue;
                            // Maps filed_name to the view updateProfile will read, taken as the
                            // layout's last child. A duplicate name keeps only the latest view,
                            // while both views stay on screen.
                            extraFields.put(fieldName, formLayout.getChildAt(formLayout.getChildCount() - 1));
                        }
                    } catch (JSONException e) {
                        // A bad item ends the loop; the fields added before it stay and are still
                        // sent.
                        e.printStackTrace();
                    }
                }
            }
        });
        JSONObject object = new JSONObject();
        try {
            object.put("method", "register_items");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        task.execute(object);
    }

    public void updateProfile() {
        // Checks run in order and the first failure shows its alert and stops: phone and mail both
        // empty, then the mail format, then the password match.
        if (ValidationUtils.isEmpty(phoneField.getText() + "") && ValidationUtils.isEmpty(mailField.getText() + "")) {
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.fill_data), getResources().getString(R.string.cancel), 1);
            return;
        } else if (!ValidationUtils.isEmail(mailField.getText() + "")) {
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.valid_mail), getResources().getString(R.string.cancel), 1);
            return;
        } else if (!ValidationUtils.isEqual(passwordField.getText() + "", confirmPasswordField.getText() + "")) {
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.not_match), getResources().getString(R.string.cancel), 1);
            return;
        }

        final JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("method", "update_profile");
            // The stored user id, or 0 when none is stored.
            requestJson.put("id", userPrefs.getInt("id", 0));
            requestJson.put("name", nameField.getText() + "");
            requestJson.put("email", mailField.getText() + "");
            requestJson.put("phone", phoneField.getText() + "");
            // An empty password leaves it unchanged.
            requestJson.put("password", passwordField.getText() + "");
            // Extra fields are sent under their filed_name: a text input as its string, a check
            // box as a boolean, a spinner as its selected item's text. A spinner with no selection
            // is left out.
            for (Map.Entry<String, View> field : extraFields.entrySet()) {
                View view = field.getValue();
                if (view instanceof TextInputLayout)
                    requestJson.put(field.getKey(), ((TextInputLayout) view).getEditText().getText().toString());
                else if (view instanceof CheckBox)
                    requestJson.put(field.getKey(), ((CheckBox) view).isChecked());
                else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null)
                    requestJson.put(field.getKey(), ((Spinner) view).getSelectedItem().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                // On a connection error nothing is stored or shown here.
                if (response.getStatus().equals("ConnectionError"))
                    return;
                String body = response.getBody();
                try {
                    // The updated user, as login answers it.
                    saveUserData(new JSONArray(body).getJSONObject(0), requestJson.getString("password"));
                    new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.update_profile), getResources().getString(R.string.completed), getResources().getString(R.string.ok), 2);
                } catch (JSONException e) {
                    // Any answer that is not a JSON array holding an object lands here. The body
                    // text picks the message: "used" gives used_before, "wrong" gives valid_mail,
                    // and anything else a server error.
                    String message = getResources().getString(R.string.server_error);
                    if (body != null && body.contains("used"))
                        message = getResources().getString(R.string.used_before);
                    else if (body != null && body.contains("wrong"))
                        message = getResources().getString(R.string.valid_mail);
                    new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error), message, getResources().getString(R.string.cancel), 1);
                }
            }
        });
        task.execute(requestJson);
    }

    // Stores the user as SplashScreen.saveUserData does, and the password that was sent.
    private void saveUserData(JSONObject data, String password) throws JSONException {
        SharedPreferences.Editor edit = userPrefs.edit();
        // Every answer key except password is stored. Numeric values become ints apart from active
        // and phone, which stay strings. For example, id "42" becomes int 42, while phone "0123"
        // is kept as text with its leading zero.
        for (int i = 0; i < data.names().length(); i++) {
            String key = data.names().getString(i);
            if (!key.equals("password")) {
                if (SplashScreen.isNumeric(data.getString(key)) && !key.equals("active") && !key.equals("phone"))
                    edit.putInt(key, data.getInt(key));
                else
                    edit.putString(key, data.getString(key));
            }
        }
        // The answer's email is copied under mail, the key the form reads back.
        edit.putString("mail", data.getString("email"));
        // An empty password keeps the one stored before.
        if (!password.equals(""))
            edit.putString("password", password);
        // commit writes synchronously, so the new values are in place before the success alert
        // shows.
        edit.commit();
    }
}
