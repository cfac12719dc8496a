/*
 * Builds a form on screen from a server description, then checks the user's answers and sends them
 * back. onCreateView requests "register_form" for the form id in the arguments. Its callback adds
 * widgets through FormBuilder into registerLayout and queues a matching FormField for each entry.
 * collectFormData walks registerLayout's children in order alongside a copy of that queue, so the
 * two must stay in step. submitForm sends "complete_form" with the joined values, first encoding
 * any picked file in a background task. onActivityResult records that file's path and sets the
 * have_file flag.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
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
import android.widget.TextView;

import com.google.common.io.Files;
import grand.tneenvillege.AppHelper;
import grand.tneenvillege.FormBuilder;
import grand.tneenvillege.R;
import grand.tneenvillege.avlloading.wang.avi.AVLoadingIndicatorView;
import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.tneenvillege.models.FormField;
import grand.tneenvillege.network.FilePathHelper;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class FormDetailsFragment extends Fragment {
    /**
     * Assigned for each type 6 field, so with several such fields it holds only the last one's
     * button.
     */
    Button attachButton;
    FormBuilder form;
    LinearLayout registerLayout;
    /**
     * Filled once by the register_form callback in server order and only read through copies in
     * collectFormData.
     */
    Queue<FormField> formFieldQueue;
    /**
     * filePath is set by onActivityResult and fileName by collectFormData; the upload step reads
     * both.
     */
    String filePath = "", fileName = "";
    FilePathHelper filePathHelper;
    TextView textDetails;
    /**
     * Sent as have_file and checked by the upload task: 0 means no file, 1 means a file was
     * picked.
     */
    int file=0;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view= inflater.inflate(R.layout.form,parent,false);
        filePathHelper=new FilePathHelper();
        Button submitButton = (Button) view.findViewById(R.id.go);
        textDetails=(TextView) view.findViewById(R.id.formHeader);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        registerLayout = (LinearLayout)view.findViewById(R.id.registerLayout);
        formFieldQueue= new LinkedList<FormField>();
        // Widgets are appended to registerLayout in call order, and collectFormData depends on
        // that order.
        form = new FormBuilder(registerLayout,getActivity());

        // The callback runs after the request finishes; a "ConnectionError" status leaves the form
        // empty with no message.
        JsonRequestTask jsonRequestTask = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                if (!response.getStatus().equals("ConnectionError")) {
                    try {
                        JSONObject jObj = new JSONObject(response.getBody());
                        JSONArray fields = jObj.getJSONArray("fields");
                        for (int i = 0; i < fields.length(); i++) {
                            JSONObject jsonObject = fields.getJSONObject(i);
                            // One FormField is queued per server entry that adds a view, in server
                            // order; types 5 and 7 add none.
                            FormField formField = new FormField();
                            int type = jsonObject.getInt("type");
                            // The key gets the current locale as a suffix; for a locale of "en" it
                            // would read "title_en".
                            String title = jsonObject.getString("title_" + AppHelper.locale);
                            formField.setTitle(title);
                            formField.setType(type);
                            // Only the displayed label gets the " *"; the FormField kept the plain
                            // title, because setTitle ran before this line.
                            if(jsonObject.getInt("required")==1){
                                title=title + " " + "*";
                                formField.setRequired(true);
                            }
                            // Each type picks a widget; 1, 2, 3 and 8 differ only in the EditText
                            // input type.
                            if (type == 1) {
                                form.addEditText(title, InputType.TYPE_CLASS_PHONE);
                            } else if (type == 2) {
                                form.addEditText(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                            } else if (type == 3) {
                                form.addEditText(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            } else if (type == 4) {
                                form.addTextView(title);
                                // The raw select_value string goes to both the spinner and the
                                // FormField, which parse or store it themselves.
                                form.addSpinner(jsonObject.getString("select_value"));
                                formField.setSelectValues(jsonObject.getString("select_value"));
                            } else if (type == 5) {

                            } else if (type == 6) {

                                // Every attach button starts the same picker with request code 0,
                                // and onActivityResult does not check the code.
                                attachButton=form.addAttachButton(title);
                                attachButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        //sets the select file to all types of files
                                        intent.setType("*/*");
                                        //allows to select data and return it
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        //starts new activity to select file and return data
                                        FormDetailsFragment.this.startActivityForResult(intent, 0);
                                    }
                                });

                            } else if (type == 7) {

                            } else if (type == 8) {
                                form.addEditText(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            } else if (type == 9) {
                                form.addLocationButton(title);

                            } else if (type == 10) {
                                form.addCheckBox(title);
                            }
                            if (type != 5 && type != 7)
                                formFieldQueue.add(formField);
                        }
                        JSONArray names = jObj.getJSONArray("names");
                        // Only the first entry of names is used, for the header text.
                        JSONObject name = names.getJSONObject(0);
                        textDetails.setText(name.getString("details_"+AppHelper.locale));

                    } catch (JSONException e) {
                        // Widgets added before the parse error stay on screen, and the queue keeps
                        // their fields.
                        e.printStackTrace();
                        UiUtils.showToast(getActivity(), getResources().getString(R.string.error));
                    }

                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("method", "register_form");
            // The form_id is read from the int stored under "typeId" in getArguments().
            json.put("form_id", getArguments().getInt("typeId"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request runs asynchronously, so the view is returned at once and the fields appear
        // later.
        jsonRequestTask.execute(json);


        return view;
    }

    // Joins the values of the form's child views with "|", or returns "error" when a required field is empty
    public String collectFormData(){

        // Each value is followed by "|"; for example, a text "ab" and a checked box give
        // "ab|true|".
        String data = "";
        Queue<FormField> helperQueue;
        // A copy is used so the stored queue is still whole on the next submit.
        helperQueue=new LinkedList<>(formFieldQueue);
        // A child that matches none of the branches, such as a plain TextView label, uses up no
        // FormField.
        for(int i=0;i<registerLayout.getChildCount();i++){
            View view = registerLayout.getChildAt(i);
            // Once every queued field has been matched, any remaining children are ignored.
            if(helperQueue.isEmpty())
                break;
            // The head field is only peeked here; each branch removes it after its own check
            // passes.
            FormField tempField=helperQueue.element();
            if(view instanceof EditText) {
                EditText tempText = (EditText) view;
                    // The value is appended before the required check, but an empty required field
                    // replaces all of data with "error".
                    data+=tempText.getText() + "|";
                if(tempField.isRequired())
                    if(tempText.getText()==null || tempText.getText().toString().length()<=0) {
                        helperQueue.clear();
                        data = "error";
                        break;
                    }
                helperQueue.remove();
            }
            else if (view instanceof CheckBox){
                CheckBox tempText = (CheckBox) view;
                // Checkboxes are never checked for required; an unchecked box is sent as "false".
                data+= tempText.isChecked() + "|";
                helperQueue.remove();
            }
            else if(view instanceof Button){
                // If no user id is stored under "id", 124 is used.
                SharedPreferences prefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                long unixTime = System.currentTimeMillis() / 1000L;
                File helperFile=new File(filePath);
                // The user id, the timestamp and the file name, joined. For example, id 124 at
                // time 1700000000 with photo.jpg gives "124_1700000000photo.jpg".
                // This value is later sent as file_name, so this method must run before the upload
                // task.
                fileName=prefs.getInt("id",124)+"_"+unixTime+helperFile.getName();
                data+= fileName + "|";
                helperQueue.remove();
            }
            else if(view instanceof ImageView){
                // The value sent comes from AppHelper.pickedLocation, not from the ImageView itself.
                if(tempField.isRequired())
                    if(AppHelper.pickedLocation==null || AppHelper.pickedLocation.length()<=0) {
                        helperQueue.clear();
                        data = "error";
                        break;
                    }
                data+= AppHelper.pickedLocation + "|";
                helperQueue.remove();
            }
            else if (view instanceof Spinner) {
                // The selected item's text is sent as it is.
                Spinner tempSpinner = (Spinner) view;
                data+=tempSpinner.getSelectedItem().toString() + "|";
                // A required spinner left on an empty entry stops the form, as an empty text does.
                if(tempField.isRequired() && (tempSpinner.getSelectedItem().toString()==null
                        || tempSpinner.getSelectedItem().toString().equals(""))) {
                    helperQueue.clear();
                    data = "error";
                    break;
                }
                helperQueue.remove();
            }
        }

        return data;
    }

    public void submitForm(){
        // Must run first: it validates the form and builds fileName, which the upload task reads.
        final String data = collectFormData();
        // The static indicator colour is set before setContentView inflates the loading layout.
        AVLoadingIndicatorView.indicatorColor= AppHelper.themeColor;
        final Dialog dialog = new Dialog(getActivity());
        // Back cannot close the loader; only the response callback or a rejected file cancels it.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loadingbar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Real data always ends with "|", so it can only equal "error" when validation failed.
        if(data.equals("error")) {
            UiUtils.showToast(getActivity(), getResources().getString(R.string.fill_data));
        } else {
            dialog.show();
            final JsonRequestTask jsonRequestTask = new JsonRequestTask(null, new JsonRequestTask.ResponseCallback() {
                @Override
                public void onResponse(ServiceResponse response) {
                    dialog.cancel();
                    if (!response.getStatus().equals("ConnectionError")) {
                        // Any "1" in the body counts as success; any other body only closes the
                        // loader.
                        if(response.getBody().contains("1")){
                            final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(),8);
                            pDialog.setContentText(getResources().getString(R.string.completed));
                            pDialog.setTitleText(getResources().getString(R.string.form_sent));
                            pDialog.showCancelButton(false);
                            pDialog.setConfirmText(getResources().getString(R.string.back));
                            pDialog.setCancelable(false);
                            pDialog.show();

                            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                public void onClick(SweetAlertDialog sDialog) {
                                    // Confirming the success dialog closes the host activity.
                                    getActivity().finish();
                                }
                            });

                        }
                    }
                }
            });

            final JSONObject json = new JSONObject();
            try {
                json.put("method", "complete_form");
                json.put("form_id", getArguments().getInt("typeId"));
                json.put("data", data);
                json.put("web_app", "1");
                // The file flag is 0 until a file is picked and becomes 1 once onActivityResult
                // sees RESULT_OK.
                json.put("have_file", file);

                // The file is read and encoded off the main thread; onPostExecute runs on the UI
                // thread and sends the request.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Without a picked file the JSON is sent as built above.
                        if(file==0)
                            return true;
                        try {
                            // only these file types may be uploaded
                            String[] extensions = {"jpg","png","gif","jpeg","txt","pdf","xls","doc","docx"};
                            // The extension is the text after the last dot and is compared
                            // case-sensitively, so "scan.PDF" gives "PDF", is rejected and shows
                            // the file-type warning.
                            String extention = Files.getFileExtension(filePath);
                            if(Arrays.asList(extensions).contains(extention)){
                                json.put("file_name", fileName);
                                // The whole file is embedded in the JSON body as a Base64 string.
                                json.put("file", filePathHelper.fileToBase64(filePath));
                            }else
                                return false;
                        }catch (Exception e){
                            e.getStackTrace();
                            // A file that cannot be read is not sent; the user is warned below.
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        // True sends the request; false closes the loader and warns about the
                        // allowed file types.
                        if(aBoolean==true)
                            jsonRequestTask.execute(json);
                        else {
                            dialog.cancel();
                            new AppHelper().showAlertDialog(getActivity(),getResources().getString(R.string.warning),getResources().getString(R.string.file_types),getResources().getString(R.string.cancel),3);
                        }
                        super.onPostExecute(aBoolean);
                    }
                }.execute();
                // This runs right after the task starts, so the logged JSON may not yet contain
                // file_name and file.
                Log.e("TheFormDetails",json.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the previous file, path and flag
        // unchanged.
        if(resultCode==Activity.RESULT_OK){
            file=1;
            // The content URI from the picker is turned into a file path by FilePathHelper.
            filePath=filePathHelper.getPath(getActivity(),data.getData());
            // This sets FormBuilder's own attachButton, not this fragment's attachButton field.
            form.attachButton.setText(filePath);
        }
    }
}
