/*
 * Static helpers that sort model lists in place with Collections.sort. Most comparators are Guava
 * ComparisonChains that put a flag group first and then compare lowercased names. Nothing is
 * shared between methods, so they can be called in any order. The last method does not sort: it
 * splits football game events into consecutive drives held in a SparseArray.
 */
package com.valdedex.gameon.util;

import android.util.SparseArray;

import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

public class SortUtil {
    private static final String TAG = SortUtil.class.getSimpleName();

    /**
     * Sort the topics by name, ignoring case.
     *
     * @param topics
     */
    public static void sortTopicsByAlpha(List<Topic> topics) {
        Preconditions.checkNotNull(topics, "topics == null");
        //sort topics by name
        Collections.sort(topics, (lhs, rhs) -> {
            ComparisonChain cc = ComparisonChain.start()
                    .compare(lhs.getName().toLowerCase(), rhs.getName().toLowerCase());
            return cc.result();
        });
    }

    /**
     * Order the Huddles new first, then by last message, newest first.
     *
     * @param huddles
     */
    public static void sortMyHuddles(List<Huddle> huddles) {
        Preconditions.checkNotNull(huddles, "huddles == null");
        Collections.sort(huddles, (lhs, rhs) -> {
            DateTime lhsDate = lhs.getLastMessageAtDate();
            DateTime rhsDate = rhs.getLastMessageAtDate();
            // Joda's DateTimeComparator treats a null DateTime as the current time, so a huddle
            // without a last message sorts as if its last message were sent now.
            DateTimeComparator dtComp = DateTimeComparator.getInstance();
            ComparisonChain cc = ComparisonChain.start()
                    .compareTrueFirst(lhs.isNewValue(), rhs.isNewValue())
                    .compare(rhsDate, lhsDate, dtComp);
            return cc.result();
        });
    }

    /**
     * Order the Huddles Private first ascending by name
     * Then order Public Huddles ascending by name
     *
     * @param huddles
     */
    public static void sortMyHuddlesPrivate(List<Huddle> huddles) {
        Collections.sort(huddles, (lhs, rhs) -> {
            ComparisonChain cc = ComparisonChain.start()
                    .compareFalseFirst(lhs.isPublicValue(), rhs.isPublicValue())
                    .compare(lhs.getName().toLowerCase(), rhs.getName().toLowerCase());
            return cc.result();
        });
    }

    /**
     * Group and sort Huddle members: admins first, then by first name
     * (or alias when there is no first name).
     *
     * @param members
     */
    public static void groupAndSortHuddleMembers(List<User> members) {
        Preconditions.checkNotNull(members, "members == null");
        Collections.sort(members, (lhs, rhs) -> {
            // An empty first name falls back to the alias, so admins and non-admins are each
            // ordered by whichever of the two is shown.
            String lVal = lhs.getFirstName().isEmpty() ? lhs.getAlias() : lhs.getFirstName();
            String rVal = rhs.getFirstName().isEmpty() ? rhs.getAlias() : rhs.getFirstName();
            ComparisonChain cc = ComparisonChain.start()
                    .compareTrueFirst(lhs.isAdmin(), rhs.isAdmin())
                    .compare(lVal.toLowerCase(), rVal.toLowerCase());
            return cc.result();
        });
    }

    public static boolean sortHuddleMembersPending(List<User> members) {
        Preconditions.checkNotNull(members, "members == null");
        // A one-element array lets the lambda set the flag, because a captured local must be
        // effectively final. With fewer than two members the comparator never runs, so the method
        // returns false.
        final boolean hasPending[] = {
                false
        };
        Collections.sort(members, (lhs, rhs) -> {
            // The non-short-circuit | reads both pending flags; the result is true if any compared
            // pair contained a pending user.
            if (lhs.isPending() | rhs.isPending()) {
                hasPending[0] = true;
            }
            ComparisonChain cc = ComparisonChain.start()
                    .compareFalseFirst(lhs.isPending(), rhs.isPending());
            return cc.result();
        });
        return hasPending[0];
    }

    /**
     * Group and sort contacts in the following order:
     * <ol>
     * <li>alias, in reverse order (contacts without alias last)</li>
     * <li>first name, or last name when there is no first name</li>
     * </ol>
     *
     * @param contacts
     */
    public static void groupAndSortContacts(List<User> contacts) {
        Preconditions.checkNotNull(contacts, "contacts == null");
        Collections.sort(contacts, (lhs, rhs) -> {
            // A null or empty alias becomes "", and the reversed natural order puts "" last. For
            // example, "zed" sorts before "amy", which sorts before a contact with no alias.
            String lAlias = !StringUtil.isEmpty(lhs.getAlias()) ? lhs.getAlias() : "";
            String rAlias = !StringUtil.isEmpty(rhs.getAlias()) ? rhs.getAlias() : "";
            String lVal = lhs.getFirstName().isEmpty() ? lhs.getLastName() : lhs.getFirstName();
            String rVal = rhs.getFirstName().isEmpty() ? rhs.getLastName() : rhs.getFirstName();
            ComparisonChain cc = ComparisonChain.start()
                    .compare(lAlias.toLowerCase(), rAlias.toLowerCase(), Ordering.natural().reverse())
                    .compare(lVal.toLowerCase(), rVal.toLowerCase());
            return cc.result();
        });
    }

    /**
     * Order the Games by status, then by start date (closed and canceled games
     * newest first), then by away team alias.
     *
     * @param games
     */
    public static void games(List<Game> games) {
        Preconditions.checkNotNull(games, "games == null");
        Collections.sort(games, (lg, rg) -> {
            // Status values are ordered ascending by subtraction; for example, status 1 versus
            // status 3 gives -2, so the first game sorts earlier.
            int comp = lg.statusForSort() - rg.statusForSort();
            if ((lg.statusForSort() - rg.statusForSort()) != 0) {
                return comp;
            }

            // A null start time is treated as the epoch, so undated games sort before dated ones
            // in ascending order.
            DateTime lgTime = lg.getStarts() == null ? new DateTime(0) : lg.getStarts();
            DateTime rgTime = rg.getStarts() == null ? new DateTime(0) : rg.getStarts();
            // Only the left game's state is checked here. Swapping the two times makes this
            // comparison descending, newest first.
            if (lg.isClosed() || lg.isCanceled()) {
                // reverse the displayed sort of closed games
                DateTime temp = lgTime;
                lgTime = rgTime;
                rgTime = temp;
            }

            comp = lgTime.compareTo(rgTime);
            if (comp == 0) {
                // Games that tie on start time fall back to the away team alias, compared ignoring
                // case. A missing team or alias is treated as "".
                String lTeamName = lg.getAwayTeam() != null ? lg.getAwayTeam().getAlias() : "";
                String rTeamName = rg.getAwayTeam() != null ? rg.getAwayTeam().getAlias() : "";
                comp = (lTeamName != null ? lTeamName : "").compareToIgnoreCase(rTeamName != null ? rTeamName : "");
            }

            return comp;
        });
    }

    /**
     * Order the Teams by name, ignoring case.
     *
     * @param teams
     */
    public static void teams(List<Team> teams) {
        Preconditions.checkNotNull(teams, "teams == null");
        Collections.sort(teams, (lhs, rhs) -> {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        });
    }

    public static void usersFirstName(List<User> users) {
        Preconditions.checkNotNull(users, "users == null");
        Collections.sort(users, (lhs, rhs) -> {
            // users with an id first
            ComparisonChain cc = ComparisonChain.start()
                    .compareTrueFirst(!lhs.getId().isEmpty(), !rhs.getId().isEmpty())
                    .compare(lhs.getFirstName().toLowerCase(), rhs.getFirstName().toLowerCase());
            return cc.result();
        });
    }

    public static void usersFullName(List<User> users) {
        Preconditions.checkNotNull(users, "users == null");
        Collections.sort(users, (lhs, rhs) -> {
            return lhs.getFullName().compareToIgnoreCase(rhs.getFullName());
        });
    }

    /**
     * Walks the events in list order and skips those that are not valid drives. Each run of
     * consecutive events whose Drive is equal becomes one list, keyed 0, 1, 2 and so on. For
     * example, drives A, A, B, A give keys 0=[A,A], 1=[B] and 2=[A].
     */
    public static SparseArray<List<GameEvent>> orderFootballDrives(List<GameEvent> gameEvents) {
        SparseArray<List<GameEvent>> driveEvents = new SparseArray<>();
        int driveIdx = 0;
        GameEvent prevEvent = null;
        for (GameEvent event : gameEvents) {
            if (!event.isValidDrive()) {
                continue;
            }
            // The first valid event always opens drive 0, whatever its Drive value.
            if (driveEvents.size() == 0) {
                prevEvent = event;
                driveEvents.put(driveIdx, Lists.newArrayList(event));
            } else {
                GameEvent.Drive currentDrive = event.getDrive();
                // When the previous event has no drive, a freshly created Drive stands in for the
                // comparison.
                GameEvent.Drive prevDrive = (prevEvent != null && prevEvent.getDrive() != null) ?
                        prevEvent.getDrive() : GameEvent.Drive.create();
                // An event with a null drive never matches, so it always starts a new entry.
                if (currentDrive != null && currentDrive.equals(prevDrive)) {
                    // run same drive
                    List<GameEvent> drive = driveEvents.get(driveIdx);
                    drive.add(event);
                    prevEvent = event;
                } else {
                    // add new drive
                    ++driveIdx;
                    driveEvents.put(driveIdx, Lists.newArrayList(event));
                    prevEvent = event;
                }
            }
        }
        return driveEvents;
    }
}
