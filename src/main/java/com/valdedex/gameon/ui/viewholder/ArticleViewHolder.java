/*
 * Binds one Article to a feed card. It loads the article's media image, sets the headline and
 * source, and routes card and share-button clicks to a caller-supplied listener. It then styles
 * the bot label, icon and play badge by article type. The image area is shown or hidden only after
 * the asynchronous load reports whether an image arrived.
 */
package com.valdedex.gameon.ui.viewholder;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Preconditions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class ArticleViewHolder extends GameOnViewHolder {

	@SuppressWarnings("unused")
	private static final String TAG = ArticleViewHolder.class.getSimpleName();
	
	public ArticleViewHolder(View itemView) {
		super(itemView);
	}
	
	/**
	 * The listener may be null, in which case no click handling is attached to the card or the
	 * share button.
	 */
	public void bind(final Article article, final View.OnClickListener listener) {
		
		Preconditions.checkNotNull(article, "article == null");
		
		final View imageLayout = itemView.findViewById(R.id.image_layout);
		View cardView = itemView.findViewById(R.id.content_card);
		ImageView contentImage = (ImageView) itemView.findViewById(R.id.content_image);
		View shareContentIcon = itemView.findViewById(R.id.sharebutton);
		TextView contentHeadline = (TextView) itemView.findViewById(R.id.content_headline);
		TextView contentSource = (TextView) itemView.findViewById(R.id.content_source);
		TextView botName = (TextView) itemView.findViewById(R.id.bot_name);
		ImageView playIcon = (ImageView) itemView.findViewById(R.id.playicon);
		ImageView botIcon = (ImageView) itemView.findViewById(R.id.bot_icon);
		
		// The load runs asynchronously, so the image layout's visibility is decided in the
		// callback, not during bind.
		Ion.with(itemView.getContext()).load(article.getMediaURL())
		 .withBitmap()
		 .intoImageView(contentImage)
		 .setCallback(new FutureCallback<ImageView>() {

			@Override
			public void onCompleted(Exception e, ImageView result) {
				// Not every card layout has an image_layout view; when it is absent, the
				// visibility step is skipped.
				if (imageLayout != null) {
					// A null result, for example after a failed load, collapses the image area to
					// GONE so no empty space is left.
					imageLayout.setVisibility(result != null ? View.VISIBLE : View.GONE);
				} 
			}
		});
		
		contentHeadline.setText(article.getTitle());
		contentSource.setText(article.getSource());
		
		if (listener != null) {
			// The article is stored as the view's tag before the shared listener is attached, so
			// the listener can tell which article the clicked view belongs to.
			shareContentIcon.setTag(article);
			RXUtil.onClick(shareContentIcon, listener);
			
			cardView.setTag(article);
			RXUtil.onClick(cardView, listener);
		}
		
		// Only "video" and "news" change the play icon, bot label and bot icon. Any other type
		// falls through to default and leaves those views as they already were.
		switch(article.getType()) {
		
		case "video":
			playIcon.setVisibility(View.VISIBLE);
			botName.setText(R.string.video);
			botName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.video_bot));
			botIcon.setImageResource(R.drawable.icon_bot_video);
			break;
			
		case "news":
			playIcon.setVisibility(View.GONE);
			botName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.news_bot));
			botName.setText(R.string.news);
			
			botIcon.setImageResource(R.drawable.icon_bot_news);
			break;
		
		default:
			break;
			
		}
		
	}

}
