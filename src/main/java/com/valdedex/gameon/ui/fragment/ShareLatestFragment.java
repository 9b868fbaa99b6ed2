/*
 * Lets the user share one article into a huddle chat, with an optional comment. newInstance packs
 * the huddle and article into the arguments, and onCreate reads them back. onCreateView wires the
 * views and starts the slide-in animation once the share panel has been laid out. onResume
 * subscribes to the user's huddles, and onMyHuddlesUpdated fills a picker whose selection replaces
 * mHuddle. Sending builds a trimmed copy of the article inside a news Chat and posts it off the
 * main thread. On success the panel animates out and the fragment pops itself off the back stack.
 */
package com.valdedex.gameon.ui.fragment;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.ui.easing.CubicEaseInInterpolator;
import com.valdedex.gameon.ui.easing.CubicEaseOutInterpolator;
import com.valdedex.gameon.ui.viewholder.ArticleViewHolder;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.EditText;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.HuddleItemTile;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.SortUtil;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class ShareLatestFragment extends ModelFragment {

  private static final String TAG = ShareLatestFragment.class.getSimpleName();

  /**
   * Fades the cancel button during exit, while the share panel uses mCloseInterpolator; both use
   * the 400 ms durations below.
   */
  private final TimeInterpolator mInterpolator = new AccelerateDecelerateInterpolator();
  private final static int ENTER_DURATION = 400, EXIT_DURATION = 400;
  private final TimeInterpolator mOpenInterpolator = new CubicEaseInInterpolator();
  private final TimeInterpolator mCloseInterpolator = new CubicEaseOutInterpolator();

  private Huddle mHuddle;
  private Article mArticle;
  private View mRoot;
  private TextView mHuddleName;
  private TextView mSelectHuddle;
  private View mCancelButton;
  private EditText mComment;
  private Button mButton;
  private SectionView mShareTitle;
  private HuddlesListAdapter mAdapter;
  /**
   * Mixed rows for the picker: index 0 is always the current mHuddle, optionally followed by the
   * section header and the other huddles.
   */
  private List<Object> mList = Lists.newArrayList();
  private Section mMyHuddlesSection;
  private ListView mHuddleList;
  private GameOnHeader mHeader;
  private GameOnApplication mApp;
  /**
   * Set by the first enter animation so later layout passes do not start it again.
   */
  private boolean mFragmentOpen;
  private LinearLayout mShareLayout;

  public static ShareLatestFragment newInstance(Huddle huddle, Article article) {

    // Both values are required, because onCreate and onCreateView dereference them without checks.
    Preconditions.checkNotNull(huddle, "huddle == null");
    Preconditions.checkNotNull(article, "article == null");

    Bundle args = new Bundle();
    args.putParcelable("huddle", huddle);
    args.putParcelable("article", article);

    ShareLatestFragment fragment = new ShareLatestFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mHuddle = getArguments().getParcelable("huddle");
    mArticle = getArguments().getParcelable("article");
    mApp = GameOnApplication.getInstance();
    // Keeps the keyboard hidden when the fragment appears; it is shown only after the comment
    // field is tapped.
    mModelActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_share_latest, container, false);

    mRoot = view.findViewById(R.id.root);
    // Marks the root clickable so taps on the empty area are consumed here rather than reaching
    // views behind the fragment.
    mRoot.setClickable(true);

    mShareLayout = (LinearLayout) view.findViewById(R.id.share_latest_layout);

    mMyHuddlesSection = new Section(getString(R.string.landing_section_myhuddles)).setAction(Section.Action.NONE);
    mHuddleList = (ListView) view.findViewById(R.id.huddle_list);
    mHeader = (GameOnHeader) view.findViewById(R.id.header);
    // The picker list and its header start hidden and are shown together by selectShareHuddle.
    mHuddleList.setVisibility(View.GONE);
    mHeader.setVisibility(View.GONE);

    mAdapter = new HuddlesListAdapter();
    mHuddleList.setAdapter(mAdapter);
    mHuddleList.setOnItemClickListener((parent, view1, position, id) -> {
      Object obj = mAdapter.getItem(position);
      // Section header rows are not Huddles, so taps on them do nothing.
      if (obj instanceof Huddle) {
        final Huddle huddle = (Huddle) obj;
        mHuddleName.setText(huddle.getName());
        mHuddle = huddle;
        mHuddleList.setVisibility(View.GONE);
        mHeader.setVisibility(View.GONE);
      }
    });

    mHeader.showButton(GameOnHeader.Position.R1, GameOnHeader.Type.CLOSE_DARK)
        .balance()
        .showBottomDivider()
        .setTitle(getString(R.string.select_huddle))
        .setListener((header, position) -> {
          // Any header button just closes the picker and keeps the current huddle.
          mHuddleList.setVisibility(View.GONE);
          mHeader.setVisibility(View.GONE);
        });

    FrameLayout contentCard = (FrameLayout) view.findViewById(R.id.content_card);
    contentCard.findViewById(R.id.sharebutton).setVisibility(View.GONE);
    mShareTitle = (SectionView) view.findViewById(R.id.section_share);
    mShareTitle.setTitle(getString(R.string.share_to));
    mShareTitle.showDivider(true, true);

    SectionView addCommetTitle = (SectionView) view.findViewById(R.id.section_comment);
    addCommetTitle.setTitle(getString(R.string.add_comment));
    addCommetTitle.setActionText(getString(R.string.optional));
    addCommetTitle.setActionTextColor(R.color.light_gray);
    addCommetTitle.showActionText();
    addCommetTitle.showDivider(true, true);

    ArticleViewHolder viewHolder = new ArticleViewHolder(view);
    // Reuses the article card layout for a preview; its share button and bottom layout are hidden
    // because they do not apply here.
    viewHolder.bind(mArticle, null);

    view.findViewById(R.id.bot_layout).setVisibility(View.GONE);
    mHuddleName = (TextView) view.findViewById(R.id.select_huddle);
    mHuddleName.setText(mHuddle.getName());
    mSelectHuddle = (TextView) view.findViewById(R.id.select_huddle_icon);
    RXUtil.onClick(mSelectHuddle, __ -> selectShareHuddle());
    RXUtil.onClick(mHuddleName, __ -> selectShareHuddle());

    mCancelButton = view.findViewById(R.id.cancel);
    RXUtil.onClick(mCancelButton, __ -> closeFragment());

    mComment = (EditText) view.findViewById(R.id.comment);
    initEditText();

    view.findViewById(R.id.one_button).findViewById(R.id.top_divider).setVisibility(View.VISIBLE);
    mButton = (Button) view.findViewById(R.id.one_button).findViewById(R.id.button);
    RXUtil.onClick(mButton, __ -> {
      // Guests are sent to registration instead; onResume relabels the button when the user
      // returns.
      if (mAccount.isLogin()) {
        shareContent();
      } else {
        Launch.registerActivity(mModelActivity, "Huddle", true);
      }
    });

    // Hook into the Layout global observer to measure views
    Utils.observeViewTree(mShareLayout, __ -> {
      // The enter animation needs the measured heights of mRoot and mShareLayout, so it waits for
      // layout and runs once.
      if (!mFragmentOpen)
        enterFragmentAnimation();
    });

    return view;
  }

  private void initEditText() {
    // The same collapse hook is installed again in editField, because stopEditing clears it.
    setKeyboardCollapse(() -> stopEditing(), mComment, mButton);
    RXUtil.onClick(mComment, __ -> editField());
    mComment.setOnClickClearButtonListener(view -> {
      // The clear button is only forwarded when the hosting activity implements the listener;
      // otherwise the click is ignored here.
      if (mModelActivity instanceof EditText.OnClickClearButtonListener) {
        ((EditText.OnClickClearButtonListener) mModelActivity).onClickClearButton(view);
      }
    });
    mComment.setOnEditTextImeBackListener((ctrl, text) -> stopEditing());
    mComment.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        stopEditing();
        return true;
      }
      return false;
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reevaluated on every resume so the label matches the login state, for example after
    // registering.
    mButton.setText(mAccount.isLogin() ? getString(R.string.send) : getString(R.string.signin_to_post));
    // The subscription delivers results to onMyHuddlesUpdated.
    subscribeMyHuddles();
  }

  @Override
  public void onPause() {
    super.onPause();
    Utils.closeKeyboard(mModelActivity);
  }

  @Override
  public void onMyHuddlesUpdated(List<Huddle> huddles) {
    // A null update is ignored and leaves the previous picker rows in place.
    if (huddles != null) {
      List<Huddle> myHuddles = Lists.newArrayList(huddles);
      // Iterates backwards so a removal does not shift unvisited items; Objects.equal also
      // tolerates null ids.
      for (int i = myHuddles.size() - 1; i >= 0; i--) {
        if (Objects.equal(myHuddles.get(i).getId(), mHuddle.getId())) {
          myHuddles.remove(i);
        }
      }
      if (!myHuddles.isEmpty()) {
        SortUtil.sortMyHuddles(myHuddles);
      }
      mList.clear();
      // Example: huddles [A, B, C] with current B give rows [B, header, A, C], with A and C in
      // SortUtil order; if only B exists the rows are just [B], with no header.
      mList.add(mHuddle);
      if (!myHuddles.isEmpty()) {
        mList.add(mMyHuddlesSection);
      }
      mList.addAll(myHuddles);
      mAdapter.notifyDataSetChanged();
    }
  }

  private void editField() {
    mComment.setCursorVisible(true);
    mComment.setFocusableInTouchMode(true);
    mComment.requestFocus();
    // Hides the share title and huddle name while typing to give the comment box more room;
    // stopEditing restores them.
    mShareTitle.setVisibility(View.GONE);
    mHuddleName.setVisibility(View.GONE);
    InputMethodManager imm = (InputMethodManager) mModelActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(mComment, InputMethodManager.SHOW_IMPLICIT);
    setKeyboardCollapse(() -> stopEditing(), mComment, mButton);
  }

  final void stopEditing() {
    mComment.clearFocus();
    mComment.setCursorVisible(false);
    mComment.setFocusableInTouchMode(false);
    // Removes the collapse hook before closing the keyboard; editField installs it again on the
    // next tap.
    clearKeyboardCollapse();
    Utils.closeKeyboard(mModelActivity);
    mShareTitle.setVisibility(View.VISIBLE);
    mHuddleName.setVisibility(View.VISIBLE);
  }

  private void selectShareHuddle() {
    mHuddleList.setVisibility(View.VISIBLE);
    mHeader.setVisibility(View.VISIBLE);
  }

  private void shareContent() {
    // Disables the button so repeated taps cannot post duplicates; it is enabled again only by
    // sendFailed, since success closes the fragment.
    mButton.setEnabled(false);
    final String userComment = mComment.getText().toString();

    final Article article = new Article();
    // An empty article id is normalised to null so the copy carries either a real id or none.
    if (StringUtil.isEmpty(mArticle.getId())) {
      article.setId(null);
    } else {
      article.setId(mArticle.getId());
    }

    article.setLink(mArticle.getLink());
    article.setMediaType(mArticle.getMediaType());
    article.setMediaURL(mArticle.getMediaURL());
    article.setSource(mArticle.getSource());
    article.setTitle(mArticle.getTitle());

    // The copy keeps only link, media, source and title; every other field set here is cleared
    // before the article is embedded in the chat.
    article.setDescription(null);
    article.setTeamId(null);
    article.setType(null);

    article.setVanity(null);
    article.setCreatedAt(null);
    article.setUpdatedAt(null);
    article.clearDates();

    final Chat chat = new Chat();
    // The chat id is generated on the device as a random UUID for each send.
    chat.setId(UUID.randomUUID().toString());
    chat.setType("news");
    chat.setArticle(article);
    // An empty comment leaves the chat text unset instead of sending an empty string.
    if (!StringUtil.isEmpty(userComment)) {
      chat.setText(userComment);
    }

    Log.d(TAG, "posting \"chat\": " + chat);

    // The request runs on the io scheduler and its callbacks run on the main thread, so the toasts
    // and view changes below are made on the UI thread.
    mApp.huddles().sendHuddleMessageObs(mHuddle.getId(), chat)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError(error -> {
          Log.e(TAG, "error sending post: " + error);
          sendFailed();
        })
        .doOnNext(c -> sendSuccess(c))
        .subscribe(DefaultObserver.empty());
  }

  private void sendFailed() {
    mButton.setEnabled(true);
    Toast.makeText(mModelActivity, getString(R.string.share_latest_failed), Toast.LENGTH_LONG).show();
  }

  final void sendSuccess(Chat chat) {
    Toast.makeText(mModelActivity, getString(R.string.share_latest_success), Toast.LENGTH_LONG).show();
    // Closing starts first; the analytics call still runs, because closeFragment only schedules
    // the pop.
    closeFragment();
    mApp.messaging().sendLocalytics(mHuddle, chat, false);
  }

  public boolean shareHuddlesOpen() {
    // The null checks let the host query this before onCreateView has created the views.
    return mHuddleList != null && mHeader != null && mHuddleList.getVisibility() == View.VISIBLE && mHeader.getVisibility() == View.VISIBLE;
  }

  public void closeShareHuddles() {
    if (mHuddleList != null) {
      mHuddleList.setVisibility(View.GONE);
    }
    if (mHeader != null) {
      mHeader.setVisibility(View.GONE);
    }
  }

  public void closeFragment() {
    // Disabling cancel blocks a second tap from queueing another pop during the exit delay.
    mCancelButton.setEnabled(false);
    if (isAdded()) {
      exitFragmentAnimations(() -> {
        FragmentManager fm;
        // The fragment is checked again because it may have been detached during the 400 ms delay.
        if (getActivity() != null && isAdded()) {
          fm = getActivity().getSupportFragmentManager();
          if (fm != null) {
            fm.popBackStackImmediate();
          }
        }
      });
    }
  }

  // Animation
  private void enterFragmentAnimation() {
    mFragmentOpen = true;

    int entryY;
    // The panel starts at the root's height, just below the visible area, and then moves up by its
    // own height. Example: root 1000 px and panel 600 px give a start Y of 1000 and an end Y of
    // 400, so the panel's bottom lines up with the root's bottom.
    int height = mRoot.getHeight();
    mShareLayout.setY(height);
    mShareLayout.setVisibility(View.VISIBLE);
    mShareLayout.setAlpha(0f);
    entryY = -mShareLayout.getHeight();

    mShareLayout.animate()
        .setDuration(ENTER_DURATION)
        .alpha(1f)
        .setInterpolator(mOpenInterpolator)
        .translationYBy(entryY);
  }

  private void exitFragmentAnimations(Action0 callback) {
    mShareLayout.animate()
        .setDuration(EXIT_DURATION)
        .setStartDelay(0)
        .setInterpolator(mCloseInterpolator)
        .alpha(0f)
        .translationY(mShareLayout.getBottom());
    mCancelButton.animate()
        .alpha(0f)
        .setInterpolator(mInterpolator)
        .setDuration(EXIT_DURATION);

    // The callback is posted after the exit duration, so the back stack pops only when the
    // slide-out has had time to finish.
    mHandler.postDelayed(callback::call, EXIT_DURATION);
  }

  /**
   * Returns two row kinds, huddle tiles and a section header, from the shared mList; item ids are
   * simply positions.
   */
  private class HuddlesListAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return mList.size();
    }

    @Override
    public Object getItem(int position) {
      return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Object obj = getItem(position);
      if (obj instanceof Huddle) {
        final Huddle huddle = (Huddle) obj;
        // A recycled view can be of the other row kind, so a SectionView is replaced by a freshly
        // inflated tile; the header branch below does the same in reverse.
        if (convertView == null || convertView instanceof SectionView) {
          convertView = LayoutInflater.from(getActivity()).inflate(R.layout.huddle_item_title, null);
        }
        final HuddleItemTile huddleItem = (HuddleItemTile) convertView;
        huddleItem.showBottomDivider(true);
        huddleItem.bind(huddle);
      } else {
        if (convertView == null || convertView instanceof HuddleItemTile) {
          convertView = LayoutInflater.from(getActivity()).inflate(R.layout.section_view, null);
        }
        final SectionView section = (SectionView) convertView;
        // Only mMyHuddlesSection is ever added as a non-Huddle row, so every header row shows that
        // section.
        section.setSection(mMyHuddlesSection);
        section.setTitle(getString(R.string.landing_section_myhuddles));
      }
      return convertView;
    }
  }
}
