/*
 * Holds the app version and downtime data read from JSON by Jackson, which ignores unknown keys at
 * each level. The required and latest versions map to the keys required_version and
 * latest_version. A Downtime carries a start time and two optional notices, each a header and
 * body. Apart from Downtime turning its start string into a UTC DateTime, the classes only store
 * values.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.MoreObjects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GameOnVersion {

    private static final String TAG = GameOnVersion.class.getSimpleName();

    private Version required;
    private Version latest;
    private Downtime downtime;

    public GameOnVersion() {
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues().add("required", required)
                .add("latest", latest).add("downtime", downtime).toString();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Version {

        /**
         * Defaults of build 0 and an empty version remain when the JSON omits those keys.
         */
        private int build = 0;
        private String version = "";

        public Version() {
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).omitNullValues().add("build", build)
                    .add("version", version).toString();
        }

        public void setBuild(int mBuild) {
            build = mBuild;
        }

        public int getBuild() {
            return build;
        }

        public void setVersion(String mVersion) {
            version = mVersion;
        }

        public String getVersion() {
            return version;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Downtime {

        /**
         * Fields stay at 0, false or null when absent from the JSON; starts is set only through
         * the String setter below.
         */
        private int id;
        private DateTime starts;
        private boolean enabled;
        private Notice notice;
        private Notice message;

        public Downtime() {

        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).omitNullValues().add("id", id)
                    .add("enabled", enabled).add("notice", notice).add("message", message)
                    .add("starts", starts).toString();
        }

        /**
         * Plain header and body text for a downtime notice or message; both are null until set.
         */
        public static class Notice {

            private String header;
            private String body;

            public String getHeader() {
                return header;
            }

            public void setHeader(String mHeader) {
                header = mHeader;
            }

            public String getBody() {
                return body;
            }

            public void setBody(String mBody) {
                body = mBody;
            }
        }

        public int getId() {
            return id;
        }

        public void setId(int mId) {
            id = mId;
        }

        public DateTime getStarts() {
            return starts;
        }

        // Start time is parsed as UTC
        public void setStarts(String mStarts) {
            // An empty or null string gives null. Otherwise Joda-Time parses the string in
            // ISO-8601 form and throws IllegalArgumentException on other formats. A string with
            // its own offset keeps the same instant, shown in UTC.
            starts = StringUtil.isEmpty(mStarts) ? null : new DateTime(mStarts, DateTimeZone.UTC);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean mEnabled) {
            enabled = mEnabled;
        }

        public Notice getNotice() {
            return notice;
        }

        public void setNotice(Notice mNotice) {
            notice = mNotice;
        }

        public Notice getMessage() {
            return message;
        }

        public void setMessage(Notice mMessage) {
            message = mMessage;
        }
    }

    /**
     * The same annotation on the getter and the setter maps required_version both when reading and
     * when writing JSON.
     */
    @JsonProperty("required_version")
    public Version getRequired() {
        return required;
    }

    @JsonProperty("required_version")
    public void setRequired(Version mRequired) {
        required = mRequired;
    }

    /**
     * As with required_version, both accessors are annotated so that latest_version is used in
     * each direction.
     */
    @JsonProperty("latest_version")
    public Version getLatest() {
        return latest;
    }

    @JsonProperty("latest_version")
    public void setLatest(Version mLatest) {

        latest = mLatest;
    }

    public Downtime getDowntime() {
        return downtime;
    }

    public void setDowntime(Downtime mDowntime) {
        downtime = mDowntime;
    }
}
