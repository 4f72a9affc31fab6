/*
 * Robolectric tests of MainActivity's home loan calculator and of its navigation. Each test serves
 * the bound services and starts a fresh activity. Helpers click the home grid or the drawer and
 * idle the main looper, so the fragment in frame_container is the one the click chose. Screens are
 * told apart by fragment class, actions outside the app by the intent the activity starts, and
 * Exit by the activity finishing.
 */
package com.jaltatia.aic.csportal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltatia.aic.csportal.AndroidHost;
import com.jaltatia.aic.csportal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() {
        // Served before setup, so the binds the activity makes as it starts reach real services.
        AndroidHost.serveBoundServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        // Fragment transactions are posted to the main looper; idling runs them, so
        // findFragmentById sees the new screen.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void clickGrid(String title) {
        AndroidHost.clickGrid(activity, title);
    }

    private void clickDrawer(int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        // The view passed is null, and the position and the id are the same index.
        drawer.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeShowsLoanFiguresOfTheFirstValuesAndRecalculatesWhenASliderIsReleased() {
        // The home grid has six items, and the first figures agree with one another: 12 payments
        // of 88.85 make 1066.2, and 1066.2 minus the 66.2 of interest leaves 1000 borrowed.
        assertEquals(6, ((GridView) activity.findViewById(R.id.gridView1)).getAdapter().getCount());
        assertEquals("88.85", text(R.id.monthlyPayment));
        assertEquals("1066.2", text(R.id.totalPayments));
        assertEquals("66.2", text(R.id.totalInterest));
        assertEquals("12", text(R.id.numberPayments));

        SeekBar term = (SeekBar) activity.findViewById(R.id.termSeek);
        // The term label follows the progress as soon as it changes; the payment figures are
        // recomputed only when onStopTrackingTouch runs.
        term.setProgress(24);
        assertEquals("24", text(R.id.term));
        shadowOf(term).getOnSeekBarChangeListener().onStopTrackingTouch(term);
        // Going from 12 to 24 payments with the other inputs unchanged cuts the monthly payment
        // from 88.85 to 47.07.
        assertEquals("47.07", text(R.id.monthlyPayment));
        assertEquals("24", text(R.id.numberPayments));
    }

    @Test
    public void homeSplitsALoanWithoutInterestEvenlyAndKeepsItsFiguresForAFieldWithNoNumber() {
        EditText amount = (EditText) activity.findViewById(R.id.loanAmount);
        amount.setText("1200");
        SeekBar rate = (SeekBar) activity.findViewById(R.id.rateSeek);
        rate.setProgress(0);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        // With rate 0, the 1200 splits evenly into 12 payments of 100.0 and no interest; these
        // figures print with one decimal.
        assertEquals("100.0", text(R.id.monthlyPayment));
        assertEquals("1200.0", text(R.id.totalPayments));
        assertEquals("0.0", text(R.id.totalInterest));

        SeekBar term = (SeekBar) activity.findViewById(R.id.termSeek);
        term.setProgress(0);
        shadowOf(term).getOnSeekBarChangeListener().onStopTrackingTouch(term);
        // The empty amount holds no number, so releasing the rate slider keeps the earlier 100.0.
        amount.setText("");
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        assertEquals("100.0", text(R.id.monthlyPayment));
        clickGrid("Chat");
        // The grid still opens its screens after that.
        assertTrue(shown() instanceof ChatFragment);
    }

    @Test
    public void gridItemsOpenTheirScreens() {
        clickGrid("Chat");
        assertTrue(shown() instanceof ChatFragment);
        assertEquals("Guest", ((EditText) activity.findViewById(R.id.editText_name)).getText().toString());

        // Drawer item 0 brings back the home screen, whose grid the next click needs.
        clickDrawer(0);
        clickGrid("Join us");
        assertTrue(shown() instanceof JoinusFragment);
        assertEquals("Guest", ((EditText) activity.findViewById(R.id.editText_name)).getText().toString());

        clickDrawer(0);
        clickGrid("Email");
        // Email leaves the app: the started intent is ACTION_SENDTO, with the support address from
        // the string resources as its scheme-specific part.
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(activity.getString(R.string.support_email), email.getData().getSchemeSpecificPart());

        clickGrid("Exit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerOpensTheScreensOffTheGrid() {
        // Drawer positions used here: 2 for chat and callback, 4 for callback, 5 for the dialler,
        // 7 for the about dialog and 0 for home.
        clickDrawer(2);
        assertTrue(shown() instanceof ChatandCallbackFragment);
        assertEquals("Guest", ((EditText) activity.findViewById(R.id.editText_name)).getText().toString());

        clickDrawer(4);
        assertTrue(shown() instanceof CallbackFragment);
        assertEquals("Guest", ((EditText) activity.findViewById(R.id.editText_name)).getText().toString());

        clickDrawer(5);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());

        clickDrawer(7);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The about dialog's message is checked for its version text.
        assertTrue(shadowOf(about).getMessage().toString().contains("2.1.31.1.9"));

        clickDrawer(0);
        assertTrue(shown() instanceof HomeFragment);
        // Only the dial intent was started in this test, and it was consumed above, so none is
        // left.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
