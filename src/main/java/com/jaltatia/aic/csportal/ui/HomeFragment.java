/*
 * Builds the home screen: a grid of shortcut tiles that open other screens, and a loan payment
 * calculator. onViewCreated first runs calculateLoan, then fills gridArray with six tiles and
 * binds them to the grid through CustomGridViewAdapter. A tap on a tile is routed by its title to
 * a MainActivity.displayView index. Three seek bars each copy their progress into the matching
 * amount, rate or term field while moving, and call calculateLoan when released. calculateLoan
 * parses the three fields, computes a fixed monthly payment with monthly compounding, and writes
 * the payment, number of payments, total paid and total interest into four text views, keeping the
 * results in fields.
 */
package com.jaltatia.aic.csportal.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltatia.aic.csportal.R;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    /**
     * Built over gridArray in onViewCreated; it draws each tile with the row_grid layout.
     */
    CustomGridViewAdapter customGridAdapter;
    GridView gridView;
    private WebView webView;
    /**
     * Tiles in grid order. The click handler looks tiles up by position, so this list must stay in
     * the order the adapter shows. onViewCreated appends to it without clearing it first.
     */
    ArrayList<Item> gridArray = new ArrayList<Item>();

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_home, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before any slider moves, so the figures shown first are those of the numbers in the
        // layout's loan, rate and term fields.
        calculateLoan();

        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home);
        Bitmap livesupporticon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chat);
        Bitmap callbackicon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_callback);
        Bitmap emailicon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_email);
        Bitmap phoneicon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_callback);
        Bitmap phoneicon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_phone);
        Bitmap joinusicon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_joinus);

        Bitmap aboutAppIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_about);
        Bitmap exitAppIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_remove);
        Bitmap liveSupportMessageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_callback);
        Bitmap sipCallVideoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_phone);
        // Six tiles are added: Chat, Email, Join us, SIP Call, WebRTC Call and Exit. onItemClick
        // matches on these titles, so a title changed here without a matching branch leaves its
        // tile doing nothing.
        gridArray.add(new Item(livesupporticon, "Chat"));
        gridArray.add(new Item(emailicon, "Email"));
        gridArray.add(new Item(joinusicon, "Join us"));
        gridArray.add(new Item(sipCallVideoIcon, "SIP Call"));
        gridArray.add(new Item(liveSupportMessageIcon, "WebRTC Call"));


        gridArray.add(new Item(exitAppIcon, "Exit"));


        // Looked up through the activity, not through this fragment's own view as the other
        // widgets are.
        gridView = (GridView)getActivity().findViewById(R.id.gridView1);
        customGridAdapter = new CustomGridViewAdapter(gridView.getContext(), R.layout.row_grid, gridArray);
        gridView.setAdapter(customGridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent , View v , int position , long id) {
                Log.e("POSITION", String.valueOf(position));
                Log.e("TITLE", gridArray.get(position).getTitle());
                // Titles are compared ignoring case, and each maps to a fixed displayView index:
                // Email gives 3, WebRTC Call gives 9, SIP Call gives 10 and Exit gives 8. A title
                // with no branch falls through and nothing happens. The Home, Chat and Callback,
                // Callback, Phone and About branches have no tile in gridArray.
                if(gridArray.get(position).getTitle().equalsIgnoreCase("Home"))
                {
                    ((MainActivity) getActivity()).displayView(0,null);
                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("Chat"))
                {
                    ((MainActivity) getActivity()).displayView(1,null);
                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("Chat and Callback"))
                {
                    ((MainActivity) getActivity()).displayView(2, null);
                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("Email"))
                {
                    ((MainActivity) getActivity()).displayView(3,null);
                    Log.e("TESTIF", "Email");

                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("Callback"))
                {
                    ((MainActivity) getActivity()).displayView(4,null);
                    Log.e("TESTIF", "Callback");
                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("Phone"))
                {
                    ((MainActivity) getActivity()).displayView(5, null);
                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("Join us"))
                {
                    ((MainActivity) getActivity()).displayView(6, null);
                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("About"))
                {
                    ((MainActivity) getActivity()).displayView(7, null);
                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("WebRTC Call"))
                {
                    ((MainActivity) getActivity()).displayView(9, null);
                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("SIP Call"))
                {
                    Log.e("TESTIF", "SIP Call");
                    ((MainActivity) getActivity()).displayView(10, null);
                }
                else if(gridArray.get(position).getTitle().equalsIgnoreCase("Exit"))
                {
                    ((MainActivity) getActivity()).displayView(8, null);
                }
            }
        });

        // The seek bars drive the text fields, but not the other way round. Typing in a field
        // changes none of the shown figures until a seek bar is released, which reads all three
        // fields again.
        SeekBar loanAmountSeek = (SeekBar) getView().findViewById(R.id.loanAmountSeek);
        final EditText loanAmountText = (EditText) getView().findViewById(R.id.loanAmount);

        loanAmountSeek.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Recalculates once per drag, when the finger lifts, not on every step.
                calculateLoan();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser) {

                // Copies the raw progress value, for example 250000, into the amount field on
                // every change, whether or not the user made it.
                loanAmountText.setText(""+progress);
            }


        });


        SeekBar rateSeek = (SeekBar) getView().findViewById(R.id.rateSeek);
        final EditText rateText = (EditText) getView().findViewById(R.id.rate);

        rateSeek.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                calculateLoan();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser) {


                // Progress is an int, so the rate slider gives whole percents only: 5 becomes the
                // text 5, which calculateLoan treats as a 5% yearly rate.
                rateText.setText(""+progress);
            }


        });

        SeekBar termSeek = (SeekBar) getView().findViewById(R.id.termSeek);
        final EditText termText = (EditText) getView().findViewById(R.id.term);

        termSeek.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                calculateLoan();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser) {


                // The term is the number of monthly payments, since calculateLoan raises the
                // monthly factor to this power: 360 means 30 years.
                termText.setText(""+progress);
            }


        });

    }

    /**
     * Results of the last calculateLoan run that passed the input checks. A run that returns early
     * leaves them unchanged.
     */
    private double loanAmount;
    private double monthly;
    private double numberPayments;
    private double totalPayments;
    private double totalInterest;

    /**
     * Uses the annuity payment formula, monthly = P * r * (1+r)^n / ((1+r)^n - 1). For amount
     * 1000, rate 12 and term 12: r is 0.01 and (1.01)^12 is about 1.126825. Monthly is then
     * 11.26825 / 0.126825, about 88.8488, shown as 88.85. Total paid is 1066.2 and interest is
     * 66.2.
     */
    private void calculateLoan() {

        EditText la = (EditText) getView().findViewById(R.id.loanAmount);
        EditText r = (EditText) getView().findViewById(R.id.rate);
        EditText t = (EditText) getView().findViewById(R.id.term);

        TextView mp = (TextView) getView().findViewById(R.id.monthlyPayment);
        TextView np = (TextView) getView().findViewById(R.id.numberPayments);
        TextView tp = (TextView) getView().findViewById(R.id.totalPayments);
        TextView ti = (TextView) getView().findViewById(R.id.totalInterest);

        double rate, term;
        // Empty or non-numeric text, or a term of no payments, leaves the figures shown as they
        // were.
        try {
            // The amount is stored in the field at once. If the rate or term then fails to parse,
            // loanAmount already holds the new value while the shown figures stay the same.
            loanAmount = Double.parseDouble(la.getText().toString());
            rate = Double.parseDouble(r.getText().toString());
            term = Double.parseDouble(t.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // A term of 0 would divide by zero in both formulas, so it is refused here.
        if (term == 0)
            return;
        // Converts the yearly percent to a monthly fraction: 12 becomes 0.01.
        double monthlyInterest =  rate / 100 / 12;
        double x = Math.pow(1 + monthlyInterest, term);
        // A rate of 0 has no interest, so the loan is split into equal payments: 1200 over 12
        // gives 100.
        monthly = monthlyInterest == 0 ? loanAmount / term : (loanAmount * x * monthlyInterest)/(x-1);
        // Rounded to cents: 88.8488 becomes 88.85.
        monthly = Math.round(monthly*100.0)/100.0;
        // Totals are built from the rounded payment, so they agree with what is shown. 88.85 times
        // 12 is 1066.2, and minus the 1000 borrowed the interest is 66.2.
        totalPayments = Math.round((monthly * term)*100.0)/100.0;
        totalInterest = Math.round(((monthly * term) - loanAmount)*100.0)/100.0;
        // The term text is parsed a second time. It already parsed above, so this cannot throw
        // here.
        numberPayments = Double.parseDouble(t.getText().toString());

        // Double's string form always has a decimal part, for example 100.0 or 88.85.
        mp.setText("" + (monthly));
        // The number of payments shows the term text as typed, for example 12 rather than 12.0.
        np.setText(t.getText());
        tp.setText(""+totalPayments);
        ti.setText(""+totalInterest);
    }

}
