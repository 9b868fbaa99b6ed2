/*
 * Models one event of a game, read from JSON by Jackson with unknown keys ignored, and passed
 * between Android components as a Parcelable. The nested Period and Drive hold the period and
 * drive the event belongs to. Each has its own parcel format and a mergeFrom that applies an
 * update only when the ids match. GameEvent.mergeFrom copies the non-empty fields of a newer event
 * and hands the nested objects to their own mergeFrom, so a partial update keeps existing values.
 * The type string is compared against the constants to classify the event and to build display
 * text. Parcel reads and writes must follow the same field order, starting with the Event
 * superclass fields.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.reflect.TypeToken;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GameEvent extends Event {

    /**
     * Built once from a Guava TypeToken so that callers can pass getJavaType's shared instance to
     * an ObjectMapper when reading a GameEvent.
     */
    private static final JavaType javaType = new ObjectMapper().getTypeFactory()
            .constructType(new TypeToken<GameEvent>() {}.getType());

    /**
     * Values that type is compared against; equals and the switch in getEventType are
     * case-sensitive, so incoming strings must match exactly.
     */
    public static final String HALFTIME = "halftime";
    public static final String PERIOD_END = "period_end";
    public static final String GAME_OVER = "game_over";
    public static final String PENALTY = "penalty";
    public static final String TIMEOUT = "timeout";
    public static final String TV_TIMEOUT = "tvtimeout";
    public static final String TEAM_TIMEOUT = "teamtimeout";
    public static final String CONVERSION = "conversion";

    public static final String CHALLENGE = "challenge";

    public static final String KICKOFF = "kickoff";

    public static final String REVIEW = "review";

    public static final String EXTRAPOINT = "extra_point";

    /**
     * Android uses this to rebuild events from a parcel through the protected constructor, and to
     * size arrays of them.
     */
    public static final Parcelable.Creator<GameEvent> CREATOR = new Parcelable.Creator<GameEvent>() {
        @Override
        public GameEvent createFromParcel(Parcel source) {
            return new GameEvent(source);
        }

        @Override
        public GameEvent[] newArray(int size) {
            return new GameEvent[size];
        }
    };

    public static JavaType getJavaType() {
        return javaType;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Period implements Parcelable {

        public static final Parcelable.Creator<Period> CREATOR = new Parcelable.Creator<Period>() {
            @Override
            public Period createFromParcel(Parcel in) {
                return new Period(in);
            }

            @Override
            public Period[] newArray(int size) {
                return new Period[size];
            }
        };

        /**
         * A Period from the no-arg constructor starts with empty id and label and number 0.
         */
        private String id = "";
        private String label = "";
        private int number;

        public Period() {

        }

        /**
         * Reads id, label and number in the same order writeToParcel writes them; changing one
         * side alone corrupts the result.
         */
        protected Period(Parcel in) {
            id = in.readString();
            label = in.readString();
            number = in.readInt();
        }

        public String getId() {
            return id;
        }

        public void setId(String mId) {
            id = mId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String mLabel) {
            label = mLabel;
        }

        public int getNumber() {
            return number;
        }

        public void setNumber(int mNumber) {
            number = mNumber;
        }

        public static Period create() {
            return new Period();
        }

        // Only merges updates that refer to the same period
        public void mergeFrom(Period mPeriod) {
            // The incoming id is the receiver of equals, so a null incoming id, or one that
            // differs, leaves this period untouched. Example: this is id "p2", label "2nd", number
            // 2, and the update is id "p2", label "", number 3; the label stays "2nd" and number
            // becomes 3.
            if (mPeriod.getId() != null && mPeriod.getId().equals(id)) {
                if (!StringUtil.isEmpty(mPeriod.label)) {
                    label = mPeriod.label;
                }
                // Copied without a check because an int has no empty state, so an update carrying
                // 0 overwrites the stored number.
                number = mPeriod.number;
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("id", id).add("label", label).add("number", number)
                    .toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(label);
            dest.writeInt(number);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Drive implements Parcelable {

        public static final Parcelable.Creator<Drive> CREATOR = new Parcelable.Creator<Drive>() {
            @Override
            public Drive createFromParcel(Parcel in) {
                return new Drive(in);
            }

            @Override
            public Drive[] newArray(int size) {
                return new Drive[size];
            }
        };

        /**
         * Every drive value is kept as a string and defaults to empty, so getters on a fresh Drive
         * return "" rather than null.
         */
        private String id = "";
        private String possessionTeamId = "";
        private String playCount = "";
        private String yardTotal = "";
        private String result = "";

        public Drive() {

        }

        /**
         * Field order here must match writeToParcel: id, possession team, play count, yard total,
         * result.
         */
        protected Drive(Parcel in) {
            id = in.readString();
            possessionTeamId = in.readString();
            playCount = in.readString();
            yardTotal = in.readString();
            result = in.readString();
        }

        public String getId() {
            return id;
        }

        public void setId(String mId) {
            id = mId;
        }

        public String getPossessionTeamId() {
            return possessionTeamId;
        }

        public void setPossessionTeamId(String mPossessionTeamId) {
            possessionTeamId = mPossessionTeamId;
        }

        public String getPlayCount() {
            return playCount;
        }

        public void setPlayCount(String mPlayCount) {
            playCount = mPlayCount;
        }

        public String getYardTotal() {
            return yardTotal;
        }

        public void setYardTotal(String mYardTotal) {
            yardTotal = mYardTotal;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String mResult) {
            result = mResult;
        }

        public static Drive create() {
            return new Drive();
        }

        // Drives are identified by id only
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Drive)) {
                return false;
            }
            Drive that = (Drive) other;
            // Guava's Objects.equal accepts nulls, so two drives with null ids are equal, and two
            // fresh drives with empty ids are equal too.
            return Objects.equal(getId(), that.getId());
        }

        @Override
        public int hashCode() {
            // Hashes only the id so that it agrees with equals; drives with the same id collide in
            // hash-based collections whatever their other values.
            return Objects.hashCode(getId());
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).omitNullValues().add("id", id)
                    .add("possessionTeam", possessionTeamId).add("playCount", playCount)
                    .add("yardTotal", yardTotal).add("result", result).toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(possessionTeamId);
            dest.writeString(playCount);
            dest.writeString(yardTotal);
            dest.writeString(result);
        }

        // Only merges updates that refer to the same drive
        public void mergeFrom(Drive mDrive) {
            // Like Period.mergeFrom, a null or different incoming id makes this a no-op; each
            // string is then replaced only when the update's value is non-empty.
            if (mDrive.getId() != null && mDrive.getId().equals(id)) {
                if (!StringUtil.isEmpty(mDrive.possessionTeamId)) {
                    possessionTeamId = mDrive.possessionTeamId;
                }
                if (!StringUtil.isEmpty(mDrive.playCount)) {
                    playCount = mDrive.playCount;
                }
                if (!StringUtil.isEmpty(mDrive.yardTotal)) {
                    yardTotal = mDrive.yardTotal;
                }
                if (!StringUtil.isEmpty(mDrive.result)) {
                    result = mDrive.result;
                }
            }
        }
    }

    private Game game;
    private String type;
    private String teamId;
    private String detail;
    private String text;
    private String description;
    private String time;
    /**
     * Sponsor, period and drive start with instances from their create factories because mergeFrom
     * calls mergeFrom on this event's own copies without a null check.
     */
    private Sponsor sponsor = Sponsor.create();
    private String gameId;
    private Period period = Period.create();
    private String down = "";
    private String distance  = "";
    private String fieldPosition = "";
    private Drive drive = Drive.create();

    public GameEvent() {

    }

    /**
     * Reads the Event superclass fields first through super(in), then this class's fields in the
     * exact order writeToParcel writes them; nested Parcelables get their own class loaders to be
     * found.
     */
    protected GameEvent(Parcel in) {
        super(in);
        game = in.readParcelable(Game.class.getClassLoader());
        type = in.readString();
        teamId = in.readString();
        detail = in.readString();
        text = in.readString();
        description = in.readString();
        time = in.readString();
        sponsor = in.readParcelable(Sponsor.class.getClassLoader());
        gameId = in.readString();
        period = in.readParcelable(Period.class.getClassLoader());
        down = in.readString();
        distance = in.readString();
        fieldPosition = in.readString();
        drive = in.readParcelable(Drive.class.getClassLoader());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues().add("id", getId()).add("type", type)
                .add("game", game).add("teamId", teamId).add("detail", detail).add("text", text)
                .add("description", description).add("time", time).add("sponsor", sponsor)
                .add("gameId", gameId).add("down", down).add("distance", distance)
                .add("fieldPosition", fieldPosition).add("period", period).add("drive", drive).toString();
    }


    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public String getType() {
        return type;
    }

    @JsonProperty("teamId")
    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Sponsor getSponsor() {
        return sponsor;
    }

    public void setSponsor(Sponsor mSponsor) {
        // Null is replaced with a new Sponsor so that the sponsor field stays non-null for
        // mergeFrom and isSponsored.
        sponsor = mSponsor == null ? new Sponsor() : mSponsor;
    }

    public boolean isSponsored() {
        // Counts as sponsored only when the sponsor has a non-empty id; a default or empty sponsor
        // gives false.
        return sponsor != null && !StringUtil.isEmpty(sponsor.getId());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period mPeriod) {
        // Null becomes a fresh Period, keeping the field non-null for mergeFrom.
        period = mPeriod == null ? Period.create() : mPeriod;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String mGameId) {
        gameId = mGameId;
    }

    public Drive getDrive() {
        return drive;
    }

    public void setDrive(Drive mDrive) {
        // Null becomes a fresh Drive; since its id is empty, isValidDrive then returns false.
        drive = mDrive == null ? Drive.create() : mDrive;
    }

    public boolean isValidDrive() {
        return drive != null && !StringUtil.isEmpty(drive.getId());
    }

    public String getDown() {
        return down;
    }

    public void setDown(String mDown) {
        down = mDown;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String mDistance) {
        distance = mDistance;
    }

    public String getFieldPosition() {
        return fieldPosition;
    }

    public void setFieldPosition(String mFieldPosition) {
        fieldPosition = mFieldPosition;
    }

    public boolean isValidDown() {
        // Needs both down and distance non-empty and neither equal to the "-" placeholder.
        // Example: down "3" and distance "7" give true; down "3" and distance "-" give false.
        return !StringUtil.isEmpty(distance) && !StringUtil.isEmpty(down)
                && !"-".equals(down) && !"-".equals(distance);
    }

    public boolean addEventType() {
        // True for eight types: the three timeout kinds, conversion, extra point, kickoff, review
        // and challenge. A null type gives false because each constant is the receiver of equals.
        return TEAM_TIMEOUT.equals(type) || TIMEOUT.equals(type) || TV_TIMEOUT.equals(type)
                || CONVERSION.equals(type) || EXTRAPOINT.equals(type) || KICKOFF.equals(type) || REVIEW.equals(type)
                || CHALLENGE.equals(type);
    }

    public boolean isPreviousPlay() {
        // True for period end, game over, TV timeout and penalty; TV timeout is also matched by
        // addEventType.
        return PERIOD_END.equals(type) || GAME_OVER.equals(type) || TV_TIMEOUT.equals(type)
                || PENALTY.equals(type);
    }

    public boolean isHalftime() {
        // Needs a period_end type plus a detail of "halftime" in any letter case, so "Halftime"
        // matches but a halftime type alone does not.
        return PERIOD_END.equals(type) && !StringUtil.isEmpty(detail)
                && detail.toLowerCase().equals("halftime");
    }

    public String getOrdinalDown() {
        // "1", "2" and "3" map to their ordinals; any other non-empty value, such as "4", gives
        // "4th", and an empty or null down gives "".
        String text = "";
        if (!StringUtil.isEmpty(down)) {
            if (down.equals("1")) {
                text = "1st";
            } else if (down.equals("2")) {
                text = "2nd";
            } else if (down.equals("3")) {
                text = "3rd";
            } else {
                text = "4th";
            }
        }
        return text;
    }

    public String getEventType() {
        String text = "";

        // type must be non-null, since a switch on a null String throws NullPointerException;
        // types not listed, such as penalty or game_over, return "".
        switch (type) {
            case TIMEOUT:
            case TEAM_TIMEOUT:
            case TV_TIMEOUT:
                text = "Timeout";
                break;

            case CONVERSION:
                text = "2-pt Conversion";
                break;

            case EXTRAPOINT:
                text = "Extra Point";
                break;

            case KICKOFF:
                text = "Kickoff";
                break;

            case REVIEW:
                text = "Review";
                break;

            case CHALLENGE:
                text = "Challenge";
                break;
        }

        return text;
    }

    public boolean isEventType() {
        // True only for kickoff, extra point and conversion; an empty or null type gives false
        // before any comparison.
        return !StringUtil.isEmpty(type)
                && (type.equals(KICKOFF) || type.equals(EXTRAPOINT) || type.equals(CONVERSION));
    }

    // Copies over only the non-empty values of the given event
    public void mergeFrom(GameEvent mEvent) {
        // mEvent must be non-null. game and the Event superclass fields are never merged. Example:
        // a stored down "2" and an incoming down "" leave down as "2".
        if (!StringUtil.isEmpty(mEvent.type)) {
            type = mEvent.type;
        }
        if (!StringUtil.isEmpty(mEvent.teamId)) {
            teamId = mEvent.teamId;
        }
        if (!StringUtil.isEmpty(mEvent.detail)) {
            detail = mEvent.detail;
        }
        if (!StringUtil.isEmpty(mEvent.text)) {
            text = mEvent.text;
        }
        if (!StringUtil.isEmpty(mEvent.description)) {
            description = mEvent.description;
        }
        if (!StringUtil.isEmpty(mEvent.time)) {
            time = mEvent.time;
        }
        // The nested objects are merged in place rather than replaced, so an update naming a
        // different period or drive id is ignored by their mergeFrom.
        if(mEvent.sponsor != null) {
            sponsor.mergeFrom(mEvent.sponsor);
        }
        if (!StringUtil.isEmpty(mEvent.gameId)) {
            gameId = mEvent.gameId;
        }
        if(mEvent.period != null) {
            period.mergeFrom(mEvent.period);
        }
        if (!StringUtil.isEmpty(mEvent.down)) {
            down = mEvent.down;
        }
        if (!StringUtil.isEmpty(mEvent.distance)) {
            distance = mEvent.distance;
        }
        if (!StringUtil.isEmpty(mEvent.fieldPosition)) {
            fieldPosition = mEvent.fieldPosition;
        }
        if(mEvent.drive != null) {
            drive.mergeFrom(mEvent.drive);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first to match the super(in) call in the parcel constructor.
        super.writeToParcel(dest, flags);
        // Nested Parcelables are written with flags 0, and the constructor reads them back with
        // the matching class loaders.
        dest.writeParcelable(game, 0);
        dest.writeString(type);
        dest.writeString(teamId);
        dest.writeString(detail);
        dest.writeString(text);
        dest.writeString(description);
        dest.writeString(time);
        dest.writeParcelable(sponsor, 0);
        dest.writeString(gameId);
        dest.writeParcelable(period, 0);
        dest.writeString(down);
        dest.writeString(distance);
        dest.writeString(fieldPosition);
        dest.writeParcelable(drive, 0);
    }
}
