/*
 * Sends a join request from a short form to the portal. When Start is pressed, the click handler
 * builds an EscalateMessage of media type LiveChat and call type joinus, with the fixed question
 * Help me. It carries the name field and, as the call handle, the editText_joinsuspassword field.
 * performRequest runs it as an EscalateMediaRequest through the host MainActivity's spice manager.
 * The inner listener reports the response in the status view, shows an error dialog on failure or
 * a false state, and otherwise passes the result to MainActivity.showChatTranscript.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.csportalapi.EscalateMediaRequest;
import com.jaltatia.aic.csportal.model.EscalateMessage;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class JoinusFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_LOGINNAME = "LOGINNAME";
    /**
     * Status line set in onViewCreated and written by the click handler and the listener. Its
     * context also builds the dialogs.
     */
    private TextView resultTextView;

    /**
     * Filled from the arguments in onCreate and used only to prefill the name field. It is null
     * when there are no arguments.
     */
    private String mLoginName;
    private String mParam2;

    /**
     * onButtonPressed forwards to this while it is non-null. It is cleared in onDetach and never
     * assigned in this class.
     */
    private JoinusFragment.OnFragmentInteractionListener mListener;

    /**
     * Only loginName goes into the arguments, and param2 is dropped. The framework
     * re-creates the fragment from this bundle.
     */
    public static JoinusFragment newInstance(String loginName, String param2) {
        JoinusFragment fragment = new JoinusFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGINNAME, loginName);
        fragment.setArguments(args);
        return fragment;
    }

    public JoinusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the fragment was made with the bare constructor, which leaves the name
        // field empty.
        if (getArguments() != null) {
            mLoginName = getArguments().getString(ARG_LOGINNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_joinus, container, false);
    }

    /**
     * Passes the Uri to the listener if one is set, and otherwise does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The status line stays hidden until a request is sent; responses are then written into it.
        resultTextView = (TextView) getView().findViewById(R.id.textView_joinusstatus);
        resultTextView.setVisibility(View.INVISIBLE);

        final EditText editTextName = (EditText)getView().findViewById(R.id.editText_name);
        // The text of this field is sent as the message's call handle.
        final EditText editcallHandle = (EditText)getView().findViewById(R.id.editText_joinsuspassword);

        // Only a starting value. The click reads the field again, so the user's edits are what get
        // sent.
        editTextName.setText(mLoginName);

        Button btnStart = (Button)getView().findViewById(R.id.Button_Start);
        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each press resets and shows the status line before the request goes out.
                resultTextView.setText("Sending request");
                resultTextView.setVisibility(View.VISIBLE);
                EscalateMessage escalateMesg=new EscalateMessage();
                escalateMesg.setMediatype(EscalateMessage.mediaType.LiveChat);
                escalateMesg.setDisplayname(editTextName.getText().toString());
                escalateMesg.setCallhandle(editcallHandle.getText().toString());
                escalateMesg.setCalltype(EscalateMessage.callType.joinus);
                // The question is fixed, since this form has no field for it.
                escalateMesg.setEscalatequestion("Help me");
                performRequest(escalateMesg);
            }
        });
    }

    /**
     * Shows the activity's indeterminate progress until the listener answers, then runs the
     * request without blocking. The host must be a MainActivity, as both casts here require.
     */
    private void performRequest(EscalateMessage escalateMesg) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        EscalateMediaRequest request = new EscalateMediaRequest(((MainActivity) getActivity()).getCSPortalURL(), escalateMesg);
        ((MainActivity) getActivity()).getSpiceManager().execute(request, new JoinusFragment.EscalateMediaRequestListener(resultTextView.getContext()));
    }

    /**
     * Only calls super; the listener is not taken from the activity.
     */
    @Override
    public void onAttach(Activity activity){

        super.onAttach(activity);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, onButtonPressed forwards nothing.
        mListener = null;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Reports the outcome of the join request. mContext is the status view's context and is used
     * to build the dialogs.
     */
    private final class EscalateMediaRequestListener implements RequestListener<ResponseMessage> {

        Context mContext;

        public EscalateMediaRequestListener (Context cntx){
            mContext = cntx;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // An answer that comes after the user has left this screen (getActivity is null then)
            // is dropped, here and in onRequestSuccess.
            if (getActivity() == null)
                return;
            // A failure is shown twice: as a short toast and as a dialog with the same exception
            // message.
            Toast.makeText(getActivity(), "Error: " + spiceException.getMessage(), Toast.LENGTH_SHORT).show();
            getActivity().setProgressBarIndeterminateVisibility(false);
            // The dialog is not cancelable, so only the OK button closes it.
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
            // The response text replaces the status line whatever the state.
            resultTextView.setText(result.getMessage());
            // A false state shows the text again in an error dialog. A true state gives
            // MainActivity the whole response to show the transcript.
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

}
