/*
 * Models a message in a chat stream: Jackson builds it from JSON, it travels between Android
 * components as a Parcelable, and it carries local display and send state. What a message is
 * depends on both its type string and which payload object is set; most predicates check both. The
 * static parse helpers turn a JSONObject, or an array whose first element is an array of objects,
 * into Chat instances and tag each as live or not. Entries that fail to parse are logged and
 * dropped. Equality compares only the id from Event, and the local-only fields are neither read
 * from JSON nor written to the parcel.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Chat extends Event {
    private static final String TAG = Chat.class.getSimpleName();

    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AD = "ad";
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_SYSTEM = "system";
    public static final String TYPE_EVENT = "event";
    public static final String TYPE_SPINNER_INTERNAL = "_spinner_";

    public static enum SendStatus { NONE, SENDING, SUCCESS, FAILURE };
    public static enum PillType { TOP, MIDDLE, BOTTOM, DEFAULT };

    /**
     * One mapper and one resolved JavaType are shared by deserialize and toStringPretty, so the
     * type is built only once.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final JavaType chatType = mapper.getTypeFactory().constructType(new TypeToken<Chat>(){}.getType());


    private String type;
    private User from;
    private String text;
    private At at;
    private Sticker sticker;
    private UGC ugc;
    private HuddleEvent huddleEvent;
    private GameEvent gameEvent;
    private Article article;

    // Not in JSON
    private boolean attribution;
    /**
     * Local fields start at these defaults and return to them when a Chat is rebuilt from a
     * Parcel.
     */
    private PillType pillType = PillType.DEFAULT;
    private boolean live;
    /**
     * NONE marks a message that was not sent from this device; the
     * setSending/setSendSuccess/setSendFailure methods move it through the other states.
     */
    private SendStatus sendStatus = SendStatus.NONE;
    private boolean timestamp;
    private boolean reduceMargin;


    public Chat() {
        // needed by Jackson
    }


    @JsonIgnore
    public static JavaType getJavaType() {
        return chatType;
    }


    @JsonProperty("type")
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("from")
    public User getFrom() {
        return from;
    }
    public void setFrom(User from) {
        this.from = from;
    }

    @JsonProperty("text")
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    @JsonProperty("at")
    public At getAt() {
        return at;
    }
    public void setAt(At at) {
        this.at = at;
    }

    @JsonProperty("sticker")
    public Sticker getSticker() {
        return sticker;
    }
    public void setSticker(Sticker sticker) {
        this.sticker = sticker;
    }

    @JsonProperty("ugc")
    public UGC getUGC() {
        return ugc;
    }
    public void setUGC(UGC ugc){
        this.ugc = ugc;
    }

    @JsonProperty("huddleEvent")
    public HuddleEvent getHuddleEvent() {
        return huddleEvent;
    }
    public void setHuddleEvent(HuddleEvent huddleEvent){
        this.huddleEvent = huddleEvent;
    }

    @JsonProperty("article")
    public Article getArticle() {
        return article;
    }
    public void setArticle(Article article){
        this.article = article;
    }

    @JsonProperty("gameEvent")
    public GameEvent getGameEvent() {
        return gameEvent;
    }
    public void setGameEvent(GameEvent gameEvent){
        this.gameEvent = gameEvent;
    }


    @JsonIgnore
    public boolean isChat() {
        // Checks only the type, unlike isText, isSticker and isUGC, which also require their
        // payload.
        return Objects.equal(type, TYPE_CHAT);
    }
    @JsonIgnore
    public boolean isSystem() {
        // A system message without a huddleEvent payload is not reported as system.
        return (Objects.equal(type, TYPE_SYSTEM) &&
                huddleEvent != null);
    }
    @JsonIgnore
    public boolean isEvent() {
        return (Objects.equal(type, TYPE_EVENT) &&
                gameEvent != null);
    }
    @JsonIgnore
    public boolean isNews() {
        return (Objects.equal(type, TYPE_NEWS) &&
                article != null);
    }
    @JsonIgnore
    public boolean isAd() {
        return Objects.equal(type, TYPE_AD);
    }
    @JsonIgnore
    public boolean isVideo() {
        return Objects.equal(type, TYPE_VIDEO);
    }
    @JsonIgnore
    public boolean isSpinner() {
        return Objects.equal(type, TYPE_SPINNER_INTERNAL);
    }

    @JsonIgnore
    public boolean isText() {
        // A chat can carry text, a sticker and ugc at once, so several of these predicates can be
        // true together.
        return (Objects.equal(type, TYPE_CHAT) &&
                text != null);
    }
    @JsonIgnore
    public boolean isSticker() {
        return (Objects.equal(type, TYPE_CHAT) &&
				sticker != null);

    }
    @JsonIgnore
    public boolean isUGC() {
        return (Objects.equal(type, TYPE_CHAT) &&
                ugc != null);
    }
    @JsonIgnore
    public boolean isUGCImage() {
        // Matches any media type starting with "image", e.g. "image/png"; a missing media object
        // or type gives false.
        return (Objects.equal(type, TYPE_CHAT) &&
                ugc != null &&
                ugc.getMedia() != null &&
                ugc.getMedia().getType() != null &&
                ugc.getMedia().getType().startsWith("image"));
    }
    @JsonIgnore
    public boolean isUGCVideo() {
        return (Objects.equal(type, TYPE_CHAT) &&
				ugc != null &&
                ugc.getMedia() != null &&
                ugc.getMedia().getType() != null &&
                ugc.getMedia().getType().startsWith("video"));
    }


    @JsonIgnore
    public boolean userJoined() {
        // These three predicates match the huddleEvent action string exactly, and only on system
        // messages.
        return Objects.equal(type, TYPE_SYSTEM) &&
                huddleEvent != null &&
                Objects.equal(huddleEvent.getAction(), "user_joined");
    }
    @JsonIgnore
    public boolean userDeleted() {
        return Objects.equal(type, TYPE_SYSTEM) &&
                huddleEvent != null &&
                Objects.equal(huddleEvent.getAction(), "user_deleted");
    }
    @JsonIgnore
    public boolean nameChanged() {
        return Objects.equal(type, TYPE_SYSTEM) &&
                huddleEvent != null &&
                Objects.equal(huddleEvent.getAction(), "name_changed");
    }
    @JsonIgnore
    public boolean isFromMe(String userId) {
        // False when the sender is missing; a null userId matches a sender whose id is also null.
        return from != null &&
                Objects.equal(from.getId(), userId);
    }



    @JsonIgnore
    public static Optional<Chat> deserialize(JSONObject jo) {
        // A null argument throws NullPointerException with this message instead of failing inside
        // Jackson.
        Preconditions.checkNotNull(jo, "jo == null");

        Optional<Chat> chat;
        try {
            // The object is turned back into a string for Jackson; any exception during parsing or
            // mapping is logged and gives absent, and fromNullable covers a null result.
            chat = Optional.fromNullable(mapper.readValue(jo.toString(), chatType));
        } catch (Exception e) {
            Log.exception(TAG, e);
            chat = Optional.absent();
        }

        return chat;
    }


    /**
     * data must be a JSONObject, or the cast throws ClassCastException; returns null when parsing
     * fails, otherwise the Chat with live set.
     */
    public static Chat parseJSON(Object data, String huddleId, boolean isLive) {
        Preconditions.checkNotNull(data, "data == null");
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        Optional<Chat> chat = deserialize((JSONObject)data);
        if (chat.isPresent()) {
            chat.get().live = isLive;
            return chat.get();
        }

        return null;
    }


    @JsonIgnore
    public static Collection<Chat> parseJSONMessages(Object data, String huddleId, boolean isLive) {
        Preconditions.checkNotNull(data, "data == null");
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        Optional<Chat> chat;

        // A single message
        if (data instanceof JSONObject) {
            chat = deserialize((JSONObject)data);
            if (chat.isPresent()) {
                chat.get().live = isLive;
                return Collections.singleton(chat.get());
            }
            return Collections.emptyList();
        }

        // Messages wrapped in the first element of an array
        if (data instanceof JSONArray) {
            JSONArray d = (JSONArray)data;
            JSONArray a = d.optJSONArray(0);
            if (a != null) {
                // A HashSet keeps no order, so the order of the incoming messages is lost.
                Set<Chat> chats = Sets.newHashSet();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject jo = a.optJSONObject(i);
                    // Entries that are not JSON objects are skipped silently, and entries that
                    // fail to parse are dropped after deserialize logs them.
                    if (jo != null) {
                        chat = deserialize(jo);
                        if (chat.isPresent()) {
                            chat.get().live = isLive;
                            chats.add(chat.get());
                        }
                    }
                }
                return chats;
            }
            return Collections.emptySet();
        }

        return Collections.emptySet();
    }



    @Override
    @JsonIgnore
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Chat))
            return false;

        Chat that = (Chat) other;
        // Two chats with the same id are equal even if their content differs, and two chats with
        // null ids are equal.
        return Objects.equal(this.getId(), that.getId());
    }


    @JsonIgnore
    public boolean isAttribution() {
        return attribution;
    }
    public void setAttribution(boolean isAttribution) {
        this.attribution = isAttribution;
    }

    @JsonIgnore
    public PillType getPillType() {
        return pillType;
    }
    public void setPillType(PillType type) {
        this.pillType = type;
    }

    @JsonIgnore
    public boolean isLive() {
        return live;
    }
    public void setLive(boolean live) {
        this.live = live;
    }

    @JsonIgnore
    public SendStatus getSendStatus() {
        return sendStatus;
    }

    @JsonIgnore
    public boolean isSentByUser() {
        // Any state other than NONE, including FAILURE, counts as sent by the user.
        return (sendStatus != SendStatus.NONE);
    }

    @JsonIgnore
    public boolean isSending() {
        return (sendStatus == SendStatus.SENDING);
    }
    public void setSending() {
        sendStatus = SendStatus.SENDING;
    }

    @JsonIgnore
    public boolean isSendSuccess() {
        return (sendStatus == SendStatus.SUCCESS);
    }
    public void setSendSuccess() {
        sendStatus = SendStatus.SUCCESS;
    }

    @JsonIgnore
    public boolean isSendFailure() {
        return (sendStatus == SendStatus.FAILURE);
    }
    public void setSendFailure() {
        sendStatus = SendStatus.FAILURE;
    }



    @JsonIgnore
    public UGC newUGC() {
        // Replaces any existing ugc with a fresh instance and returns it for the caller to fill
        // in; newSticker does the same for the sticker.
        ugc = new UGC();
        return ugc;
    }


    @JsonIgnore
    public Sticker newSticker() {
        sticker = new Sticker();
        return sticker;
    }


    @Override
    @JsonIgnore
    public String toString() {
        // Null fields are omitted; send status appears only when it is not NONE, and sticker and
        // ugc are reduced to their ids and media URL.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("type", type)
                .add("id", getId())
                .add("send", (sendStatus != SendStatus.NONE ? sendStatus : null))
                .add("live", live)

                .add("text", text)
                .add("sticker", (sticker != null ? sticker.getId() : null))
                .add("stickerPackId", (sticker != null ? sticker.getStickerPackId() : null))
                .add("ugc", ((ugc != null && ugc.getMedia() != null) ? ugc.getMedia().getURL() : null))

                .add("from", from)
                .add("at", at)
                .add("huddleEvent", huddleEvent)
                .toString();
    }


    @JsonIgnore
    public String toJsonString() {
        // Serializes with a Gson instance from Utils rather than the Jackson mapper, so the
        // Jackson annotations on this class do not shape this output.
        return Utils.newGson().toJson(this);
    }


    @JsonIgnore
    public String toStringPretty() {
        // If Jackson cannot write the object, the stack trace is printed and the superclass
        // toString is returned instead.
        String str = null;
        try {
            str =
                    mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            str = super.toString();
        }
        return str;
    }


    /**
     * Reads the Event fields first, then these fields in exactly the order writeToParcel writes
     * them; a mismatch in order would misassign values.
     */
    protected Chat(Parcel in) {
        super(in);
        type = in.readString();
        text = in.readString();
        from = in.readParcelable(User.class.getClassLoader());
        at = in.readParcelable(At.class.getClassLoader());
        sticker = in.readParcelable(Sticker.class.getClassLoader());
        ugc = in.readParcelable(UGC.class.getClassLoader());
        huddleEvent = in.readParcelable(HuddleEvent.class.getClassLoader());
        gameEvent = in.readParcelable(GameEvent.class.getClassLoader());
        article = in.readParcelable(Article.class.getClassLoader());
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields must come first, to match the super(in) call in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(text);
        dest.writeParcelable(from, flags);
        dest.writeParcelable(at, flags);
        dest.writeParcelable(sticker, flags);
        dest.writeParcelable(ugc, flags);
        dest.writeParcelable(huddleEvent, flags);
        dest.writeParcelable(gameEvent, flags);
        dest.writeParcelable(article, flags);
    }


    /**
     * Android uses this creator to rebuild Chat objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel in) {
            return new Chat(in);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
