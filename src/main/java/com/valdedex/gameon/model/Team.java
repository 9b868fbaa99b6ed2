/*
 * Models a team as an Event subtype with profile strings, optional per-match stats and season
 * standings, and nests the ConferenceRecord, Standings and MatchStats value types. Jackson builds
 * instances from JSON and ignores unknown properties. The Parcelable code moves instances between
 * Android components by writing fields in a fixed order that each Parcel constructor reads back in
 * the same order. mergeFrom folds a newer, possibly partial Team into this one: non-empty strings
 * overwrite, nested objects merge field by field, and empty values keep what is already stored.
 * equals uses only the inherited id, while compareTo orders by name.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Team
    extends Event
    implements Comparable<Team>
{
    /**
     * The string fields start as "" rather than null, so getters return a value and mergeFrom's
     * emptiness checks treat a property missing from the JSON as unset.
     */
    private String name = "";
    private String alias = "";
    private String country = "";
    private String countryCode = "";
    private String logoURL = "";
    private String seed = "";

    /**
     * The public constructor always fills this, and setMatchStats never stores null. The Parcel
     * constructor stores whatever was written, which may be null.
     */
    private MatchStats matchStats;
    /**
     * Stays null until it is set, merged in or read from a Parcel. mergeFrom adopts the source's
     * instance when this one is null.
     */
    private Standings standings;

    private String sport     = "";
    private boolean offSeason;

    @JsonIgnore
    private String record;

    @JsonIgnore
    public boolean isOffSeason()
    {
        return offSeason;
    }

    @JsonIgnore
    public void setOffSeason(boolean off)
    {
        offSeason = off;
    }

    /**
     * Creates matchStats up front so mergeFrom can merge into it without first checking for null.
     */
    public Team()
    {
        matchStats = MatchStats.create();
    }

    @Override
    public String toString()
    {
        // omitNullValues drops matchStats or standings when they are null. country and countryCode
        // are not included in the output.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("id", getId())
                .add("name", name)
                .add("alias", alias)
                .add("sport", sport)
                .add("logoURL", logoURL)
                .add("seed", seed)
                .add("offSeason", offSeason)
                .add("matchStats", matchStats)
                .add("standings", standings)
                .toString();
    }

    /**
     * Two teams are equal when their inherited ids are equal under Guava's null-safe
     * Objects.equal, so two null ids also match. Name, stats and standings play no part.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof Team)) return false;

        Team that = (Team) other;
        return Objects.equal(this.getId(), that.getId());
    }

    /**
     * Sorts by name ignoring case, so "arsenal" comes before "Chelsea". Two different teams with
     * the same name in any case compare as 0 even though equals says they differ.
     */
    @Override
    public int compareTo(Team another)
    {
        return name.compareToIgnoreCase(another.name);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getLogoURL()
    {
        return logoURL;
    }

    public void setLogoURL(String logoURL)
    {
        this.logoURL = logoURL;
    }

    public String getSeed()
    {
        return seed;
    }

    public void setSeed(String seed)
    {
        this.seed = seed;
    }

    public Standings getStandings()
    {
        return standings;
    }

    public void setStandings(final Standings standings)
    {
        this.standings = standings;
    }

    /**
     * Never returns null. When matchStats is null, as after reading from a Parcel that held no
     * stats, it returns the static MatchStats.empty. Every such call gets that same object, so
     * calling setters on it changes what all of them see.
     */
    public MatchStats getMatchStats()
    {
        if(this.matchStats != null)
        {
            return this.matchStats;
        }
        else
        {
            return MatchStats.empty;
        }
    }

    /**
     * A null argument becomes a new default MatchStats with overs "0.0", which keeps the field
     * non-null for mergeFrom.
     */
    public void setMatchStats(MatchStats result)
    {
        if (result == null)
        {
            this.matchStats = new MatchStats();
        }
        else
        {
            this.matchStats = result;
        }
    }

    /**
     * Partial update. Each string is copied only when src's value is non-empty according to
     * StringUtil.isEmpty, so a src name of "" keeps the current name while "Lions" replaces it.
     * src must not be null, because its fields are read directly.
     */
    public void mergeFrom(Team src)
    {
        if (!StringUtil.isEmpty(src.name))
        {
            name = src.name;
        }

        if (!StringUtil.isEmpty(src.alias))
        {
            alias = src.alias;
        }

        if (!StringUtil.isEmpty(src.country))
        {
            country = src.country;
        }

        if (!StringUtil.isEmpty(src.countryCode))
        {
            countryCode = src.countryCode;
        }

        if (!StringUtil.isEmpty(src.logoURL))
        {
            logoURL = src.logoURL;
        }

        if (!StringUtil.isEmpty(src.seed))
        {
            seed = src.seed;
        }

        if (!StringUtil.isEmpty(src.sport))
        {
            sport = src.sport;
        }

        // Merges into the existing object rather than replacing it. A src built by the public
        // constructor still holds default stats, and their "" fields and "0.0" overs change
        // nothing.
        if (src.matchStats != null)
        {
            matchStats.mergeFrom(src.matchStats);
        }

        if (src.standings != null)
        {
            // With no standings yet, the source's object is adopted by reference. After that, a
            // later merge into either team's standings shows up in both.
            if (standings == null)
            {
                standings = src.standings;
            }
            else
            {
                standings.mergeFrom(src.standings);
            }
        }
    }

    public String getSport()
    {
        return sport;
    }

    public void setSport(String sport)
    {
        this.sport = sport;
    }

    /**
     * Static factory that gives the same result as the public constructor.
     */
    public static Team create()
    {
        return new Team();
    }

    /**
     * Returns 0 because the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The Event fields go first because Team(Parcel) calls super(in) before reading anything
        // else. The writes below must follow the same order as the reads there, or every later
        // field shifts onto the wrong slot.
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        dest.writeString(this.alias);
        dest.writeString(this.country);
        dest.writeString(this.countryCode);
        dest.writeString(this.logoURL);
        dest.writeString(this.seed);
        dest.writeString(this.sport);
        // writeParcelable accepts null and stores the class name with the object, so missing stats
        // or standings come back as null.
        dest.writeParcelable(this.matchStats,flags);
        dest.writeParcelable(this.standings,flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. This constructor skips the
     * public one, so matchStats can end up null here.
     */
    protected Team(Parcel in)
    {
        super(in);
        this.name = in.readString();
        this.alias = in.readString();
        this.country = in.readString();
        this.countryCode = in.readString();
        this.logoURL = in.readString();
        this.seed = in.readString();
        this.sport = in.readString();
        // The class loader lets the Parcel find the nested class whose name writeParcelable
        // recorded.
        this.matchStats = in.readParcelable(MatchStats.class.getClassLoader());
        this.standings = in.readParcelable(Standings.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild a Team, or an array of them, from a Parcel.
     */
    public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>()
    {
        @Override
        public Team createFromParcel(Parcel source)
        {
            return new Team(source);
        }

        @Override
        public Team[] newArray(int size)
        {
            return new Team[size];
        }
    };

    /**
     * A named win/loss/tie tally held as strings. Standings holds it and merges it field by field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConferenceRecord implements Parcelable
    {
        private String wins = "";
        private String losses = "";
        private String ties = "";
        private String name = "";

        public String getWins()
        {
            return wins;
        }

        public void setWins(String wins)
        {
            this.wins = wins;
        }

        public String getLosses()
        {
            return losses;
        }

        public void setLosses(String losses)
        {
            this.losses = losses;
        }

        public String getTies()
        {
            return ties;
        }

        public void setTies(String ties)
        {
            this.ties = ties;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public ConferenceRecord()
        {
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The write order must match the read order in ConferenceRecord(Parcel).
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.wins);
            dest.writeString(this.losses);
            dest.writeString(this.ties);
            dest.writeString(this.name);
        }

        protected ConferenceRecord(Parcel in)
        {
            this.wins = in.readString();
            this.losses = in.readString();
            this.ties = in.readString();
            this.name = in.readString();
        }

        public static final Parcelable.Creator<ConferenceRecord> CREATOR = new Parcelable.Creator<ConferenceRecord>()
        {
            @Override
            public ConferenceRecord createFromParcel(Parcel source)
            {
                return new ConferenceRecord(source);
            }

            @Override
            public ConferenceRecord[] newArray(int size)
            {
                return new ConferenceRecord[size];
            }
        };

        /**
         * Uses the same rule as Team.mergeFrom. A src with wins "7" and losses "" updates wins and
         * keeps the current losses.
         */
        public void mergeFrom(ConferenceRecord src)
        {
            if (!StringUtil.isEmpty(src.wins))
            {
                wins = src.wins;
            }

            if (!StringUtil.isEmpty(src.losses))
            {
                losses = src.losses;
            }

            if (!StringUtil.isEmpty(src.ties))
            {
                ties = src.ties;
            }

            if (!StringUtil.isEmpty(src.name))
            {
                name = src.name;
            }
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .omitNullValues()
                    .add("wins", wins)
                    .add("losses", losses)
                    .add("ties", ties)
                    .add("name", name)
                    .toString();
        }
    }

    /**
     * Overall win/loss/tie strings plus an optional ConferenceRecord, which stays null until it is
     * set, merged in or read from a Parcel.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Standings implements Parcelable
    {
        private String wins = "";
        private String losses = "";
        private String ties = "";
        private ConferenceRecord conferenceRecord;

        public Standings()
        {
        }

        public String getWins()
        {
            return wins;
        }

        public void setWins(String wins)
        {
            this.wins = wins;
        }

        public String getLosses()
        {
            return losses;
        }

        public void setLosses(String losses)
        {
            this.losses = losses;
        }

        public String getTies()
        {
            return ties;
        }

        public void setTies(String ties)
        {
            this.ties = ties;
        }

        public ConferenceRecord getConferenceRecord()
        {
            return conferenceRecord;
        }

        public void setConferenceRecord(ConferenceRecord conferenceRecord)
        {
            this.conferenceRecord = conferenceRecord;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The conference record is written last, together with its class name, so
         * Standings(Parcel) must read the three strings first.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.wins);
            dest.writeString(this.losses);
            dest.writeString(this.ties);
            dest.writeParcelable(this.conferenceRecord, flags);
        }

        protected Standings(Parcel in)
        {
            this.wins = in.readString();
            this.losses = in.readString();
            this.ties = in.readString();
            this.conferenceRecord = in.readParcelable(ConferenceRecord.class.getClassLoader());
        }

        public static final Parcelable.Creator<Standings> CREATOR = new Parcelable.Creator<Standings>()
        {
            @Override
            public Standings createFromParcel(Parcel source)
            {
                return new Standings(source);
            }

            @Override
            public Standings[] newArray(int size)
            {
                return new Standings[size];
            }
        };

        /**
         * Non-empty strings overwrite. When no conference record is held, src's record is adopted
         * by reference; otherwise it is merged into the existing one.
         */
        public void mergeFrom(Standings src)
        {
            if (!StringUtil.isEmpty(src.wins))
            {
                wins = src.wins;
            }

            if (!StringUtil.isEmpty(src.losses))
            {
                losses = src.losses;
            }

            if (!StringUtil.isEmpty(src.ties))
            {
                ties = src.ties;
            }

            if (src.conferenceRecord != null)
            {
                if (conferenceRecord == null)
                {
                    conferenceRecord = src.conferenceRecord;
                }
                else
                {
                    conferenceRecord.mergeFrom(src.conferenceRecord);
                }
            }
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .omitNullValues()
                    .add("wins", wins)
                    .add("losses", losses)
                    .add("ties", ties)
                    .add("conferenceRecord", conferenceRecord)
                    .toString();
        }
    }

    /**
     * overs defaults to "0.0", unlike the "" of the other fields. mergeFrom treats a src overs of
     * "0.0" as unset, so merging a default MatchStats keeps overs "12.3".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MatchStats implements Parcelable
    {
        private String score = "";
        private String runs = "";
        private String wickets = "";
        private String overs = "0.0";
        /**
         * The default instance that Team.getMatchStats returns when a team has no stats. The
         * enclosing Team can reach it even though it is private.
         */
        private static final MatchStats empty = new MatchStats();

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .omitNullValues()
                    .add("score", score)
                    .add("runs", runs)
                    .add("wickets", wickets)
                    .add("overs", overs)
                    .toString();
        }

        /**
         * Value equality over all four strings, each compared null-safely. Two freshly built
         * instances are therefore equal.
         */
        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof MatchStats)) return false;

            MatchStats that = (MatchStats) o;

            if (that == null || !Objects.equal(this.score, that.score) || !Objects.equal(this.runs, that.runs) || !Objects.equal(this.wickets, that.wickets) || !Objects.equal(this.overs, that.overs))
                return false;
            return true;
        }

        public String getScore()
        {
            return score;
        }

        public void setScore(String score)
        {
            this.score = score;
        }

        public String getRuns()
        {
            return runs;
        }

        public void setRuns(String runs)
        {
            this.runs = runs;
        }

        public String getWickets()
        {
            return wickets;
        }

        public void setWickets(String wickets)
        {
            this.wickets = wickets;
        }

        public String getOvers()
        {
            return overs;
        }

        public void setOvers(String overs)
        {
            this.overs = overs;
        }

        /**
         * Static factory that gives the same result as new MatchStats().
         */
        public static MatchStats create()
        {
            return new MatchStats();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The write order must match the read order in MatchStats(Parcel).
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.score);
            dest.writeString(this.runs);
            dest.writeString(this.wickets);
            dest.writeString(this.overs);
        }

        public MatchStats()
        {
        }

        protected MatchStats(Parcel in)
        {
            this.score = in.readString();
            this.runs = in.readString();
            this.wickets = in.readString();
            this.overs = in.readString();
        }

        public static final Parcelable.Creator<MatchStats> CREATOR = new Parcelable.Creator<MatchStats>()
        {
            @Override
            public MatchStats createFromParcel(Parcel source)
            {
                return new MatchStats(source);
            }

            @Override
            public MatchStats[] newArray(int size)
            {
                return new MatchStats[size];
            }
        };

        /**
         * Each non-empty src string replaces the current one. For example, src runs "145" replaces
         * runs, while src wickets "" leaves wickets as it was.
         */
        public void mergeFrom(MatchStats src)
        {
            if (!StringUtil.isEmpty(src.score))
            {
                score = src.score;
            }

            if (!StringUtil.isEmpty(src.runs))
            {
                runs = src.runs;
            }

            if (!StringUtil.isEmpty(src.wickets))
            {
                wickets = src.wickets;
            }

            if (!StringUtil.isEmpty(src.overs) && !"0.0".equals(src.overs))
            {
                overs = src.overs;
            }
        }
    }
}
