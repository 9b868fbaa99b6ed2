/*
 * Builds the outgoing form of a Chat: it copies the id, type, text, UGC and article, reduces the
 * sticker and mention objects to their ids, and serializes the result. Each field is annotated for
 * Jackson to be left out when null or empty, and unknown properties are ignored on read.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.MoreObjects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SendChat {

  private static final String TAG = SendChat.class.getSimpleName();

  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public String id;
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public String type;
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public String text;
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public String stickerId;
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public UGC ugc;
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public Article article;
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public String atTeamId;
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public String atUserId;

  @Override
  @JsonIgnore
  public String toString() {
    return MoreObjects
            .toStringHelper(this)
            .omitNullValues()
            .add("id", id)
            .add("type", type)
            .add("text", text)
            .add("stickerId", stickerId)
            .add("ugc", ugc)
            .add("article", article)
            .add("atTeamId", atTeamId)
            .add("atUserId", atUserId)
            .toString();
  }

  public static SendChat create(final Chat chat) {
    final SendChat send = new SendChat();
    send.id = chat.getId();
    send.type = chat.getType();
    send.text = StringUtil.stringOrDefault(chat.getText(), null);
    // Only the sticker's id is sent; a chat without a sticker sends none.
    send.stickerId = (chat.getSticker() != null) ? chat.getSticker().getId() : null;
    send.ugc = chat.getUGC();
    send.article = chat.getArticle();
    At at = chat.getAt();
    // Team and user mentions are handled independently, so an At can fill atTeamId, atUserId, both
    // or neither.
    if (at != null) {
      if (at.getTeam() != null) {
        send.atTeamId = at.getTeam().getId();
      }
      if (at.getUser() != null) {
        send.atUserId = at.getUser().getId();
      }
    }
    return send;
  }

  public static String toJson(final Chat chat) {
    // Goes through create first; then the Gson built by Utils.newGson turns the flat SendChat into
    // a JSON string.
    return Utils.newGson().toJson(create(chat));
  }

}
