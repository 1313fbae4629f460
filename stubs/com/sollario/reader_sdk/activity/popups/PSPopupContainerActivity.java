// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the activity that shows the
// articles of an edition, one a page, from the one opened, with bookmark, share, print and a plain
// text-to-speech panel (play/pause, a seek bar over the sentences, save). Its reading voice is a
// timer that moves through the sentences; swipes and buttons raise Actions.
package com.sollario.reader_sdk.activity.popups;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.sollario.psreadersdk.R;
import com.sollario.reader_sdk.activity.PSContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.text_to_speech.TTSData;
import com.sollario.reader_sdk.fragment.PSReaderFragment;

import java.util.ArrayList;
import java.util.List;

public class PSPopupContainerActivity extends PSContainerActivity {

    /** Intent extra: the 1-based index of the article to show first. */
    public static final String EXTRA_ARTICLE_INDEX = "articleIndex";
    /** How long the stand-in voice takes for a sentence. */
    public static final long SENTENCE_MILLIS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ReaderPage mArticle;
    private String[] mSentences = {};
    private int mSentence;
    private boolean mPlaying;
    private Button mBookmark;
    private Button mPlay;
    private Button mSave;
    private SeekBar mSeekBar;
    private LinearLayout mPanel;

    private final Runnable mReading = new Runnable() {
        @Override
        public void run() {
            if (mSentence < mSentences.length - 1) {
                mSeekBar.setProgress(++mSentence);
                mHandler.postDelayed(this, SENTENCE_MILLIS);
            } else {
                raise(ActionName.TTS_PLAY_COMPLETES, ActionParam.FLAG, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        LinearLayout bar = startScreen(root);
        mBookmark = button(bar, R.id.imgBookmark, "bookmark", "Bookmark", v -> raise(isSaved("bookmark", mArticle.getId())
                ? ActionName.REMOVE_BOOKMARK : ActionName.ADD_BOOKMARK, ActionParam.PAGE_NUM, current()));
        button(bar, R.id.imgShare, "share", "Share", v -> raise(ActionName.SHARE_PAGE, ActionParam.PAGE_NUM, current()));
        button(bar, R.id.imgPrint, "print", "Print", v -> raise(ActionName.PRINT_PAGE, ActionParam.PAGE_NUM, current()));
        button(bar, R.id.textToSpeech, "tts", "Listen", v -> raise(ActionName.TTS_TOGGLE_VISIBILITY,
                ActionParam.VISIBILITY, mPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        List<View> views = new ArrayList<>();
        for (ReaderPage article : mCurrentEdition.getArticles()) {
            LinearLayout view = new LinearLayout(this);
            view.setOrientation(LinearLayout.VERTICAL);
            view.addView(text(article.getName(), 22));
            view.addView(text("Page " + article.getParentPage() + "  " + sectionOf(article.getParentPage()), 14));
            view.addView(text(article.getText(), 16));
            views.add(view);
        }
        int index = getIntent().getIntExtra(EXTRA_ARTICLE_INDEX, 1);
        mReaderFragment = new PSReaderFragment(this, mCurrentEdition, views, index - 1, new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                raise(ActionName.PAGE_CHANGED, ActionParam.PAGE_NUM, position + 1);
            }
        });
        root.addView(mReaderFragment.getPager(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        mPanel = new LinearLayout(this);
        mPanel.setVisibility(View.GONE);
        mPlay = button(mPanel, R.id.imgPlay, "tts", "Play", v -> raise(ActionName.TTS_TOGGLE_PLAY, ActionParam.FLAG, !mPlaying));
        mSeekBar = new SeekBar(this);
        mSeekBar.setId(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    raise(ActionName.TTS_SEEKBAR_CHANGED, ActionParam.TTS_SEEK_VALUE, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mPanel.addView(mSeekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mSave = button(mPanel, R.id.btnsave, "tts", "Save", v -> raise(isSaved("tts", mArticle.getId())
                ? ActionName.TTS_REMOVED : ActionName.TTS_SAVED, ActionParam.TTS_DATA, ttsData()));
        root.addView(mPanel);
        setContentView(root);
        raise(ActionName.EDITION_LOADED, ActionParam.PAGE_NUM, index);
    }

    @Override
    public boolean handleAction(Action action) {
        switch (action.getName()) {
            case EDITION_LOADED:
            case PAGE_CHANGED:
                showArticle((Integer) action.getParam(ActionParam.PAGE_NUM));
                return true;
            case ADD_BOOKMARK:
            case REMOVE_BOOKMARK:
                setSaved("bookmark", mArticle.getId(), action.getName() == ActionName.ADD_BOOKMARK);
                showArticle(current());
                return true;
            case TTS_TOGGLE_VISIBILITY:
                mPanel.setVisibility((Integer) action.getParam(ActionParam.VISIBILITY));
                return true;
            case TTS_TOGGLE_PLAY:
                setPlaying((Boolean) action.getParam(ActionParam.FLAG));
                return true;
            case TTS_SEEKBAR_CHANGED:
                mSentence = (Integer) action.getParam(ActionParam.TTS_SEEK_VALUE);
                return true;
            case TTS_PLAY_COMPLETES:
                setPlaying(false);
                mSentence = 0;
                mSeekBar.setProgress(0);
                return true;
            case TTS_SAVED:
            case TTS_REMOVED:
                setSaved("tts", mArticle.getId(), action.getName() == ActionName.TTS_SAVED);
                showArticle(current());
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mReading);
        super.onDestroy();
    }

    /** 1-based index of the article shown. */
    private int current() {
        return mReaderFragment.getPager().getCurrentItem() + 1;
    }

    private TTSData ttsData() {
        return new TTSData(mCurrentEdition.getEditionGuid(), mArticle.getId(), mArticle.getName(), mArticle.getText());
    }

    /** Shows the article's saved states and restarts reading at its first sentence. */
    private void showArticle(int index) {
        ReaderPage article = mCurrentEdition.getArticles().get(index - 1);
        if (article != mArticle) {
            mArticle = article;
            setPlaying(false);
            mSentences = article.getText() == null ? new String[]{""} : article.getText().split("(?<=[.!?])\\s+");
            mSentence = 0;
            mSeekBar.setMax(mSentences.length - 1);
            mSeekBar.setProgress(0);
        }
        mBookmark.setText(isSaved("bookmark", article.getId()) ? "Bookmarked" : "Bookmark");
        mSave.setText(isSaved("tts", article.getId()) ? "Saved" : "Save");
    }

    private void setPlaying(boolean playing) {
        mPlaying = playing;
        mPlay.setText(playing ? "Pause" : "Play");
        mHandler.removeCallbacks(mReading);
        if (playing) {
            mHandler.postDelayed(mReading, SENTENCE_MILLIS);
        }
    }
}
