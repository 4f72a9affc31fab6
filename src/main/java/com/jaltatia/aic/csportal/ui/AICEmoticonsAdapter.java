/*
 * Supplies the emoticon grid from three parallel arrays indexed by position: CODES holds the text
 * put into chat, NAMES the item and accessibility label, and IMAGES the picture. getView reuses
 * the ImageView the grid hands back and changes only its picture and description.
 */
package com.jaltatia.aic.csportal.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaltatia.aic.csportal.R;

/**
 * The emoticon grid of AICEmoticonDialog: the 15 emoticons that ChatTranscriptFragment turns
 * into images, each with its text code and name.
 */
public class AICEmoticonsAdapter extends BaseAdapter {

    /**
     * All three arrays must keep the same length and order. getCount uses CODES alone, so a
     * shorter NAMES or IMAGES would throw ArrayIndexOutOfBoundsException in getView or getItem.
     */
    private static final String[] CODES = {":)", ":(", ":@", "?-|", ":-<", ":o", ":|", ":U",
            "(^)", ":8", ":-D", "x-)", ":-)", "8-|", ";)"};
    private static final String[] NAMES = {"Smile", "Sad", "Angry", "Ponder", "Unhappy", "Surprised",
            "Disappointed", "Thank you", "Thumbs up", "Hold on", "Grin", "Knocked out", "Smiley",
            "Tired", "Wink"};
    private static final int[] IMAGES = {R.drawable.ic_emot_smile, R.drawable.ic_emot_sad,
            R.drawable.ic_emot_angry, R.drawable.ic_emot_ponder, R.drawable.ic_emot_sad,
            R.drawable.ic_emot_surprised, R.drawable.ic_emot_disappointed,
            R.drawable.ic_emot_thankyou, R.drawable.ic_emot_thumbsup, R.drawable.ic_emot_holdon,
            R.drawable.ic_emot_grin, R.drawable.ic_emot_knockedout, R.drawable.ic_emot_smiley,
            R.drawable.ic_emot_tired, R.drawable.ic_emot_wink};

    private final Context mContext;

    public AICEmoticonsAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return CODES.length;
    }

    /** The emoticon's name, as the dialog's toast shows it. */
    @Override
    public Object getItem(int position) {
        return NAMES[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the list never changes.
        return position;
    }

    /** The emoticon's text code, which the chat turns back into its image. */
    public String getEmoticonCode(int position) {
        return CODES[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        // Padding is set only when a view is created; a reused view keeps the padding it already
        // has.
        if (imageView == null) {
            imageView = new ImageView(mContext);
            imageView.setPadding(8, 8, 8, 8);
        }
        imageView.setImageResource(IMAGES[position]);
        // The name lets accessibility services read out an emoticon that is shown only as a
        // picture.
        imageView.setContentDescription(NAMES[position]);
        return imageView;
    }
}
