/*
 * Builds and binds the flat row list for a huddle's about screen in a RecyclerView. The rows are
 * huddle details, followed topics, admins, members, notification preferences and a trailing
 * add/remove button. Each setter stores new data and calls replaceData, which rebuilds mList from
 * scratch in a fixed order and notifies the whole data set. getItemViewType maps each row object's
 * class to a view type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts the row back and binds it. Clicks are routed to one Listener, and nothing
 * happens until setListener has been called.
 */
package com.valdedex.gameon.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.HuddlePreferences;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.section.AdminsSection;
import com.valdedex.gameon.section.DetailsSection;
import com.valdedex.gameon.section.FollowingSection;
import com.valdedex.gameon.section.MembersSection;
import com.valdedex.gameon.section.PushNotificationsSection;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.ui.viewholder.ContactViewHolder;
import com.valdedex.gameon.ui.viewholder.EmptyViewHolder;
import com.valdedex.gameon.ui.viewholder.GameOnViewHolder;
import com.valdedex.gameon.ui.viewholder.HuddleAddRemoveViewHolder;
import com.valdedex.gameon.ui.viewholder.HuddleDetailViewHolder;
import com.valdedex.gameon.ui.viewholder.NotificationsViewHolder;
import com.valdedex.gameon.ui.viewholder.SectionViewHolder;
import com.valdedex.gameon.ui.viewholder.TopicViewHolder;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.SortUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AboutAdapter extends HuddleHeaderRecyclerAdapter {
  private static final String TAG = AboutAdapter.class.getSimpleName();
  /**
   * These values must match the cases in both onCreateViewHolder and getLayoutForView, and must
   * differ from -1, which is the header placeholder type.
   */
  private static final int SECTION_VIEWTYPE = 0;
  private static final int DETAILS_VIEWTYPE = 1;
  private static final int FOLLOWING_ITEM_VIEWTYPE = 2;
  private static final int USERS_VIEWTYPE = 3;
  private static final int NOTIFICATIONS_VIEWTYPE = 4;
  private static final int ADD_REMOVE_VIEWTYPE = 5;
  
  private List<Topic> mTopics = Lists.newArrayList();
  private List<User> mAdmins = Lists.newArrayList();
  private List<User> mMembers = Lists.newArrayList();
  private Map<String, User> mContacts = Collections.emptyMap();
  private Context mContext;
  private AccountController mAccount;
  private Huddle mHuddle;
  private HuddlePreferences mPreferences;
  private boolean mIsAdmin;
  private Listener mListener;

  /**
   * Created once and reused on every rebuild; mEditListener tells them apart with equals, so the
   * same instances must go into mList.
   */
  private final Section mDetailSection;
  private final Section mFollowingSection;
  private final Section mAdminSection;
  private final Section mMembersSection;
  private final Section mNotificationsSection;
  private final Section mPendingMembersSection;
  private final Section mPendingAdminsSection;
  /**
   * Placeholder users shown as action rows; onBindViewHolder tells them apart by their
   * isPlaceholder, isAdmin and isAccepted flags.
   */
  private final User mAddAdmin;
  private final User mAddMember;
  private final User mRemoveMember;

  /**
   * Pixel offset read from the default_margin resource; setTopicMargin scales it by 1.5 for the
   * outer edges of the topic block.
   */
  private int mTopicMargin;
  /**
   * Boolean returned by SortUtil.sortHuddleMembersPending for the latest list; when true,
   * addAdmins or addMembers inserts a pending header row.
   */
  private boolean mPendingAdmins;
  private boolean mPendingMembers;

  private SectionView.OnClickActionListener mEditListener =
      new SectionView.OnClickActionListener() {

        @Override
        public void onClick(final SectionView view, final Section section) {
          if (mListener != null) {
            // Only the details and following sections are given the EDIT action, so clicks from
            // any other section fall through and are ignored.
            if (mDetailSection.equals(section)) {
              mListener.onEditPressed(mDetailSection);
            } else if (mFollowingSection.equals(section)) {
              mListener.onEditPressed(mFollowingSection);
            }
          }
        }
      };

  private View.OnClickListener mAddRemoveListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      if (mListener != null) {
        mListener.onAddRemovePressed(v);
      }
    }
  };

  /**
   * The add-admin placeholder opens editing of the admin section rather than calling
   * onEditMembers.
   */
  private View.OnClickListener mAddAdminListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mListener != null) {
        mListener.onEditPressed(mAdminSection);
      }
    }
  };

  private View.OnClickListener mAddMembersListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // false means add members; mRemoveMembersListener passes true for removal.
      if (mListener != null) {
        mListener.onEditMembers(false);
      }
    }
  };

  private View.OnClickListener mRemoveMembersListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mListener != null) {
        mListener.onEditMembers(true);
      }
    }
  };

  /**
   * Constructor.
   * 
   * @param context The {@link Context} to use.
   * @param account The {@link AccountController} used when binding contacts.
   * @param headerView The header {@link View} shown above the list.
   */
  public AboutAdapter(final Context context, final AccountController account, final View headerView) {
    super(context, headerView);
    Preconditions.checkNotNull(context, "context == null");
    Preconditions.checkNotNull(account, "account == null");

    // create some sections to reuse.
    mContext = context;
    mAccount = account;
    // setAction returns the section, so each one can be built and configured in a single
    // assignment.
    mDetailSection = new DetailsSection(context).setAction(Section.Action.EDIT);
    mFollowingSection = new FollowingSection(context).setAction(Section.Action.EDIT);
    mAdminSection = new AdminsSection(context).setAction(Section.Action.NONE);
    mMembersSection = new MembersSection(context).setAction(Section.Action.NONE);
    // Replaces the label set by MembersSection with the all_members string.
    mMembersSection.label = mContext.getString(R.string.all_members);
    mNotificationsSection = new PushNotificationsSection(context).setAction(Section.Action.NONE);
    // Admins and members get separate pending headers, so both can appear in the list at once.
    mPendingMembersSection =  new Section(context.getString(R.string.pending)).setAction(Section.Action.NONE);
    mPendingAdminsSection =  new Section(context.getString(R.string.pending)).setAction(Section.Action.NONE);
    
    // placeholder items for the admins and members sections.
    mAddAdmin = User.createAddAdmin(context);
    mAddMember = User.createAddMembers(context);
    mRemoveMember = User.createRemoveMembers(context);
    
    mTopicMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.default_margin);
    
    // With no huddle, topics or admins yet and mIsAdmin false, this adds only the details,
    // following and admin section rows.
    replaceData();
  }

  /**
   * Set the huddle to display, which also decides whether this adapter binds as an admin.
   * @param huddle an {@link Huddle} to bind.
   */
  public void setHuddle(final Huddle huddle) {
    Preconditions.checkNotNull(huddle, "huddle == null");
    mHuddle = huddle;
    // mIsAdmin controls the add-admin and remove-members rows, the edit actions on sections and
    // the remove option on the add/remove button.
    mIsAdmin = huddle.isAdminValue();
    replaceData();
  }

  /**
   * Set the {@link List} of admins to display.
   * @param admins A {@link List} of {@link User} admins.
   */
  public void setAdmins(final List<User> admins) {
    Preconditions.checkNotNull(admins, "admins == null");

    // check if the same.
    if (mAdmins.size() != admins.size() || !mAdmins.equals(admins)) {
      mPendingAdmins = SortUtil.sortHuddleMembersPending(admins);
      mAdmins = admins;
      replaceData();
    }
  }

  /**
   * Set the {@link List} of members to display.
   * @param members A {@link List} of {@link User} members.
   */
  public void setMembers(final List<User> members) {
    Preconditions.checkNotNull(members, "members == null");
 
    // check if the same.
    if (mMembers.size() != members.size() || !mMembers.equals(members)) {
      mPendingMembers = SortUtil.sortHuddleMembersPending(members);
      mMembers = members;
      replaceData();
    }
  }

  /**
   * Set the {@link List} of topics to display.
   * @param topics A {@link List} of {@link Topic} topics.
   */
  public void setTopics(final List<Topic> topics) {
    Preconditions.checkNotNull(topics, "topics == null");
 
    // check if the same.
    if (mTopics.size() != topics.size() || !mTopics.equals(topics)) {
      // Copied before sorting, so the caller's list is not reordered. Because the stored copy is
      // sorted, passing the same topics in a different order fails the equals check and triggers a
      // rebuild.
      mTopics = Lists.newArrayList(topics);
      SortUtil.sortTopicsByAlpha(mTopics);
      replaceData();
    }
  }

  /**
   * @param preferences The {@link HuddlePreferences} for this user in this huddle.
   */
  public void setPreferences(final HuddlePreferences preferences) {
    Preconditions.checkNotNull(preferences, "preferences == null");
    // On the first call mPreferences is null, and equals(null) is false by contract, so the first
    // preferences always cause a rebuild.
    if (!preferences.equals(mPreferences)) {
      mPreferences = preferences;
      replaceData();
    }
  }

  /**
   * Set the {@link Listener} for this adapter.
   * @param listener A {@link Listener} callback.
   */
  public void setListener(final Listener listener) {
    Preconditions.checkNotNull(listener, "listener == null");
    mListener = listener;
  }

  @Override
  public GameOnViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    final int layoutResId = getLayoutForView(viewType);
    final LayoutInflater inflater = LayoutInflater.from(mContext);
    final View view;
    
    // -1 is the header placeholder view type
    if (viewType == -1) {
      // The header placeholder comes from the superclass helper, so the layout resolved above is
      // not inflated for it.
      view = inflateHeaderPlaceholderView();
    } else {
      view = inflater.inflate(layoutResId, parent, false);
    }

    final GameOnViewHolder holder;
    switch (viewType) {
      case -1:
        holder =  new HeaderViewHolder(view);
        break;
      case SECTION_VIEWTYPE:
        holder = new SectionViewHolder(view);
        break;
      case DETAILS_VIEWTYPE:
        holder = new HuddleDetailViewHolder(view);
        break;
      case FOLLOWING_ITEM_VIEWTYPE:
        holder = new TopicViewHolder(view);
        break;
      case USERS_VIEWTYPE:
        holder = new ContactViewHolder(view);
        break;
      case NOTIFICATIONS_VIEWTYPE:
        holder = new NotificationsViewHolder(view);
        break;
      case ADD_REMOVE_VIEWTYPE:
        holder = new HuddleAddRemoveViewHolder(view);
        break;
      default:
        // getItemViewType only produces -1 through 5, so this branch only handles values from
        // outside that mapping.
        Log.e(TAG, "Unsupported viewType: " + viewType);
        holder = new EmptyViewHolder(view);
        break;
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(final GameOnViewHolder holder, int position) {
    // Each cast below depends on getItemViewType having chosen the holder type from this same
    // object's class.
    final Object object = mList.get(position);
    if (holder instanceof ContactViewHolder) {
      final User user = (User) object;
      // A placeholder with isAdmin set is the add-admin row. Among the other placeholders,
      // isAccepted selects the remove-members listener instead of the add-members one. Ordinary
      // users are bound with no listener.
      if (user.isPlaceholder() && user.isAdmin()) {
        ((ContactViewHolder) holder).bind(mAccount, user, mAddAdminListener, false, false);
      } else if (user.isPlaceholder()) {
        if (user.isAccepted()) {
          ((ContactViewHolder) holder).bind(mAccount, user, mRemoveMembersListener, false, false);
        } else {
          ((ContactViewHolder) holder).bind(mAccount, user, mAddMembersListener, false, false);
        }
      } else {
        ((ContactViewHolder) holder).bind(mAccount, user, null, false, false);
      }
    } else if (holder instanceof SectionViewHolder) {
      final Section section = (Section) object;
      ((SectionViewHolder) holder).bind(section, mIsAdmin, mEditListener);
    } else if (holder instanceof TopicViewHolder) {
      final Topic topic = (Topic) object;
      setTopicMargin(((TopicViewHolder) holder).itemView, topic);
      ((TopicViewHolder) holder).bind(topic, null,true, false);
    } else if (holder instanceof HuddleDetailViewHolder) {
      ((HuddleDetailViewHolder) holder).bind(mHuddle);
    } else if (holder instanceof HuddleAddRemoveViewHolder) {
      // True only when the viewer is an admin and the admin list has exactly one entry, pending
      // admins included. For example, an admin viewer with admins [A] gets true, with [A, B] gets
      // false, and a non-admin viewer always gets false.
      final boolean showRemove = mIsAdmin && mAdmins.size() == 1 ? true : false;
      ((HuddleAddRemoveViewHolder) holder).bind(mAddRemoveListener, showRemove,
          mHuddle.isSubscribedValue());
    } else if (holder instanceof NotificationsViewHolder) {
      ((NotificationsViewHolder) holder).bind(mPreferences, mListener);
    } else if (holder instanceof HeaderViewHolder) {
      // noop.
    } else {
      Log.e(TAG, "Unknown holder type: " + holder);
    }
  }

  @Override
  public int getItemViewType(int position) {
    final Object object = mList.get(position);
    final int viewType;
    // A View row counts as the header only when a header view exists.
    if (mHeaderView != null && object instanceof View) {
      viewType = -1;
    } else if (object instanceof Section) {
      viewType = SECTION_VIEWTYPE;
    } else if (object instanceof Huddle) {
      viewType = DETAILS_VIEWTYPE;
    } else if (object instanceof User) {
      viewType = USERS_VIEWTYPE;
    } else if (object instanceof Topic) {
      viewType = FOLLOWING_ITEM_VIEWTYPE;
    } else if (object instanceof HuddlePreferences) {
      viewType = NOTIFICATIONS_VIEWTYPE;
    } else {
      // Any other object falls through to here; in practice that is the plain Object that
      // replaceData appends last.
      viewType = ADD_REMOVE_VIEWTYPE;
    }
    return viewType;
  }

  private int getLayoutForView(int viewType) {
    int layoutRes;
    switch (viewType) {
      case -1:
        layoutRes = R.layout.huddle_header_placeholder;
        break;
      case SECTION_VIEWTYPE:
        layoutRes = R.layout.section_view;
        break;
      case DETAILS_VIEWTYPE:
        layoutRes = R.layout.card_huddle_detail;
        break;
      case FOLLOWING_ITEM_VIEWTYPE:
        layoutRes = R.layout.pill_gray_button_border;
        break;
      case USERS_VIEWTYPE:
        layoutRes = R.layout.row_contact_item;
        break;
      case NOTIFICATIONS_VIEWTYPE:
        layoutRes = R.layout.card_huddle_notifications;
        break;
      case ADD_REMOVE_VIEWTYPE:
        layoutRes = R.layout.one_button_layout;
        break;
      default:
        layoutRes = R.layout.row_noheight;
        break;
    }
    return layoutRes;
  }

  private void replaceData() {
    // The list is rebuilt completely each time rather than patched, so the full
    // notifyDataSetChanged at the end is needed.
    clear();
    
    mList.add(mDetailSection);
    if (mHuddle != null) {
      mList.add(mHuddle);
    }
    
    mList.add(mFollowingSection);
    if (!mTopics.isEmpty()) {
      mList.addAll(mTopics);
    }
    
    mList.add(mAdminSection);
    if (!mAdmins.isEmpty()) {
      addAdmins();
    }
    // The add-admin placeholder always follows the admin rows, including any pending ones.
    if (mIsAdmin) {
      mList.add(mAddAdmin);
    }
    
    // Public huddles have no members section. In private ones the add-member placeholder is shown
    // to every viewer, and the remove placeholder only to admins.
    if (mHuddle != null && !mHuddle.isPublicValue()) {
      mList.add(mMembersSection);
      mList.add(mAddMember);
      if (!mMembers.isEmpty()) {
        addMembers();
      }
      if (mIsAdmin) {
        mList.add(mRemoveMember);
      }
    }
    
    // Notifications are shown only to admins or subscribers, and only once preferences have been
    // set.
    if (mHuddle != null && (mIsAdmin || mHuddle.isSubscribedValue()) && mPreferences != null) {
      mList.add(mNotificationsSection);
      mList.add(mPreferences);
    }
    
    if (mHuddle != null) {
      // A plain Object marks where the add/remove button goes; getItemViewType maps it to
      // ADD_REMOVE_VIEWTYPE.
      mList.add(new Object());
    }
    
    notifyDataSetChanged();
  }

  private void addAdmins() {

    // The pending header is inserted before the first pending user reached and at most once.
    // Non-pending users that come after it still appear below it. For example, [A, B(pending), C]
    // yields A, Pending, B, C.
    boolean addedPendingSection = false;
    
    if (mPendingAdmins) {
      for (User admin : mAdmins) {
        if (admin.isPending() && !addedPendingSection) {
          addedPendingSection = true;
          mList.add(mPendingAdminsSection);
        }
        mList.add(admin);
      }
    } else {
      mList.addAll(mAdmins);
    }
  }

  private void addMembers() {
    // This follows the same rule as addAdmins, using mPendingMembersSection.
    boolean addedPendingSection = false;
    
    if (mPendingMembers) {
      for (User members: mMembers) {
        if (members.isPending() && !addedPendingSection) {
          addedPendingSection = true;
          mList.add(mPendingMembersSection);
        }
        mList.add(members);
      }
    } else {
      mList.addAll(mMembers);
    }
  }
  
  /**
   * With mTopicMargin at 16px the outer margin is 24px. The first topic gets a 24px top margin and
   * the last a 24px bottom margin, while the others get 16px top and 0 bottom. Left and right are
   * always 24px, and a single topic gets both outer margins. indexOf uses equals, so equal topics
   * share the first match's index.
   */
  private void setTopicMargin(View view, Topic topic) {
    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
    final int goosedMargin = (int) (mTopicMargin * 1.5f);
    
    // need to account for pill button sizes for first and last items
    params.topMargin = mTopicMargin;
    // Held views are recycled, so every margin is reset before the first and last topic
    // adjustments are applied.
    params.bottomMargin = 0;
    if (mTopics.indexOf(topic) == 0) {
      params.topMargin = goosedMargin;
    }
    
    if (mTopics.indexOf(topic) == mTopics.size() - 1) {
      params.bottomMargin = goosedMargin;
    }
    
    params.leftMargin = goosedMargin;
    params.rightMargin = goosedMargin;
    
    view.setLayoutParams(params);
  }

  /**
   * The three toggle callbacks reach the notifications card, because the listener itself is passed
   * to NotificationsViewHolder when it is bound.
   */
  public interface Listener {

    public void onAdminMessagesToggle(boolean adminMessagesOn);

    public void onUserMessagesToggle(boolean userMessagesOn);

    public void onGameStartToggle(boolean gameStartOn);

    public void onAddRemovePressed(final View button);

    public void onEditPressed(final Section section);
    
    public void onEditMembers(boolean remove);

  }

}
