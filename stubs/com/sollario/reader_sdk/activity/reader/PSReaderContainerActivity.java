// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the activity that shows an
// edition: a plain page viewer (page number, section, image if any) with a toolbar, the articles and
// links of the shown page, and a page browser. Swipes and buttons raise Actions.
package com.sollario.reader_sdk.activity.reader;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.sollario.psreadersdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.PSContainerActivity;
import com.sollario.reader_sdk.activity.popups.PSPopupContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.fragment.PSReaderFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PSReaderContainerActivity extends PSContainerActivity {

    private int mPage = 1;
    private Button mBookmark;
    private LinearLayout mItems;
    private HorizontalScrollView mBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        LinearLayout bar = startScreen(root);
        List<ReaderPage> pages = mCurrentEdition.getPages();
        button(bar, R.id.imgPrev, "previous", "<", v -> {
            if (mPage > 1) {
                raise(ActionName.OPEN_PREVIOUS_PAGE, ActionParam.PAGE_NUM, mPage - 1);
            }
        });
        button(bar, R.id.imgNext, "next", ">", v -> {
            if (mPage < pages.size()) {
                raise(ActionName.OPEN_NEXT_PAGE, ActionParam.PAGE_NUM, mPage + 1);
            }
        });
        mBookmark = button(bar, R.id.imgBookmark, "bookmark", "Bookmark", v -> raise(isSaved("bookmark", "" + mPage)
                ? ActionName.REMOVE_BOOKMARK : ActionName.ADD_BOOKMARK, ActionParam.PAGE_NUM, mPage));
        button(bar, R.id.page_control, "pages", "Pages", v -> raise(ActionName.PAGEBROWSER_VISBILITY_CHANGED,
                ActionParam.VISIBILITY, mBrowser.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE, ActionParam.PAGE_NUM, mPage));
        button(bar, R.id.imgShare, "share", "Share", v -> raise(ActionName.SHARE_PAGE, ActionParam.PAGE_NUM, mPage));
        button(bar, R.id.imgPrint, "print", "Print", v -> raise(ActionName.PRINT_PAGE, ActionParam.PAGE_NUM, mPage));

        List<View> views = new ArrayList<>();
        LinearLayout browser = new LinearLayout(this);
        for (int i = 0; i < pages.size(); i++) {
            views.add(pageView(i + 1, pages.get(i)));
            int index = i;
            Button go = new Button(this);
            go.setText(pages.get(i).getName());
            go.setOnClickListener(v -> {
                raise(ActionName.PAGEBROWSER_VISBILITY_CHANGED, ActionParam.VISIBILITY, View.GONE, ActionParam.PAGE_NUM, mPage);
                mReaderFragment.getPager().setCurrentItem(index, false);
            });
            browser.addView(go);
        }
        mReaderFragment = new PSReaderFragment(this, mCurrentEdition, views, 0, new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                raise(ActionName.PAGE_CHANGED, ActionParam.PAGE_NUM, position + 1);
            }
        });
        root.addView(mReaderFragment.getPager(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mItems = new LinearLayout(this);
        root.addView(mItems);
        mBrowser = new HorizontalScrollView(this);
        mBrowser.addView(browser);
        mBrowser.setVisibility(View.GONE);
        root.addView(mBrowser);
        setContentView(root);
        raise(ActionName.EDITION_LOADED, ActionParam.PAGE_NUM, mPage);
    }

    @Override
    public boolean handleAction(Action action) {
        Object pageNum = action.getParam(ActionParam.PAGE_NUM);
        switch (action.getName()) {
            case EDITION_LOADED:
            case PAGE_CHANGED:
                showPage((Integer) pageNum);
                return true;
            case OPEN_NEXT_PAGE:
            case OPEN_PREVIOUS_PAGE:
                mReaderFragment.getPager().setCurrentItem((Integer) pageNum - 1, false);
                return true;
            case ADD_BOOKMARK:
            case REMOVE_BOOKMARK:
                setSaved("bookmark", "" + pageNum, action.getName() == ActionName.ADD_BOOKMARK);
                showPage(mPage);
                return true;
            case PAGEBROWSER_VISBILITY_CHANGED:
                mBrowser.setVisibility((Integer) action.getParam(ActionParam.VISIBILITY));
                return true;
            case OPEN_POPUP:
                List<ReaderPage> articles = mCurrentEdition.getArticles();
                for (int i = 0; i < articles.size(); i++) {
                    if (articles.get(i).getId().equals(action.getParam(ActionParam.POPUP_ID))) {
                        startActivity(new Intent(this, ReaderManager.getInstance().getClassManager().getPopupActivity())
                                .putExtra(ReaderManager.EXTRA_EDITION_GUID, mCurrentEdition.getEditionGuid())
                                .putExtra(PSPopupContainerActivity.EXTRA_ARTICLE_INDEX, i + 1));
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /** Page number, section and the page's image, if it has one. */
    private View pageView(int number, ReaderPage page) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.addView(text("Page " + page.getName(), 24));
        view.addView(text(sectionOf(number), 16));
        if (page.getUrl() != null) {
            ImageView image = new ImageView(this);
            try {
                byte[] png = Files.readAllBytes(new File(mCurrentEdition.getLocalDir(), new File(page.getUrl()).getName()).toPath());
                image.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
            } catch (IOException e) {
                Log.w("PSReader", "No image for page " + number + ": " + e);
            }
            image.setAdjustViewBounds(true);
            view.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    /** Shows the page's bookmark state and the buttons of its articles and links. */
    private void showPage(int number) {
        mPage = number;
        mBookmark.setText(isSaved("bookmark", "" + number) ? "Bookmarked" : "Bookmark");
        mItems.removeAllViews();
        for (ReaderPage article : mCurrentEdition.getArticles()) {
            if (article.getParentPage() == number) {
                button(mItems, mItems.findViewById(R.id.reader_article) == null ? R.id.reader_article : View.NO_ID, "articles",
                        article.getDisplayName(), v -> raise(ActionName.OPEN_POPUP, ActionParam.POPUP_ID, article.getId(), ActionParam.PAGE_NUM, mPage));
            }
        }
        for (ReaderPage link : mCurrentEdition.getLinks()) {
            if (link.getParentPage() == number) {
                button(mItems, mItems.findViewById(R.id.reader_link) == null ? R.id.reader_link : View.NO_ID, "links", link.getName(),
                        v -> raise(link.getCustomView() != null ? ActionName.OPEN_CUSTOM_VIEW : ActionName.OPEN_URI, ActionParam.URI, link.getUrl(),
                                ActionParam.CUSTOM_VIEW, link.getCustomView(), ActionParam.PAGE_NUM, mPage));
            }
        }
    }
}
