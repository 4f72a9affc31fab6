/*
 * Feeds a chat list, one row per message, from its own list, which add keeps in step with the base
 * adapter's list. getView chooses the received layout for caller messages and the sent layout for
 * the rest, renders the message as HTML and shows the timestamp as a short local time. Emoticon
 * images in the HTML are resolved through imgGetter to bundled drawables drawn at 30 by 30 pixels.
 */
package com.jaltatia.aic.csportal.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.model.ChatUserData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatArrayAdapter extends ArrayAdapter<ChatUserData> {

    TextView chatText;
    Context mContext;
    /**
     * getCount and getItem read this list, not the superclass's, so messages must arrive through
     * add to be shown.
     */
    private List<ChatUserData> chatMessageList = new ArrayList<ChatUserData>();
    int imageNumber = 1;

    @Override
    public void add(ChatUserData object) {
        chatMessageList.add(object);
        // The superclass add also stores the item and, by default, notifies the list view to
        // redraw.
        super.add(object);
    }

    public ChatArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
    }

    @Override
    public int getCount() {
        return this.chatMessageList.size();
    }

    @Override
    public ChatUserData getItem(int index) {
        return this.chatMessageList.get(index);
    }

    // Maps emoticon image paths in chat HTML to local drawables
    private Html.ImageGetter imgGetter = new Html.ImageGetter() {

        // Html.fromHtml calls this for each img tag, passing its src value. The match is on the
        // whole path, ignoring case, so "images/emoticons/Wink.GIF" finds the wink icon, while any
        // unknown or differently prefixed path falls back to the smile icon.
        public Drawable getDrawable(String source) {
            Log.d("emoticons source", source);
            Drawable drawable;
            if (source.equalsIgnoreCase("images/emoticons/angry.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_angry);
            } else if (source.equalsIgnoreCase("images/emoticons/confused.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_confused);
            } else if (source.equalsIgnoreCase("images/emoticons/disappointed.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_disappointed);
            } else if (source.equalsIgnoreCase("images/emoticons/grin.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_grin);
            } else if (source.equalsIgnoreCase("images/emoticons/holdon.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_holdon);
            } else if (source.equalsIgnoreCase("images/emoticons/knocked-out.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_knockedout);
            } else if (source.equalsIgnoreCase("images/emoticons/ponder.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_ponder);
            } else if (source.equalsIgnoreCase("images/emoticons/sad.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_sad);
            } else if (source.equalsIgnoreCase("images/emoticons/smile.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_smile);
            } else if (source.equalsIgnoreCase("images/emoticons/smiley.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_smiley);
            } else if (source.equalsIgnoreCase("images/emoticons/surprised.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_surprised);
            } else if (source.equalsIgnoreCase("images/emoticons/thankyou.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_thankyou);
            } else if (source.equalsIgnoreCase("images/emoticons/thumbsup.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_thumbsup);
            } else if (source.equalsIgnoreCase("images/emoticons/tired.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_tired);
            } else if (source.equalsIgnoreCase("images/emoticons/wink.gif")) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_wink);
            } else {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_emot_smile);
            }
            // getDrawable() hands back the wrapped drawable itself, so the drawn size comes from
            // the bounds set below.
            drawable = new ScaleDrawable(drawable, 0, 30, 30).getDrawable();
            // Html draws an image only inside its bounds; this gives every emoticon a 30 by 30
            // pixel box whatever the resource's own size.
            drawable.setBounds(0,0,30,30);
            return drawable;
        }
    };

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ChatUserData chatMessageObj = getItem(position);
        // A fresh row is inflated on every call; the recycled row argument is not used.
        View view = null;
        // Caller messages use the received layout; every other user type uses the sent layout.
        if (chatMessageObj.getUserType().equals(ChatUserData.USERTYPE.caller)) {
            view = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.chat_item_rcv, parent, false);
        } else {
            view = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.chat_item_sent, parent, false);
        }
        TextView chatusername = (TextView) view.findViewById(R.id.lbl1);
        TextView chatText = (TextView) view.findViewById(R.id.lbl2);
        TextView chattime = (TextView) view.findViewById(R.id.lbl3);
        chatusername.setText(chatMessageObj.getUserName() + ":");
        chatText.setText(Html.fromHtml(chatMessageObj.getMessage(), imgGetter, null));
        chattime.setText(getTimeData(chatMessageObj.getDateTimeStamp()));

        return view;
    }
    /**
     * Decodes the whole array; BitmapFactory returns null when the bytes are not a supported
     * image.
     */
    public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * strtime must be epoch milliseconds written as decimal digits; anything else throws
     * NumberFormatException. The short time style follows the device locale and time zone, for
     * example 1:05 PM in US English.
     */
    private String getTimeData(String strtime){
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(Long.parseLong(strtime)));
    }
}
