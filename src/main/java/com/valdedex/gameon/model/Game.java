/*
 * Holds one sports game as read from JSON through Jackson, carried between Android components as a
 * Parcelable, and refreshed in place from later partial copies. The status string drives the
 * status checks and the sort rank, and the sport string drives the sport checks. Parceling writes
 * the Event fields first, then this class's fields in one fixed order that the Parcel constructor
 * reads back in the same order, with the nested Venue, Team, State and last-play objects parceled
 * in turn. mergeFrom copies only the fields a source actually carries, so a sparse update leaves
 * existing values in place.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdedex.gameon.util.DateUtil;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.joda.time.DateTime;

/**
 * Jackson skips JSON keys that have no matching property instead of failing on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Game extends Event {

    public static final String TAG = Game.class.getSimpleName();
    /**
     * The status checks below compare these values case-sensitively, so "Started" matches none of
     * them.
     */
    public static final String STARTED = "started";
    public static final String CLOSED = "closed";
    public static final String CANCELED = "canceled";
    public static final String SCHEDULED = "scheduled";
    public static final String PAUSED = "paused";
    public static final String POSTPONED = "postponed";


    /**
     * Android rebuilds parceled games through this public static field; newArray serves typed
     * arrays of games.
     */
    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel source) {
            return new Game(source);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    private boolean isTBD;
    private Venue venue;
    private Team homeTeam;
    private Team awayTeam;
    private State state;
    private String status = "";
    private String sport = "";
    private String description = "";
    /**
     * starts and ended stay null until set; a null date is parceled as 0 millis.
     */
    private DateTime starts;
    private DateTime ended;
    private GameEvent lastPlay;
    /**
     * The default constructor gives one null slot here, which mergeFrom treats as no broadcast
     * list at all.
     */
    private String[] broadcast;


    /**
     * Fills every nested object and string field, so a freshly built game has an empty venue,
     * teams and state rather than null ones; starts, ended and lastPlay stay null.
     */
    public Game() {
        super();
        status = "";
        isTBD = false;
        description = "";
        venue = Venue.create();
        homeTeam = Team.create();
        awayTeam = Team.create();
        state = State.create();
        sport = "";
        // A single null element marks an unset list; mergeFrom checks for this exact shape.
        broadcast = new String[1];
    }



    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one method without the
     * other misreads every later field. A stored 0 comes back as a null date.
     */
    protected Game(Parcel in) {
        super(in);
        this.status = in.readString();
        this.sport = in.readString();
        long tmpStarts = in.readLong();
        this.starts = tmpStarts == 0 ? null : new DateTime(tmpStarts);
        long tmpEnded = in.readLong();
        this.ended = tmpEnded == 0 ? null : new DateTime(tmpEnded);
        // A byte of 0 reads as false and any other value as true.
        this.isTBD = in.readByte() != 0;
        this.description = in.readString();
        this.venue = in.readParcelable(Venue.class.getClassLoader());
        this.homeTeam = in.readParcelable(Team.class.getClassLoader());
        this.awayTeam = in.readParcelable(Team.class.getClassLoader());
        this.state = in.readParcelable(State.class.getClassLoader());
        this.lastPlay = in.readParcelable(GameEvent.class.getClassLoader());
        this.broadcast = in.createStringArray();
    }


    @Override
    public String toString() {
        // omitNullValues drops null fields, and teams are shown by name only, so a null team is
        // left out rather than printed.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("id", getId())
                .add("sport", sport)
                .add("status", status)
                .add("starts", starts)
                .add("isTBD", isTBD)
                .add("awayTeam", awayTeam != null ? awayTeam.getName() : null)
                .add("homeTeam", homeTeam != null ? homeTeam.getName() : null)
                .add("description", description)
                .add("state", state)
                .add("venue", venue)
                .add("lastPlay", lastPlay)
                .add("broadcast", broadcast)
                .add("createdAt", createdAt)
                .add("updatedAt", updatedAt)
                .toString();
    }


    // HELPERS

    public boolean isCricket() {
        // Lowercasing first lets "Cricket" and "CRICKET" match; a null sport gives false.
        return sport != null && sport.toLowerCase().equals("cricket");
    }

    public boolean isFootball() {
        return sport != null && sport.toLowerCase().equals("football");
    }

    public boolean isBasketball() {
        return sport != null && sport.toLowerCase().equals("basketball");
    }

    public boolean isHockey() {
        return sport != null && sport.toLowerCase().equals("hockey");
    }

    public boolean isHalftime() {
        // Uses State's own halftime rule, and gives false when there is no state.
        return state != null && state.isHalftime();
    }


    // PROPS

    public String getDescription() {
        return description;
    }

    public void setDescription(final String value) {
        description = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String value) {
        status = value;
    }

    public boolean isClosed() {
        // Objects.equal accepts a null status and returns false instead of throwing.
        return Objects.equal(status, CLOSED);
    }

    public boolean isPaused() {
        return Objects.equal(status, PAUSED);
    }

    public boolean isStarted() {
        return Objects.equal(status, STARTED);
    }

    public boolean isScheduled() {
        return Objects.equal(status, SCHEDULED);
    }

    public boolean isCanceled() {
        return Objects.equal(status, CANCELED);
    }

    public boolean isPostponed() {
        return Objects.equal(status, POSTPONED);
    }


    public DateTime getLocalStart() {
        // DateUtil converts the stored UTC start to local time; gives null when no start is known.
        return starts != null ? DateUtil.getLocalTime(starts) : null;
    }

    public DateTime getStarts() {
        return starts != null ? starts : null;
    }

    public void setStarts(final String value) {
        // Cleared first, so an empty, null or unparsable value leaves starts null rather than
        // keeping the previous time.
        starts = null;
        try {
            // instanceof is false for null, so this doubles as the null check.
            if (value instanceof String && !value.isEmpty()) {
                starts = DateUtil.parseUTCDate(value);
            }
        } catch (Exception e) {
            // Parse failures are logged and swallowed, so a bad date never escapes this setter.
            Log.e(TAG, "%s", e.toString());
        }
    }

    public boolean isAboutToStart() {
        // True from ten minutes before the local start onward, including after kickoff: for a
        // 19:00 start it turns true just after 18:50 and stays true.
        return starts != null && getLocalStart().minusMinutes(10).isBeforeNow();
    }

    public DateTime getEnded() {
        return ended != null ? ended : null;
    }

    public void setEnded(final String value) {
        // Same clearing and parse handling as setStarts, applied to the end time.
        ended = null;
        try {
            if (value instanceof String && !value.isEmpty()) {
                ended = DateUtil.parseUTCDate(value);
            }
        } catch (Exception e) {
            Log.e(TAG, "%s", e.toString());
        }

    }

    /**
     * Without the explicit name Jackson would derive the property "tbd" from isTBD and setTBD, and
     * the JSON key "isTBD" would not bind.
     */
    @JsonProperty("isTBD")
    public boolean isTBD() {
        return isTBD;
    }

    @JsonProperty("isTBD")
    public void setTBD(boolean TBD) {
        isTBD = TBD;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public Team getHomeTeam() {
        return homeTeam;
    }

    public void setHomeTeam(Team homeTeam) {
        this.homeTeam = homeTeam;
    }

    public Team getAwayTeam() {
        return awayTeam;
    }

    public void setAwayTeam(Team awayTeam) {
        this.awayTeam = awayTeam;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // A null state is replaced by an empty one, which mergeFrom relies on when it merges
        // straight into this.state.
        this.state = state != null ? state : new State();
    }

    public String getSport() {
        return sport;
    }

    public void setSport(String sport) {
        this.sport = sport;
    }

    public GameEvent getLastPlay() {
        return lastPlay;
    }

    public void setLastPlay(GameEvent lastPlay) {
        this.lastPlay = lastPlay;
    }

    public String[] getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(String[] broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object other) {
        // Two games are equal when their ids match, whatever their other fields hold; null or a
        // non-Game gives false.
        return this == other || (other instanceof Game) && Objects.equal(getId(), ((Game) other).getId());
    }


    @JsonIgnore
    public int statusForSort() {
        // Ranks live games first: started or paused gives 0, scheduled or postponed 1, closed or
        // canceled 2, and any other status, including "" or null, 3. Sorting ascending on this
        // puts a paused game before a scheduled one.
        return isStarted() || isPaused() ? 0 : isScheduled() || isPostponed() ? 1 : isClosed() || isCanceled() ? 2 : 3;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Event's fields go first because the Parcel constructor calls super(in) before reading
        // these.
        super.writeToParcel(dest, flags);
        dest.writeString(this.status);
        dest.writeString(this.sport);
        // 0 millis stands for a missing date and is read back as null.
        dest.writeLong(this.starts != null ? this.starts.getMillis() : 0L);
        dest.writeLong(this.ended != null ? this.ended.getMillis() : 0L);
        dest.writeByte((byte) (this.isTBD ? 1 : 0));
        dest.writeString(this.description);
        dest.writeParcelable(this.venue, flags);
        dest.writeParcelable(this.homeTeam, flags);
        dest.writeParcelable(this.awayTeam, flags);
        dest.writeParcelable(this.state, flags);
        dest.writeParcelable(this.lastPlay, flags);
        dest.writeStringArray(this.broadcast);
    }

    /**
     * Copies each field src carries into this game and reports whether anything was copied; true
     * does not mean a value differs, since an identical non-empty status still counts. A null src
     * throws on the first field access, which is logged and gives false. An exception midway
     * leaves the earlier fields merged and returns changed as it stood at that point.
     */
    public boolean mergeFrom(final Game src) {
        boolean changed = false;
        try {
            // Empty strings in src count as absent, so a sparse update keeps the current status,
            // sport and description.
            if (!StringUtil.isEmpty(src.status)) {
                this.status = src.status;
                changed = true;
            }

            if (!StringUtil.isEmpty(src.sport)) {
                this.sport = src.sport;
                changed = true;
            }

            if (src.starts != null) {
                this.starts = src.starts;
                changed = true;
            }
            if (src.ended != null) {
                this.ended = src.ended;
                changed = true;
            }

            if (!StringUtil.isEmpty(src.description)) {
                this.description = src.description;
                changed = true;
            }

            // Merges into this game's own Venue, Team and State objects rather than taking src's,
            // so a missing Venue or Team is created empty first. The default constructor and
            // setState keep State non-null.
            if (src.venue != null) {
                if (this.venue == null) {
                    this.venue = Venue.create();
                }
                this.venue.mergeFrom(src.venue);
                changed = true;
            }

            if (src.homeTeam != null) {
                if (this.homeTeam == null) {
                    this.homeTeam = Team.create();
                }
                this.homeTeam.mergeFrom(src.homeTeam);
                changed = true;
            }
            if (src.awayTeam != null) {
                if (this.awayTeam == null) {
                    this.awayTeam = Team.create();
                }
                this.awayTeam.mergeFrom(src.awayTeam);
                changed = true;
            }

            // An empty State is the one the default constructor gave a src with no state block,
            // so it is skipped rather than clearing this game's clock and period.
            if (src.state != null && !src.state.equals(State.create())) {
                this.state.mergeFrom(src.state);
                changed = true;
            }
            if (src.lastPlay != null) {
                if (this.lastPlay == null) {
                    // With no previous play, this game takes src's play object itself rather than
                    // a copy, so later changes to it show through both games.
                    this.lastPlay = src.lastPlay;
                } else {
                    this.lastPlay.mergeFrom(src.lastPlay);
                }
                changed = true;
            }

            // Skips the one-null-slot array the default constructor makes; any other array is
            // referenced directly, not copied.
            if (src.broadcast != null && !(src.broadcast.length == 1 && src.broadcast[0] == null)) {
                this.broadcast = src.broadcast;
                changed = true;
            }
        } catch (Exception e) {
            Log.exception(Game.TAG, e);
        }

        return changed;
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Venue implements Parcelable {
        public static final Creator<Venue> CREATOR = new Creator<Venue>() {
            @Override
            public Venue createFromParcel(Parcel source) {
                return new Venue(source);
            }

            @Override
            public Venue[] newArray(int size) {
                return new Venue[size];
            }
        };

        private String id = "";
        private String name = "";
        private String city = "";
        private String country = "";


        public Venue() {
        }

        /**
         * Reads in the same order writeToParcel writes.
         */
        protected Venue(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
            this.city = in.readString();
            this.country = in.readString();
        }


        public String getId() {
            return id;
        }

        public void setId(final String value) {
            id = value;
        }

        public String getName() {
            return name;
        }

        public void setName(final String value) {
            name = value;
        }

        public String getCity() {
            return city;
        }

        public void setCity(final String value) {
            city = value;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(final String value) {
            country = value;
        }


        public static Venue create() {
            return new Venue();
        }


        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .omitNullValues()
                    .add("id", id)
                    .add("name", name)
                    .add("city", city)
                    .add("country", country)
                    .toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.city);
            dest.writeString(this.country);
        }

        /**
         * Only non-empty src fields replace this venue's values; src must not be null.
         */
        public void mergeFrom(final Venue src) {
            if (!StringUtil.isEmpty(src.id)) {
                this.id = src.id;
            }

            if (!StringUtil.isEmpty(src.name)) {
                this.name = src.name;
            }

            if (!StringUtil.isEmpty(src.city)) {
                this.city = src.city;
            }

            if (!StringUtil.isEmpty(src.country)) {
                this.country = src.country;
            }
        }
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class State implements Parcelable {
        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel source) {
                return new State(source);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };

        /**
         * Explicit JSON names bind these private fields directly, without going through the
         * setters.
         */
        @JsonProperty("time")
        private String time = "";
        @JsonProperty("period")
        private String period = "";
        @JsonProperty("possession")
        private String possession = "";
        @JsonProperty("innings")
        private String innings = "";
        @JsonProperty("battingTeam")
        private String battingTeam = "";
        @JsonProperty("description")
        private String description = "";

        public State() {

        }

        /**
         * Reads in the same order writeToParcel writes.
         */
        protected State(Parcel in) {
            this.time = in.readString();
            this.period = in.readString();
            this.possession = in.readString();
            this.innings = in.readString();
            this.battingTeam = in.readString();
            this.description = in.readString();
        }


        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .omitNullValues()
                    .add("time", time)
                    .add("period", period)
                    .add("innings", innings)
                    .add("battingTeam", battingTeam)
                    .add("description", description)
                    .toString();
        }

        @Override
        public boolean equals(Object other) {
            // Compares all six fields; Game.mergeFrom compares a source state against a fresh
            // State this way to spot an empty one.
            if (other instanceof State) {
                State that = (State) other;
                return that != null
                               && Objects.equal(time, that.time)
                               && Objects.equal(period, that.period)
                               && Objects.equal(possession, that.possession)
                               && Objects.equal(innings, that.innings)
                               && Objects.equal(battingTeam, that.battingTeam)
                               && Objects.equal(description, that.description);
            } else {
                return false;
            }
        }

        /**
         * Halftime needs an empty time string and a period equal to "halftime" in any letter case:
         * time "" with period "HalfTime" gives true, while time "0:00" with the same period gives
         * false.
         */
        private boolean isHalftime() {
            return this.time != null
                           && "".equals(this.time)
                           && !StringUtil.isEmpty(this.period)
                           && this.period.toLowerCase().equals("halftime");
        }

        public String getTime() {
            return time;
        }

        public void setTime(final String value) {
            time = value;
        }

        public String getPeriod() {
            return period;
        }

        public String getPossession() {
            return possession;
        }

        public void setPossession(String possession) {
            this.possession = possession;
        }

        public void setPeriod(final String value) {
            period = value;
        }

        public String getInnings() {
            return innings;
        }

        public void setInnings(String innings) {
            this.innings = innings;
        }

        public String getBattingTeam() {
            return battingTeam;
        }

        public void setBattingTeam(String battingTeam) {
            this.battingTeam = battingTeam;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }


        public static State create() {
            return new State();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.time);
            dest.writeString(this.period);
            dest.writeString(this.possession);
            dest.writeString(this.innings);
            dest.writeString(this.battingTeam);
            dest.writeString(this.description);
        }

        /**
         * time and period are copied whenever non-null, even when empty, so an update can blank
         * the clock, as at halftime; the other four fields are copied only when non-empty.
         */
        public void mergeFrom(final State src) {
            if (src.time != null) {
                this.time = src.time;
            }

            if (src.period != null) {
                this.period = src.period;
            }

            if (!StringUtil.isEmpty(src.possession)) {
                this.possession = src.possession;
            }

            if (!StringUtil.isEmpty(src.innings)) {
                this.innings = src.innings;
            }

            if (!StringUtil.isEmpty(src.battingTeam)) {
                this.battingTeam = src.battingTeam;
            }

            if (!StringUtil.isEmpty(src.description)) {
                this.description = src.description;
            }
        }
    }

}
