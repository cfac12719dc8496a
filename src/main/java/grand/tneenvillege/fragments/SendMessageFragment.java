/*
 * Collects a name, email, phone and message, checks them when the send button is pressed and posts
 * them as a send_message request. Validation stops at the first failing rule and shows a toast.
 * The reply is read by substring, with "wrong" checked before "sent". On success a dialog appears
 * whose confirm button pops the back stack and adds a HomeFragment, and the fields are cleared
 * after a "sent" reply.
 */
package grand.tneenvillege.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;
import grand.tneenvillege.network.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to open send Message form fragment.
 */
public class SendMessageFragment extends android.support.v4.app.Fragment {
    EditText nameField;
    EditText emailField;
    EditText phoneField;
    EditText messageField;
    View rootView;

    /**
     * inflate view for send message
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                                      ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(grand.tneenvillege.R.layout.send_message, container, false);

        nameField = (EditText) rootView.findViewById(grand.tneenvillege.R.id.name);
        emailField = (EditText) rootView.findViewById(grand.tneenvillege.R.id.mail);
        phoneField = (EditText) rootView.findViewById(grand.tneenvillege.R.id.phone);
        messageField = (EditText) rootView.findViewById(grand.tneenvillege.R.id.message);

        Button sendButton = (Button) rootView.findViewById(grand.tneenvillege.R.id.send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Either contact is enough: an empty email passes when a phone is given, and the
                // reverse.
                if (("" + emailField.getText()).equals("") && ("" + phoneField.getText()).equals("")) {
                    UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.mail_or_phone));

                } else if (!("" + emailField.getText()).equals("") && !ValidationUtils.isEmail("" + emailField.getText())) {
                    // check if email is valid
                    UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.valid_mail));
                } else if (!("" + phoneField.getText()).equals("") && ("" + phoneField.getText()).length() < 4) {
                    // A phone of "123" fails with 3 characters while "1234" passes; nothing else
                    // about its content is checked.
                    UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.valid_phone));
                } else if (("" + messageField.getText()).equals("")) {
                    // The name is never checked, so it may be sent empty as subject.
                    UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.enter_message));
                } else {
                    // send form data

                    AsyncTask<JSONObject, Integer, ServiceResponse> networkTask = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {

                        @Override
                        public void onResponse(ServiceResponse serviceResponse) {

                            if (serviceResponse.getStatus().equals("ConnectionError")) {
                                UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.connection_error));
                            } else {
                                // These are plain substring tests on the raw reply. A reply
                                // holding both "wrong" and "sent" is treated as wrong_mail, and
                                // one holding neither as a server error.
                                if (serviceResponse.getContent().contains("wrong")) {
                                    UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.wrong_mail));
                                } else {
                                    if (serviceResponse.getContent().contains("sent")) {

                                        // show message sent

                                        try {
                                            final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                                            alertDialog.setContentText(getResources().getString(grand.tneenvillege.R.string.message_sent));
                                            alertDialog.setTitleText(getResources().getString(grand.tneenvillege.R.string.send_message));
                                            alertDialog.setConfirmText(getResources().getString(grand.tneenvillege.R.string.back));
                                            alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    alertDialog.cancel();

                                                    // Pops the top back-stack entry before adding the
                                                    // home page, then records the addition as its own
                                                    // back-stack entry.
                                                    getActivity().getSupportFragmentManager().popBackStack();

                                                    // open home fragment
                                                    android.support.v4.app.FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();


                                                    // Using add rather than replace leaves any fragment
                                                    // still in frame_container in place beneath
                                                    // HomeFragment.
                                                    t.add(grand.tneenvillege.R.id.frame_container, new HomeFragment());
                                                    // The entry name is the main-page title, a comma,
                                                    // then a fixed tag.
                                                    t.addToBackStack(getResources().getString(grand.tneenvillege.R.string.main_page) + ",mm67mp11pp");
                                                    t.commit();

                                                }
                                            });

                                            alertDialog.show();

                                        } catch (Exception e) {
                                        }

                                        // Runs even when building the dialog failed, since the
                                        // empty catch above swallows that error.
                                        nameField.setText("");
                                        emailField.setText("");
                                        phoneField.setText("");
                                        messageField.setText("");
                                    } else {
                                        UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.server_error));
                                    }
                                }
                            }
                        }
                    });

                    // The name field is sent under subject. If a put fails, it is only logged and
                    // the request still goes out.
                    JSONObject postObject = new JSONObject();
                    try {
                        postObject.put("method", "send_message");
                        postObject.put("email", "" + emailField.getText());
                        postObject.put("message", "" + messageField.getText());
                        postObject.put("subject", "" + nameField.getText());
                        postObject.put("phone", "" + phoneField.getText());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    networkTask.execute(postObject);
                }
            }
        });


        // Inflated with attachToRoot false, rootView normally has no parent here. Detaching it
        // when it does have one avoids the exception Android raises when a view that already has a
        // parent is added elsewhere.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        return rootView;
    }

}
