/*
 * Shows a grid of emoticons supplied by AICEmoticonsAdapter; a tap stores that position's emoticon
 * code, shows the item in a toast and dismisses the dialog. Callers read the choice through
 * getEmoticonString after dismissal, for example from a dismiss listener.
 */
package com.jaltatia.aic.csportal.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.jaltatia.aic.csportal.R;

public class AICEmoticonDialog extends Dialog {

    private GridView dlg_grid = null;
    private Context context;

    private int position;
    private String emoticonString;

    public AICEmoticonDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Select Emoticons");
        setContentView(R.layout.emoticons);
        // The grid only exists once setContentView has inflated the layout, so this lookup must
        // come after it.
        dlg_grid = (GridView) findViewById(R.id.gridview);
        final AICEmoticonsAdapter adapter = new AICEmoticonsAdapter(context);
        dlg_grid.setAdapter(adapter);
        dlg_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Remember the chosen emoticon and close the dialog
                AICEmoticonDialog.this.position = position;
                emoticonString = adapter.getEmoticonCode(AICEmoticonDialog.this.position);
                Toast.makeText(context, "" + adapter.getItem(AICEmoticonDialog.this.position),
                        Toast.LENGTH_SHORT).show();
                AICEmoticonDialog.this.dismiss();
            }
        });
    }

    /**
     * Returns null when the dialog closed without a tap, such as by the back key, and returns the
     * last pick if the dialog is shown again.
     */
    public String getEmoticonString(){
        return (emoticonString);
    }
}
