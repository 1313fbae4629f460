// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): what the reader and the
// popup viewer share: the edition shown, its page view, raising actions, toolbar buttons and the
// saved state of bookmarks and text-to-speech items. Screens are built in code.
package com.sollario.reader_sdk.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.fragment.PSReaderFragment;

import java.util.HashMap;

public abstract class PSContainerActivity extends AppCompatActivity {

    protected ReaderEdition mCurrentEdition;
    protected PSReaderFragment mReaderFragment;
    private SharedPreferences mSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentEdition = ReaderManager.getInstance().getLoadedEdition(getIntent().getStringExtra(ReaderManager.EXTRA_EDITION_GUID));
        mSaved = getSharedPreferences("reader_sdk_saved", MODE_PRIVATE);
    }

    public ReaderEdition getCurrentEdition() {
        return mCurrentEdition;
    }

    /** Does the SDK's part of an action; subclasses add theirs and call super. True when handled. */
    public boolean handleAction(Action action) {
        return false;
    }

    /** Raises an action; params are ActionParam, value pairs. */
    protected boolean raise(ActionName name, Object... params) {
        HashMap<ActionParam, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((ActionParam) params[i], params[i + 1]);
        }
        return handleAction(new Action(name, map));
    }

    /** A vertical screen: the edition's name, then a scrolling toolbar, which is returned. */
    protected LinearLayout startScreen(LinearLayout root) {
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(text(mCurrentEdition.getName(), 18));
        LinearLayout bar = new LinearLayout(this);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(bar);
        root.addView(scroll);
        return bar;
    }

    /** A toolbar button; not shown when the config's default item state hides the item. */
    protected Button button(ViewGroup bar, int id, String item, String label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(click);
        if (ReaderManager.getInstance().getConfigManager().getDefaultConfigItemState().isShown(item)) {
            bar.addView(button);
        }
        return button;
    }

    protected TextView text(String value, float size) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setPadding(16, 8, 16, 8);
        return text;
    }

    /** Name of the section the page is in; "" before the first section. */
    protected String sectionOf(int pageNumber) {
        String name = "";
        for (ReaderSection section : mCurrentEdition.getSections()) {
            if (section.startPage <= pageNumber) {
                name = section.name;
            }
        }
        return name;
    }

    protected boolean isSaved(String kind, String item) {
        return mSaved.getBoolean(kind + "/" + mCurrentEdition.getEditionGuid() + "/" + item, false);
    }

    protected void setSaved(String kind, String item, boolean saved) {
        mSaved.edit().putBoolean(kind + "/" + mCurrentEdition.getEditionGuid() + "/" + item, saved).apply();
    }
}
