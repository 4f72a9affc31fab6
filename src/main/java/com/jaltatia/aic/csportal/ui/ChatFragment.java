package com.jaltatia.aic.csportal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.jaltatia.aic.csportal.model.EscalateMessage;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.jaltatia.aic.csportal.service.RetrieveWebData;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that collects the chat request details and escalates them as a live chat.
 * Use the {@link ChatFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChatFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_LOGINNAME = "LOGINNAME";
    /**
     * These values live in static fields, not in the arguments bundle, so the latest newInstance
     * call sets them for every ChatFragment instance.
     */
    private static double loanAmount;
    private static double monthly;
    private static double totalPayments;
    private static double totalInterest;
    private static double numberPayments;
    private String mLoginName;
    private String mParam2;
    private View homeView;
    private TextView resultTextView;
    private OnFragmentInteractionListener mListener;

    public ChatFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param loginname Login name shown in the name field.
     * @param param2 Unused.
     * @return A new instance of fragment ChatFragment.
     */
    public static ChatFragment newInstance(String loginname, String param2, double amount,
										   double monthlyamt, double totalPaid,
										   double interest, double numberofpayments) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGINNAME, loginname);
        fragment.setArguments(args);
		// These static assignments are shared by all instances; only the login name travels in the
		// fragment arguments.
		loanAmount = amount;
		monthly = monthlyamt;
		totalPayments = totalPaid;
		totalInterest = interest;
		numberPayments = numberofpayments;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLoginName = getArguments().getString(ARG_LOGINNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        homeView = inflater.inflate(R.layout.fragment_home, container, false);
        // The fragment's own view is the chat layout; it is the view used by onViewCreated.
        return inflater.inflate(R.layout.fragment_chat, container, false);

		}

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultTextView = (TextView)getView().findViewById(R.id.textView_chatstatus);
        // The status text starts hidden and shows once a request is sent.
        resultTextView.setVisibility(View.INVISIBLE);
        EditText editTextName = (EditText) getView().findViewById(R.id.editText_name);
        editTextName.setText(mLoginName);

        Button btnStart = (Button)getView().findViewById(R.id.Button_Start);
        btnStart.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultTextView.setText("Sending request");
                        resultTextView.setVisibility(View.VISIBLE);
						//Code to send chat request
						EscalateMessage escalateMesg = new EscalateMessage();
						escalateMesg.setMediatype(EscalateMessage.mediaType.LiveChat);
						// All form fields are read at click time, so edits made before pressing
						// Start are what gets sent.
						escalateMesg.setSendtranscript(((CheckBox)getView().findViewById(R.id.checkBox_emailtranscript)).isChecked());
						escalateMesg.setSendemailto(((EditText) getView().findViewById(R.id.editText_email)).getText().toString());
						escalateMesg.setDisplayname(((EditText) getView().findViewById(R.id.editText_name)).getText().toString());
						escalateMesg.setEscalatequestion(((EditText) getView().findViewById(R.id.editText_chatquestion)).getText().toString());
						String[] myTaskParams = {PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("prefdynamiccontenturl", getString(R.string.dynamiccontent_url))};
						new RetrieveWebData().execute(myTaskParams);
						// Loan values passed along with the chat request
						Map<String,String> eduValues = new HashMap<String, String>();

						// Each double becomes text by string concatenation, so an amount of 1500
						// is sent as "1500.0".
						eduValues.put("loanSum",""+loanAmount);
						eduValues.put("monthlyPayment",""+monthly);
						eduValues.put("numberOfPayments",""+numberPayments);
						eduValues.put("totalInterest",""+totalInterest);
						eduValues.put("totalPayment",""+totalPayments);
						escalateMesg.setEduValues(eduValues);
						performRequest(escalateMesg);
                    }
                }
        );
    }


    /**
     * Turns on the activity's progress indicator; both listener callbacks turn it off again.
     */
    private void performRequest(EscalateMessage escalateMesg) {
        // show progress spinner during the request
        getActivity().setProgressBarIndeterminateVisibility(true);
        // Assumes the host activity is MainActivity; any other host makes this cast throw
        // ClassCastException.
        EscalateMediaRequest request = new EscalateMediaRequest(((MainActivity)getActivity()).getCSPortalURL(),escalateMesg);
        ((MainActivity)getActivity()).getSpiceManager().execute(request, new EscalateMediaRequestListener(resultTextView.getContext()));
        // Results of the Request will be notified in EscalateMediaRequestListener
        // onRequestFailure or onRequestSuccess
    }


/* Custom class that handles results of the escalate message when executed. Results will be notified
    onRequestFailure or onRequestSuccess
 */
    private final class EscalateMediaRequestListener implements RequestListener<ResponseMessage> {
        Context mContext;
        public EscalateMediaRequestListener(Context cntx) {
            mContext = cntx;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Nothing is shown once the user has left this screen (getActivity is null then).
            if (getActivity() == null)
                return;
            Toast.makeText(getActivity(), "Error: " + spiceException.getMessage(), Toast.LENGTH_SHORT).show();
            getActivity().setProgressBarIndeterminateVisibility(false);
            // The dialog is built on the context captured when the request started, not on the
            // current activity.
            new AlertDialog.Builder(mContext).setTitle("Error Message").setMessage(spiceException.getMessage()).setCancelable(
                    false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show();
        }

        @Override
        public void onRequestSuccess(ResponseMessage result) {
            if (getActivity() == null)
                return;
            // update UI here
            getActivity().setProgressBarIndeterminateVisibility(false);
            resultTextView.setText(result.getMessage());
            // Only a response with state true moves on to the transcript; otherwise the server
            // message is shown in a dialog and the user stays on this form.
            if (false == result.isState()) {
                new AlertDialog.Builder(mContext).setTitle("Error Message").setMessage(result.getMessage()).setCancelable(
                        false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
            } else {
                ((MainActivity)getActivity()).showChatTranscript(result);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
