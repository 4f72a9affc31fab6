/*
 * Single activity that hosts every screen. The drawer's list of R.array.screens passes the tapped
 * position to displayView, which swaps a fragment into frame_container, fires an external intent,
 * opens a dialog, finishes, or starts an Assist call. A SpiceManager started in onStart and
 * stopped in onStop runs the portal requests, including the guest login queued from onCreate;
 * fragments reach it through getSpiceManager. Settings come from the default SharedPreferences and
 * fall back to string resources. The chat screen gets loan figures read from the home screen's
 * views at the moment it is picked.
 */
package com.jaltatia.aic.csportal.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.csportalapi.LoginRequest;
import com.jaltatia.aic.csportal.model.AICUser;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.core.AssistApplication;
import com.mivotor.assist.sdk.core.AssistListener;
import com.mivotor.fcsdk.android.SdkVersion;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Holds the app's screens: the home screen and the forms open in the content frame, and a drawer
 * lists every screen in displayView's order.
 */
public class MainActivity extends FragmentActivity {

    /**
     * One manager serves the whole activity and its fragments; UncachedSpiceService runs requests
     * without a result cache.
     */
    private final SpiceManager spiceManager = new SpiceManager(UncachedSpiceService.class);
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    /** The loan figures last shown on the home screen, handed on to a chat request. */
    private double loanAmount, monthly, totalPayments, totalInterest, numberPayments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        // A row's position is the screen number displayView switches on, so reordering the array
        // changes which screen each row opens.
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.screens)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(mDrawerList);
                displayView(position, null);
            }
        });
        // Only on a fresh start, so that re-creating the activity, for example on rotation,
        // neither stacks a second home screen nor logs in again.
        if (savedInstanceState == null) {
            displayView(0, null);
            login();
        }
    }

    /**
     * Logs in to the portal once at start, as a guest of the tenant and language in the settings,
     * under the login name. The request waits in the SpiceManager's queue until onStart starts it;
     * LoginRequest keeps the session cookie that the escalations and the chat send back.
     */
    private void login() {
        AICUser user = new AICUser();
        user.setUserrole(AICUser.userRole.guest);
        // Each setting falls back to its string resource while it has never been set.
        user.setTenant(getPrefs().getString("preftenant", getString(R.string.csportal_tenant)));
        user.setLanguage(getPrefs().getString("preflanguage", getString(R.string.csportal_language)));
        user.setUsername(getLoginName());
        spiceManager.execute(new LoginRequest(getCSPortalURL(), user), new RequestListener<ResponseMessage>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.e("Login", "failed", spiceException);
                Toast.makeText(MainActivity.this, "Login failed: " + spiceException.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestSuccess(ResponseMessage result) {
                Log.d("Login", result == null ? "no answer" : result.getMessage());
                // A reply whose state is false means the server refused the login, and its message
                // is shown; a null reply is only logged.
                if (result != null && !result.isState())
                    Toast.makeText(MainActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Queued requests, such as the login from onCreate, run only once the manager has started.
        spiceManager.start(this);
    }

    @Override
    protected void onStop() {
        // Pairs with the start in onStart, so the manager is released each time the activity
        // stops.
        spiceManager.shouldStop();
        super.onStop();
    }

    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /** The portal's base URL, as CSPortalChatService reads it. */
    public String getCSPortalURL() {
        // Read fresh on every call, so a changed setting applies to the next request.
        return getPrefs().getString("prefcsportalurl", getString(R.string.csportal_url));
    }

    /** The user name the forms are prefilled with. */
    public String getLoginName() {
        return getPrefs().getString("prefusername", getString(R.string.csportal_username));
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void showChatTranscript(ResponseMessage result) {
        showFragment(ChatTranscriptFragment.newInstance(result));
    }

    /**
     * Opens screen number position: 0 Home, 1 Chat, 2 Chat and Callback, 3 Email, 4 Callback,
     * 5 Phone, 6 Join us, 7 About, 8 Exit, 9 WebRTC Call, 10 SIP Call.
     */
    public void displayView(int position, Bundle extras) {
        switch (position) {
            case 0:
                showFragment(new HomeFragment());
                break;
            case 1:
                // Read before the frame is replaced, because the home screen's views can only be
                // found while HomeFragment still fills it.
                readLoanFigures();
                showFragment(ChatFragment.newInstance(getLoginName(), null, loanAmount, monthly,
                        totalPayments, totalInterest, numberPayments));
                break;
            case 2:
                showFragment(ChatandCallbackFragment.newInstance(getLoginName(), null));
                break;
            case 3:
                // Email and Phone hand off to system apps and leave the content frame as it is.
                startActivity(new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getString(R.string.support_email), null)));
                break;
            case 4:
                showFragment(CallbackFragment.newInstance(getLoginName(), null));
                break;
            case 5:
                startActivity(new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", getString(R.string.support_phone), null)));
                break;
            case 6:
                showFragment(JoinusFragment.newInstance(getLoginName(), null));
                break;
            case 7:
                showAbout();
                break;
            case 8:
                // Exit finishes only this activity.
                finish();
                break;
            case 9:
                startSupport(AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO);
                break;
            case 10:
                startSupport(AssistMediaMode.TWO_WAY_VOICE_ONLY);
                break;
            default:
                // Positions beyond 10, for example extra rows in the screens array, do nothing.
                break;
        }
    }

    /**
     * Starts a support session: a call to the agent (settings assist-host, assist-port,
     * assist-secure, assist-agent) in which the agent can co-browse the app.
     */
    private void startSupport(AssistMediaMode mediaMode) {
        // The application context is used for the toasts because the listener can be called after
        // this activity has finished.
        final Context context = getApplicationContext();
        ((AssistApplication) getApplication()).getAssistCore().startSupport(new AssistConfigBuilder(this)
                .setMediaMode(mediaMode).setHostnameVerifier(new SkipCertificateHostnameCheck()).build(),
                new AssistListener() {
                    @Override
                    public void onSupportEnded(boolean endedLocally) {
                        Toast.makeText(context, R.string.support_ended, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSupportError(AssistErrorListener.AssistError error, String message) {
                        Toast.makeText(context, context.getString(R.string.support_error, message),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void showFragment(Fragment fragment) {
        // replace drops whatever screen is in frame_container. With no addToBackStack, Back leaves
        // the activity rather than returning to the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment)
                .commit();
    }

    /**
     * Takes the figures from the home screen when it shows and its loan amount is a number;
     * otherwise the last ones stay.
     */
    private void readLoanFigures() {
        TextView amount = (TextView) findViewById(R.id.loanAmount);
        // findViewById gives null while another screen fills the frame.
        if (amount == null)
            return;
        try {
            // Only the amount is checked: for example, an empty field throws NumberFormatException
            // and leaves all five figures unchanged.
            loanAmount = Double.parseDouble(amount.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // The other four fields are parsed without a check, so they must hold numbers whenever the
        // amount does.
        monthly = Double.parseDouble(((TextView) findViewById(R.id.monthlyPayment)).getText().toString());
        totalPayments = Double.parseDouble(((TextView) findViewById(R.id.totalPayments)).getText().toString());
        totalInterest = Double.parseDouble(((TextView) findViewById(R.id.totalInterest)).getText().toString());
        numberPayments = Double.parseDouble(((TextView) findViewById(R.id.numberPayments)).getText().toString());
    }

    private void showAbout() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version still lets the dialog show.
            version = "";
        }
        // about_message is formatted with the app name, the app version and the SDK version, in
        // that order.
        new AlertDialog.Builder(this).setTitle(R.string.about_title)
                .setMessage(getString(R.string.about_message, getString(R.string.app_name), version,
                        SdkVersion.SDK_VERSION_NUMBER))
                .setNeutralButton(android.R.string.ok, null).show();
    }
}
