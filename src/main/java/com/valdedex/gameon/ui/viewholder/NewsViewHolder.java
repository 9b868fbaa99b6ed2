/*
 * Renders a chat entry that carries an article (news, ad or video highlight) as a card, after the
 * base chat holder has bound the shared parts. bind rejects any other chat kind and then calls
 * bindNews. bindNews resets margins and visibility, loads the article image, and for sources named
 * vine plays a muted, looping inline video from a cached file. A click sends ads to an ACTION_VIEW
 * intent, vine or video items to the media screen, and the rest to the in-app web screen. Each
 * path then tags an analytics event with the huddle's id, name and type.
 */
package com.valdedex.gameon.ui.viewholder;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.activity.ShowMediaActivity;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.widget.RoundRectLayout;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.VideoCache;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.koushikdutta.ion.Ion;
import com.sprylab.android.widget.TextureVideoView;

import java.io.File;

public class NewsViewHolder extends ChatViewHolder {
	private static final String TAG = NewsViewHolder.class.getSimpleName();

	private int mMargin;

	public NewsViewHolder(View itemView, Huddle huddle, String userId, ChatAdapter.Listener listener) {
		super(itemView, huddle, userId, listener);

		// Card margin in pixels, read once and reused on every bind for the headline's top margin
		// and the source's bottom margin.
		mMargin = itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.content_card_margin);
	}

	@Override
	public void bind(Chat chat) {
		Preconditions.checkNotNull(chat, "chat == null");

		// The base bind runs before the kind check, so an unsupported chat is already partly bound
		// when the exception is thrown.
		super.bind(chat);

		if (!chat.isNews() && !chat.isAd() && !chat.isVideo()) {
			throw new IllegalArgumentException("NewsViewHolder must bind to news, ad, or highlight!");
		}

		boolean fromMe = chat.isFromMe(mUserId);

		bindNews(chat, fromMe);
	}

	private void bindNews(Chat chat, boolean fromMe) {
		Preconditions.checkNotNull(chat, "chat == null");

		final Article article = chat.getArticle();

		View newsLayout = itemView.findViewById(R.id.news_layout);
		View imageLayout = itemView.findViewById(R.id.image_layout);
		View botLayout = itemView.findViewById(R.id.bot_layout);

		ImageView contentImage = (ImageView) itemView.findViewById(R.id.content_image);
		TextureVideoView contentVideo = (TextureVideoView) itemView.findViewById(R.id.video);

		View shareButton = itemView.findViewById(R.id.sharebutton);
		ImageView playIcon = (ImageView) itemView.findViewById(R.id.playicon);

		TextView headline = (TextView) itemView.findViewById(R.id.content_headline);
		TextView source = (TextView) itemView.findViewById(R.id.content_source);

		TextView text = (TextView) itemView.findViewById(R.id.text);

		FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) newsLayout.getLayoutParams();
		layoutParam.setMargins(0, 0, 0, 0);

		RelativeLayout.LayoutParams sourceParams = (RelativeLayout.LayoutParams) source.getLayoutParams();
		// For the source, only the right margin (0) and bottom margin (mMargin) are overwritten.
		// For the headline, only the top margin (mMargin) and bottom margin (0) are overwritten.
		// Their other sides keep the layout's values.
		sourceParams.setMargins(sourceParams.leftMargin, sourceParams.topMargin, 0, mMargin);
		source.setLayoutParams(sourceParams);

		RelativeLayout.LayoutParams headlineParams = (RelativeLayout.LayoutParams) headline.getLayoutParams();
		headlineParams.setMargins(headlineParams.leftMargin, mMargin, headlineParams.rightMargin, 0);
		headline.setLayoutParams(headlineParams);

		// A non-empty chat text counts as the user's comment on the article. It sets both the
		// bubble's corner style and whether the text line shows.
		boolean isUserComment = !StringUtil.isEmpty(chat.getText());
		updateNewsBubble(!isUserComment, fromMe);

		text.setText(chat.getText());
		text.setVisibility(isUserComment ? View.VISIBLE : View.GONE);

		playIcon.setVisibility(chat.isVideo() ? View.VISIBLE : View.GONE);

		// These start hidden on every bind, with the still image shown in place of any video.
		// The image area reappears only when the article has a media URL.
		shareButton.setVisibility(View.GONE);
		imageLayout.setVisibility(View.GONE);
		contentVideo.setVisibility(View.GONE);
		contentImage.setVisibility(View.VISIBLE);

		String sourceString = StringUtil.stringOrEmpty(article.getSource());

		if (!StringUtil.isEmpty(article.getMediaURL())) {
			imageLayout.setVisibility(View.VISIBLE);

			// Only a source of "vine", ignoring case and surrounding spaces, gets the inline
			// video. The still image is loaded anyway and stays visible until the video is
			// prepared.
			if (sourceString.trim().equalsIgnoreCase("vine")) {
				playNewsVideo(contentVideo, contentImage, article.getLink());
			}

			Ion.with(itemView.getContext())
				.load(article.getMediaURL()).withBitmap().intoImageView(contentImage)
				.setCallback((e, o) -> {
					ImageView image = (ImageView) o;

					// A null view in the callback is treated as a failed load, and the whole image
					// area is hidden.
					if (image == null) {
						Log.e(TAG, "error loading article image hiding");
						imageLayout.setVisibility(View.GONE);
					}
				});
		}

		headline.setText(article.getTitle());
		source.setText(article.getSource());

		botLayout.setVisibility(View.GONE);

		// An empty or missing link makes the click do nothing. The ad check comes first, so an ad
		// that is also a video opens through the intent, not the media screen.
		RXUtil.onClick(itemView, v -> {
			if (!StringUtil.isEmpty(article.getLink())) {
				if (chat.isAd()) {
					itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtil.stringOrEmpty(article.getLink()))));
					localytics("Ad");
				} else if (sourceString.trim().equalsIgnoreCase("vine") || chat.isVideo()) {
					openUserVideo(article.getLink());
					localytics("Vine");
				} else {
					Launch.webActivity(itemView.getContext(), StringUtil.stringOrEmpty(article.getLink()), article.getTitle(), null, null);
					localytics("News");
				}
			}
		});
	}

	private void localytics(String type) {
		Lytics.tagEvent("View Huddle Item",
			"Huddle ID", mHuddle.getId(),
			"Huddle Name", mHuddle.getName(),
			"Huddle Type", mHuddle.isPublic() ? "Public" : "Private",
			"Type", type);
	}

	/**
	 * Only the third and fourth corner flags vary. With no user comment (transparent), both are
	 * true. Otherwise the third follows isFromMe and the fourth its opposite, so the sender's own
	 * comment gives (true, true, true, false).
	 */
	private void updateNewsBubble(boolean isTransparent, boolean isFromMe) {
		RoundRectLayout roundRect = (RoundRectLayout) itemView.findViewById(R.id.news_bubble);

		if (roundRect != null) {
			roundRect.setRoundedCorners(true, true, isTransparent || isFromMe, isTransparent || !isFromMe);
		}
	}

	/**
	 * When the returned Optional holds a file, the video plays now. The download callback moves
	 * the finished temporary file to its cache path and trims the cache. It then calls this method
	 * again so the next pass finds the file. If the rename fails, the temporary file is only
	 * marked for deletion at exit.
	 */
	private void playNewsVideo(TextureVideoView video, View picture, String url) {
		Optional<File> file = VideoCache.downloadVideo(itemView.getContext(), url, (e, o) -> {
			File temporaryFile = (File) o;
			if (temporaryFile != null) {
				File finalFile = VideoCache.getVideoFileForUri(itemView.getContext(), url);
				VideoCache.trim(itemView.getContext());
				if (temporaryFile.renameTo(finalFile)) {
					playNewsVideo(video, picture, url);
					return;
				}
				temporaryFile.deleteOnExit();
			}
		});
		View playIcon = itemView.findViewById(R.id.playicon);

		if (file.isPresent()) {
			video.setVisibility(View.VISIBLE);
			video.setOnErrorListener((v, x, y) -> {
				video.setVisibility(View.GONE);
				picture.setVisibility(View.VISIBLE);
				return true;
			});
			video.setOnPreparedListener(mediaPlayer -> {
				try {
					// The width keeps the video's aspect ratio at the fixed media height. E.g. a
					// 640x360 video at a 200px height gives 1.777… × 200 = 355px wide.
					float desiredHeight = itemView.getContext().getResources().getDimension(R.dimen.chat_news_media_height);
					float aspect = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
					int width = (int) (aspect * desiredHeight);

					video.setLayoutParams(new FrameLayout.LayoutParams(width, (int) desiredHeight));
					picture.setVisibility(View.GONE);

					// The still image and play icon are hidden only once the video is prepared.
					// The error listener above brings the image back if playback fails.
					mediaPlayer.setVolume(0.0f, 0.0f);
					mediaPlayer.setLooping(true);

					playIcon.setVisibility(View.GONE);

					video.start();
				} catch (Exception ex) {
					Log.exception(TAG, ex);
				}
			});
			video.setVideoPath(file.get().toString());
		}
	}

	private void openUserVideo(String url) {
		// A null url throws, and an empty url opens nothing. The media screen receives the url and
		// a fixed "video/mp4" type as extras.
		Preconditions.checkNotNull(url, "url == null");

		if (!url.isEmpty()) {
			Intent intent = new Intent(itemView.getContext(), ShowMediaActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("type", "video/mp4");
			itemView.getContext().startActivity(intent);
		}
	}
}
