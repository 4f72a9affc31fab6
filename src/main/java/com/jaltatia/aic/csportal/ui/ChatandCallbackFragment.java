/*
 * Gathers a chat-and-callback request from the form and sends it to the portal. When Start is
 * pressed, the click handler reads the name, question, transcript checkbox, email address and a
 * callback number in three parts. It packs them into an EscalateMessage of media type
 * ChatAndCallback and passes it to performRequest, which runs an EscalateMediaRequest through the
 * host activity's spice manager. The inner listener writes the response text into the shared
 * status view, then either shows an error dialog or hands the result to
 * MainActivity.showChatTranscript. The host activity must be a MainActivity, since both the
 * request and the success path cast to it.
 */
package com.jaltatia.aic.csportal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.csportalapi.EscalateMediaRequest;
import com.jaltatia.aic.csportal.model.CallbackData;
import com.jaltatia.aic.csportal.model.EscalateMessage;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ChatandCallbackFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ChatandCallbackFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_LOGINNAME = "LOGINNAME";
    /**
     * Status line shared by the click handler and the listener. It is assigned in onViewCreated,
     * so it is null until the view exists, and its context is the one the listener's dialogs use.
     */
    private TextView resultTextView;

    /**
     * Login name read from the arguments in onCreate. It stays null when the fragment was built
     * without arguments, and is used only to prefill the name field.
     */
    private String mLoginName;
    private String mParam2;

    /**
     * onButtonPressed forwards to this while it is non-null. onDetach sets it back to null, and
     * nothing in this class assigns it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param loginName Login name.
     * @param param2 Parameter 2 (unused).
     * @return A new instance of fragment ChatandCallbackFragment.
     */
    public static ChatandCallbackFragment newInstance(String loginName, String param2) {
        // Only loginName goes into the arguments bundle and param2 is dropped. Arguments survive
        // fragment re-creation, but constructor fields would not.
        ChatandCallbackFragment fragment = new ChatandCallbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGINNAME, loginName);
        fragment.setArguments(args);
        return fragment;
    }

    public ChatandCallbackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is made with the bare constructor instead of
        // newInstance, and this check keeps onCreate from failing then.
        if (getArguments() != null) {
            mLoginName = getArguments().getString(ARG_LOGINNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_chatandcallback, container, false);
    }

    /**
     * Passes the given Uri to the listener, and does nothing while no listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The status line stays hidden until a request is sent; the listener then writes each
        // response message into it.
        resultTextView = (TextView) getView().findViewById(R.id.textView_chatstatus);
        resultTextView.setVisibility(View.INVISIBLE);

        final EditText editTextName = (EditText)getView().findViewById(R.id.editText_name);
        // This is only the starting text. The click handler reads the field again, so the user can
        // replace the login name before sending.
        editTextName.setText(mLoginName);

        Button btnStart = (Button)getView().findViewById(R.id.Button_Start);
        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each press resets the status line to this text and shows it, whatever a previous
                // request left there.
                resultTextView.setText("Sending request");
                resultTextView.setVisibility(View.VISIBLE);
                EscalateMessage escalateMesg=new EscalateMessage();
                escalateMesg.setMediatype(EscalateMessage.mediaType.ChatAndCallback);

                // The callback number is kept as three strings exactly as typed, with no checks or
                // trimming, and an empty field gives an empty string.
                CallbackData callbackmesg = new CallbackData();
                // One local EditText variable is reused for each field in turn, so each field's
                // text is read before the variable is pointed at the next field.
                EditText editText = (EditText)getView().findViewById(R.id.editText_callbackphonephone);
                String phoneNumberStr = editText.getText().toString();
                editText = (EditText)getView().findViewById(R.id.editText_callbackareacode);
                String areacodeStr = editText.getText().toString();
                editText = (EditText)getView().findViewById(R.id.editText_callbackcountrycode);
                String countrycodeStr = editText.getText().toString();
                callbackmesg.setCountryCode(countrycodeStr);
                callbackmesg.setAreaCode(areacodeStr);
                callbackmesg.setCallbackNumber(phoneNumberStr);

                CheckBox chksendtranscript = (CheckBox) getView().findViewById(R.id.checkBox_emailtranscript);
                // Only the checkbox state is sent. The email address below is read whether or not
                // the box is ticked.
                escalateMesg.setSendtranscript(chksendtranscript.isChecked());

                editText = (EditText)getView().findViewById(R.id.editText_email);
                escalateMesg.setSendemailto(editText.getText().toString());

                editText = (EditText) getView().findViewById(R.id.editText_name);
                escalateMesg.setDisplayname(editText.getText().toString());

                editText = (EditText) getView().findViewById(R.id.editText_chatquestion);
                escalateMesg.setEscalatequestion(editText.getText().toString());
                escalateMesg.setCallbackdata(callbackmesg);
                performRequest(escalateMesg);
            }
        });
    }

    /**
     * Turns on the activity's indeterminate progress indicator, then starts the request without
     * blocking. The listener turns the indicator off again on success and on failure, unless the
     * activity is already gone.
     */
    private void performRequest(EscalateMessage escalateMesg) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        // The portal address is taken from MainActivity at send time. A host activity of any other
        // type throws ClassCastException here.
        EscalateMediaRequest request = new EscalateMediaRequest(((MainActivity) getActivity()).getCSPortalURL(), escalateMesg);
        ((MainActivity) getActivity()).getSpiceManager().execute(request, new EscalateMediaRequestListener(resultTextView.getContext()));
    }


    /**
     * Handles the escalation result. The dialog uses the status view's context. An answer that
     * comes after the user has left this screen (getActivity is null then) is dropped.
     */
    private final class EscalateMediaRequestListener implements RequestListener<ResponseMessage> {

        /**
         * Context of the status view, captured when the request starts and used to build both
         * dialogs.
         */
        Context mContext;

        public EscalateMediaRequestListener (Context cntx){
            mContext = cntx;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (getActivity() == null)
                return;
            // A failed request is reported twice: first as a short toast with the exception
            // message, then as a dialog with the same text.
            Toast.makeText(getActivity(), "Error: " + spiceException.getMessage(), Toast.LENGTH_SHORT).show();
            getActivity().setProgressBarIndeterminateVisibility(false);
            // The dialog is not cancelable, so back and outside touches leave it open, and only
            // the OK button, which cancels it, closes it.
            new AlertDialog.Builder(mContext).setTitle("Error Message")
                    .setMessage(spiceException.getMessage())
                    .setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
        }

        @Override
        public void onRequestSuccess(ResponseMessage result) {
            if (getActivity() == null)
                return;

            getActivity().setProgressBarIndeterminateVisibility(false);
            // The response text goes into the status line in both cases, before the state decides
            // what else happens.
            resultTextView.setText(result.getMessage());
            // A false state shows the same text again in a blocking error dialog. A true state
            // passes the whole response to MainActivity to show the chat transcript.
            if (!result.isState()) {
                new AlertDialog.Builder(mContext).setTitle("Error Message")
                        .setMessage(result.getMessage())
                        .setCancelable(false)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            } else {
                ((MainActivity) getActivity()).showChatTranscript(result);
            }

        }
    }

    /**
     * Only calls super; no listener is taken from the activity here.
     */
    @Override
    public void onAttach(Activity activity){

        super.onAttach(activity);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops onButtonPressed from forwarding once the fragment leaves its
        // activity.
        mListener = null;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
