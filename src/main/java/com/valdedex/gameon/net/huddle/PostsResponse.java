/*
 * Response whose data payload is a list of Article, as returned for huddle posts.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

public class PostsResponse extends DataResponse<List<Article>> {
}
