/*
 * Collects a callback request: the login name, the phone number parts, a date and time picked
 * through dialogs, and a time zone from a spinner. The date and time listeners are built in
 * onCreate and both write into the shared myCalendar, while onCreateView hands them to the picker
 * dialogs and onViewCreated wires the submit button. Submit copies the fields into a CallbackData
 * inside an EscalateMessage, and performRequest sends it through the host MainActivity's spice
 * manager. The inner listener then hides the progress indicator and reports the server's answer in
 * the status text and in a dialog.
 */
package com.jaltatia.aic.csportal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.csportalapi.EscalateMediaRequest;
import com.jaltatia.aic.csportal.model.CallbackData;
import com.jaltatia.aic.csportal.model.EscalateMessage;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A simple {@link Fragment} subclass for scheduling a callback.
 * Use the {@link CallbackFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CallbackFragment extends Fragment {

    /**
     * Cleared in onDetach; onButtonPressed forwards events only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Status line under the form; it is set up in onViewCreated and later updated by the request
     * listener.
     */
    private TextView resultTextView;
    /**
     * Prefills the name field; it is null when no arguments were given.
     */
    private String mLoginName;
    private String mParam2;
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private TimePickerDialog.OnTimeSetListener timeSetListener;
    /**
     * Assigned in onCreateView; the picker listeners write their formatted result into these
     * buttons.
     */
    private Button btnDate;
    private Button btnTime;
    private DateFormat fmtDateAndTime = DateFormat.getDateTimeInstance();
    /**
     * Starts at the moment the fragment is created, so submitting without using the pickers sends
     * that current date and time. Seconds and milliseconds are kept from creation, but no
     * formatter here shows them.
     */
    private Calendar myCalendar = Calendar.getInstance();  // callback date/time

    public CallbackFragment() { }

    /**
     * Only loginName is kept, under "LOGINNAME", and onCreate reads it back.
     */
    public static CallbackFragment newInstance(String loginName, String param2) {
        CallbackFragment fragment = new CallbackFragment();
        Bundle args = new Bundle();
        args.putString("LOGINNAME", loginName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before onCreateView, because the date and time buttons pass these listeners
        // to their dialogs. They only fire after a dialog opened from those buttons, so btnDate
        // and btnTime are set by then.
        dateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        // DatePicker's monthOfYear is zero-based like Calendar.MONTH, so it is
                        // stored unchanged; a monthOfYear of 0 prints as "01" in the yyyy/MM/dd
                        // label.
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DATE, dayOfMonth);
                        SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                        String strCallbackDate = dt.format(myCalendar.getTime());
                        btnDate.setText(strCallbackDate);
                    }
                };
        timeSetListener =
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only the hour and minute change; the date fields picked earlier are
                        // kept. HH:mm is a 24-hour format, so hour 9 and minute 5 label the button
                        // "09:05".
                        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        myCalendar.set(Calendar.MINUTE, minute);
                        SimpleDateFormat dt = new SimpleDateFormat("HH:mm", Locale.US);
                        String strCallbackTime = dt.format(myCalendar.getTime());
                        btnTime.setText(strCallbackTime);
                    }
                };
        // Arguments are null when the fragment is made with the empty constructor rather than
        // newInstance; mLoginName then stays null.
        if (getArguments() != null) {
            mLoginName = getArguments().getString("LOGINNAME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_callback, container, false);
        // Every zone ID the runtime knows, in the order it returns them; the spinner shows the raw
        // IDs and submit sends the selected ID unchanged.
        String[] timeZoneList = TimeZone.getAvailableIDs();
        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_timezone);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(rootView.getContext(),
                android.R.layout.simple_spinner_item, timeZoneList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Preselects this ID when it is in the list; getPosition returns -1 otherwise.
        int spinnerPosition = dataAdapter.getPosition("Asia/Calcutta");
        spinner.setSelection(spinnerPosition);
        btnDate = (Button) rootView.findViewById(R.id.buttonDate);
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the calendar's current fields, so reopening shows the last pick or,
                // before any pick, the creation time.
                new DatePickerDialog(getView().getContext(), dateSetListener,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        btnTime = (Button) rootView.findViewById(R.id.buttonTime);
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The true argument asks for a 24-hour picker, matching the HH:mm label.
                new TimePickerDialog(getView().getContext(), timeSetListener,
                        myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE), true).show();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // At this point getView() is the root returned by onCreateView. The status line stays
        // hidden until the first submit.
        resultTextView = (TextView) getView().findViewById(R.id.textView_callbackstatus);
        resultTextView.setVisibility(View.INVISIBLE);

        EditText editTextName = (EditText) getView().findViewById(R.id.editText_name);
        // A null login name leaves the field empty. The user may edit the field, and submit reads
        // the field, not mLoginName.
        editTextName.setText(mLoginName);

        Button btnSubmit = (Button) getView().findViewById(R.id.Button_Submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resultTextView.setText("Sending request");
                resultTextView.setVisibility(View.VISIBLE);

                // The three phone parts are sent as typed, with no check; empty fields become
                // empty strings.
                String phoneNumberStr = ((EditText) getView().findViewById(R.id.editText_callbackphonephone)).getText().toString();
                String areacodeStr = ((EditText) getView().findViewById(R.id.editText_callbackareacode)).getText().toString();
                String countrycodeStr = ((EditText) getView().findViewById(R.id.editText_callbackcountrycode)).getText().toString();

                EscalateMessage escalateMesg = new EscalateMessage();
                escalateMesg.setMediatype(EscalateMessage.mediaType.Callback);
                CallbackData callbackmesg =  new CallbackData();
                callbackmesg.setCountryCode(countrycodeStr);
                callbackmesg.setAreaCode(areacodeStr);
                callbackmesg.setCallbackNumber(phoneNumberStr);
                // The calendar and this formatter both use the device's default zone, so the
                // string reproduces the picked fields, for example 14:05 gives "... 14:05". No
                // conversion to the spinner's zone happens; the zone ID travels separately.
                // Locale.US keeps ASCII digits whatever the device locale is.
                SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                String strCallbackDate = dt.format(myCalendar.getTime());
                callbackmesg.setScheduleDateTime(strCallbackDate);
                Spinner spinner = (Spinner) getView().findViewById(R.id.spinner_timezone);
                // The adapter holds String IDs, so toString yields the chosen zone ID, such as
                // "Asia/Calcutta".
                callbackmesg.setTimeZone(spinner.getSelectedItem().toString());
                escalateMesg.setDisplayname(((EditText) getView().findViewById(R.id.editText_name)).getText().toString());
                // The question text goes on the EscalateMessage itself, not on the CallbackData.
                escalateMesg.setEscalatequestion(((EditText) getView().findViewById(R.id.editText_question)).getText().toString());
                escalateMesg.setCallbackdata(callbackmesg);
                // Hands the filled message to performRequest; the result arrives later on the
                // listener.
                performRequest(escalateMesg);
            }
        });
    }

    /**
     * Requires the host activity to be MainActivity, which supplies the portal URL and the spice
     * manager; any other host fails the casts with ClassCastException. The progress indicator
     * turned on here is turned off in both listener outcomes, and the listener keeps
     * resultTextView's context for its dialogs.
     */
    private void performRequest(EscalateMessage escalateMesg) {

        // Display the progressBar while loading data.
        getActivity().setProgressBarIndeterminateVisibility(true);
        //send a request.
        EscalateMediaRequest request = new EscalateMediaRequest(
                ((MainActivity) getActivity()).getCSPortalURL(), escalateMesg);
        ((MainActivity) getActivity()).getSpiceManager().execute(request,
                new EscalateMediaRequestListener(this.resultTextView.getContext()));
    }

    /**
     * Forwards the uri to the listener when one is set; otherwise it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Dropping the reference keeps the detached fragment from calling the old listener.
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback interface for passing interaction events from this fragment
     * to a listener.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Inner class, so it reaches the fragment's getActivity() and resultTextView. Both outcomes
     * hide the progress indicator and report through a dialog, unless the user has left this
     * screen (getActivity() is null then) and the answer is dropped.
     */
    private final class EscalateMediaRequestListener implements RequestListener<ResponseMessage> {
        /**
         * Context for the result dialogs, taken from resultTextView when the request was sent.
         */
        Context mContext;


        public EscalateMediaRequestListener(Context context) {

            mContext = context;

        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (getActivity() == null)
                return;

            // The failure text appears twice: briefly in a toast, and in a dialog that must be
            // closed with OK.
            Toast.makeText(CallbackFragment.this.getActivity(),
                    "Error: " + spiceException.getMessage(), Toast.LENGTH_SHORT).show();

            //Hide the progressBar.
            getActivity().setProgressBarIndeterminateVisibility(false);
            // setCancelable(false) blocks the back key and taps outside the dialog, so the OK
            // button is the only way to close it.
            new AlertDialog.Builder(mContext).setTitle(
                    "Error Message")
                    .setMessage(spiceException.getMessage())
                    .setCancelable(false)
                    .setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // cancel closes the dialog; nothing else reacts to it.
                                    dialog.cancel();
                                }
                            }).show();
        }

        @Override
        public void onRequestSuccess(ResponseMessage result) {
            if (getActivity() == null)
                return;

            //Hide the progressBar.
            getActivity().setProgressBarIndeterminateVisibility(false);
            // The server message is shown in the status line whatever the outcome.
            resultTextView.setText(result.getMessage());

            // A false state is reported as an error, with the server's message in the dialog.
            if (result.isState() == false) {

                new AlertDialog.Builder(mContext).setTitle(
                        "Error Message")
                        .setMessage(result.getMessage())
                        .setCancelable(false)
                        .setNeutralButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                }).show();
            } else if (result.isState() == false){
                new AlertDialog.Builder(mContext).setTitle(
                        "Error Message")
                        .setMessage(result.getMessage())
                        .setCancelable(false)
                        .setNeutralButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                }).show();
            } else {
                // Reached only when isState() is true; the same message is then shown as a
                // success.
                new AlertDialog.Builder(mContext).setTitle(
                        "Success Message")
                        .setMessage(result.getMessage())
                        .setCancelable(false)
                        .setNeutralButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        }

    }

}
