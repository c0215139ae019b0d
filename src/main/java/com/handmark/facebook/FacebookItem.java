/*
 * Represents one Facebook post or comment. parseJSON fills it from a JSON record: the author,
 * recipient, type, actions, likes and comments go into typed fields, and every other key is stored
 * as a string in fbAttributes, which the getters read. Likes and comments are each kept as a
 * reported total plus a set of downloaded entries. like, unlike, comment and deleteComment post
 * through FacebookSDK and update those on success, and the downloadMore methods page in older
 * entries. Each change marks the item dirty, flags its bookmark in ItemsDataCache and notifies the
 * channel. Serialize and Deserialize share one field order, and the outer record is encrypted with
 * a key built from the current user's id.
 */
package com.handmark.facebook;

import android.text.Html;
import android.text.Spanned;

import com.handmark.mpp.common.ByteArrayCrypto;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.SimpleApiResponseHandler;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are equal and hash by id alone, so the HashSets of comments hold at most one entry per id.
 * compareTo orders by timestamp, with the direction chosen by the receiver's type.
 */
public class FacebookItem extends BaseItem implements Comparable<FacebookItem>, IFbBaseItem  {

	/**
	 * APP_FULL_PROXY, SRC_PARAM, URL_PARAM and SAFE_IMAGE mark the wrapped image-link shapes that
	 * getPicture unwraps to reach the real image URL.
	 */
	private static final String APP_FULL_PROXY = "app_full_proxy.php";
	private static final String SRC_PARAM = "&src=";
	private static final String HTTP_PHOTOS = "http://photos";
	private static final String HTTP_PROFILE = "http://profile";
	private static final String URL_PARAM = "&url=";
	private static final String SAFE_IMAGE = "safe_image.php";
	
	/**
	 * Builds an optional "To: name" line (label from resources) and then the name attribute, or
	 * the message when no name exists. A post to Bob named Trip gives "To: Bob\nTrip".
	 */
	public String getTitle() {
		StringBuilder sb = new StringBuilder();
		
		if (getToName().length() > 0) {
			String to = Configuration.getApplicationContext().getResources().getString(R.string.to);
			sb.append(to).append(":").append(" ").append(getToName()).append("\n");
		}

		if (fbAttributes.containsKey("name")) {
			sb.append(fbAttributes.get("name"));
		} else {
			sb.append(getMessage());
		}
		
		return sb.toString();
	}

	/**
	 * Returns "" rather than null for missing keys, so callers can test length without a null
	 * check.
	 */
	public String getAttribute(String attrName) {
		if (fbAttributes.containsKey(attrName)) {
			return fbAttributes.get(attrName);
		}
		else {
			return "";
		}
	}
	
	/**
	 * Assembles HTML: the description first, then the numbered properties entries, each ending in
	 * <br>. The story text is used only when neither of those produced anything.
	 */
	public String getAbstractText() {
		StringBuilder textDesc = new StringBuilder();
		if (fbAttributes.containsKey("description")) {
			textDesc.append(fbAttributes.get("description")).append("<br>");
		}
		
		int i = 0;
		if (getFullStoryLink().indexOf("event.php") == -1) {
			//as to not add these properties to an event
			String propValue = getAttribute("properties_" + i);
			// getAttribute gives "" for a missing key, so the loop stops at the first gap. With
			// properties_0 and properties_1 present it appends two lines and stops at index 2.
			while(propValue != null && propValue.length() > 0) {
				textDesc.append(propValue).append("<br>");
				++i;
				propValue = getAttribute("properties_" + i);
			}
		}
		
		// Because of the length check, a story never appears alongside a description or
		// properties.
		if ((textDesc.length() == 0) && fbAttributes.containsKey("story")) {
			textDesc.append(fbAttributes.get("story")).append("<br>");
		}
		
		return textDesc.toString();
	}
	
	/**
	 * The Spanned is cached after the first call, so attribute changes made later are not
	 * reflected here.
	 */
	public Spanned getAbstractTextPartial() {
		if (mAbstractSpanned == null) {
			// convert the HTML into a Spanned
			mAbstractSpanned = Html.fromHtml(getAbstractText());
		}
		
		return mAbstractSpanned;
	}

	public String getStoryText() {
		return getAbstractText();
	}

	public String getName() {
		return from == null ? "" : from.name;
	}
	public String getFromId() {
		return from != null ? from.id : "";
	}

	/**
	 * Photo items whose link points back into the Facebook site get an empty link, so no full
	 * story is offered for them.
	 */
	public String getFullStoryLink() {
		String link = getItemLink();
		if ((link != null) && (type == ItemType.photo) && link.startsWith("http://www.facebook")) {
			link = "";
		}
		return link;
	}
	
	/**
	 * Video items prefer the source attribute. Otherwise the base video URL is used when the base
	 * class sees a video. If not, the link attribute is used, falling back to source for non-video
	 * items, and finally to "".
	 */
	public String getItemLink() {
		String link;
		if( type == ItemType.video ) {
			link = fbAttributes.get("source");
			if( link != null ) {
				return link;
			}
		}
		
		if( super.isVideo() ) {
			link = getVideoUrl();
		} else {
			link = fbAttributes.get("link");
			if (link == null) {
				if (type != ItemType.video) {
					link = fbAttributes.get("source");
					if (link != null) {
						return link;
					}
				}
				link = "";
			} 
		}
		
		return link;
	}

	public String getMessage() {
		return (fbAttributes.containsKey("message") ? fbAttributes.get("message") : "");
	}

	public String getCaption() {
		return (fbAttributes.containsKey("caption") ? fbAttributes.get("caption") : "");
	}
	

	public int getDownloadedLikeCount() {
		return downloadedLikes.size();
	}
	
	/**
	 * Returns a new list, so callers can modify it without touching the item's set.
	 */
	public ArrayList<FacebookSimpleItem> getDownloadedLikes() {
		return new ArrayList<FacebookSimpleItem>(downloadedLikes);
	}
	
	public int getDownloadedCommentCount() {
		return downloadedComments.size();
	}
	
	/**
	 * Sorts a copy using compareTo. Comments created by this class default to the comment type,
	 * which orders them oldest first.
	 */
	public ArrayList<FacebookItem> getDownloadedComments() {
		ArrayList<FacebookItem> sorted = new ArrayList<FacebookItem>(downloadedComments);
		Collections.sort(sorted);
		return sorted;
	}
	
	public String getAuthorProfileUrl() {
		return from != null ? from.getAuthorProfileUrl() : "";
	}

	public void setAuthorProfileUrl(String link) {
		if( from != null ) {
			from.setAuthorProfileUrl(link);
		}
	}
	
	/**
	 * True only once per author: after the request is made, the author's requestedProfileUrl flag
	 * stops repeat requests.
	 */
	public boolean shouldRequestProfileUrl() {
		return from != null && !from.requestedProfileUrl;
	}

	public void requestAuthorProfileUrl(SimpleApiResponseHandler handler) {
		FacebookSDK.requestProfileUrl(this, handler);
	}
	
	public BaseItem clone() {
		FacebookItem theClone = new FacebookItem();
		makecopy(theClone);
		return theClone;
	}
	
	/**
	 * Assigns references, so a clone shares the same likes and comments sets, attribute map,
	 * actions list and enclosures as the source. Changes made through one are seen by the other.
	 */
	protected void makecopy( BaseItem dest )
	{
		super.makecopy(dest);
		FacebookItem destFB = (FacebookItem)dest;
		destFB.from = from; //TODO:  implement clone method
		destFB.to = to;
		destFB.type = type;
		destFB.actions = actions;
		destFB.totalLikes = totalLikes;
		destFB.downloadedLikes = downloadedLikes; 
		destFB.totalComments = totalComments;
		destFB.downloadedComments = downloadedComments;
		destFB.fbAttributes = fbAttributes;
		destFB.picture = picture; //TODO:  implement clone method
		destFB.profilePicture = profilePicture; //TODO:  implement clone method
	}
	
	/**
	 * Identity is the id only; timestamps and contents are not compared.
	 */
	public boolean equals(Object otherObj) {
		if( otherObj instanceof FacebookItem ) {
			return getId().equals( ((FacebookItem)otherObj).getId() );
		}
		
		return false;
	}
	
	public int hashCode() {
		return getId().hashCode();
	}
	
	@Override
	public String getClassName() {
		return FacebookItem.class.getName();
	}

	public boolean isFacebook() {
		return true;
	}

	/**
	 * The local like is recorded only in the success runnable, so a failed post leaves the counts
	 * untouched. The caller's error runnable is not wired in here.
	 */
	public void like(final SimpleApiResponseHandler uihandler) {
		SimpleFbResponseHandler handler = new SimpleFbResponseHandler();
		handler.onSuccessRun(new Runnable() {
			public void run() {
				FacebookSimpleItem myLike = new FacebookSimpleItem();
				myLike.id = FacebookSDK.getMyId();
				myLike.name = FacebookSDK.getMyName();
				downloadedLikes.add(myLike);
				totalLikes++;
				dirty = true;
				if (uihandler != null) {
					uihandler.onSuccess();
				}
				// The bookmark and cache updates are skipped when the item has no channel id.
				if(getChannelId() != null && getChannelId().length() > 0) {
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getChannelId());
					if(bItem != null) {
						bItem.SetDirty();
					}
					ItemsDataCache.getInstance().notifyPossibleChanges(getChannelId());
				}
			}
		});
		
		FacebookSDK.postLike(getId(), handler);
	}
	
	
	/**
	 * Unlike like, this copies the caller's error runnable and UI-thread flag onto the handler.
	 */
	public void unlike(final SimpleApiResponseHandler uihandler) {
		SimpleFbResponseHandler handler = new SimpleFbResponseHandler();
		if (uihandler != null) {
			handler.onErrorRun(uihandler.getErrorRunnable());
			handler.setRunErrorOnUiThread(uihandler.isRunErrorOnUiThread());
		}
		handler.onSuccessRun(new Runnable() {
			public void run() {
				String myId = FacebookSDK.getMyId();
				// The break right after remove ends the for-each loop before the iterator runs
				// again, which is what keeps the removal inside the enhanced for loop from
				// throwing.
				for(FacebookSimpleItem like : downloadedLikes) {
					if(like.id.equals(myId)) {
						downloadedLikes.remove(like);
						break;
					}
				}
				// The total drops by one even when no downloaded like matched the current user.
				totalLikes--;
				dirty = true;
				ItemsDataCache.getInstance().notifyPossibleChanges(getChannelId());
				if (uihandler != null) {
					uihandler.onSuccess();
				}
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getChannelId());
				if(bItem != null) {
					bItem.SetDirty();
				}
			}
		});
		
		FacebookSDK.deleteLike(getId(), handler);
	}
	
	/**
	 * Removes the local copy only after the server confirms the delete.
	 */
	public void deleteComment(final String id, final SimpleApiResponseHandler uiHandler) {
		SimpleFbResponseHandler handler = new SimpleFbResponseHandler();
		if( uiHandler != null ) {
			handler.onErrorRun( uiHandler.getErrorRunnable() );
		}
		
		handler.onSuccessRun(new Runnable() {
			public void run() {
				Diagnostics.v(TAG, "onDelete successful");
				// An explicit iterator is used so that remove is allowed while the loop walks the
				// set. Because comments are equal by id, at most one entry matches.
				for(Iterator<FacebookItem> commentIterator = downloadedComments.iterator(); commentIterator.hasNext(); ) {
					FacebookItem comment = commentIterator.next();
					if(comment.getId().equals(id)) {
						commentIterator.remove();
						totalComments--;
						dirty = true;
						if( uiHandler != null ) {
							uiHandler.onSuccess();
						}
						BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getChannelId());
						if(bItem != null) {
							bItem.SetDirty();
						}						
						ItemsDataCache.getInstance().notifyPossibleChanges(getChannelId());
					}
					
				}
			}
		});
		
		FacebookSDK.deleteComment(id, handler);
	}
	
	public void comment(final String message, final SimpleApiResponseHandler uiHandler) {
		// The answer names the new comment; its id keeps each comment posted apart in the set.
		final String[] commentId = { "" };
		// A one-element array is used because the anonymous handler can only capture final locals
		// but must still write the id. The id is stored before the response goes on to the base
		// handler, so the success runnable that builds the local comment can read it.
		SimpleFbResponseHandler handler = new SimpleFbResponseHandler() {
			@Override
			public void onFacebookResponse(String response, boolean isDeltaResponse, boolean previousUpdate) {
				try {
					commentId[0] = FacebookUtil.getJSONString(new JSONObject(response), "id");
				} catch (JSONException e) {
					Diagnostics.w(TAG, e);
				}
				super.onFacebookResponse(response, isDeltaResponse, previousUpdate);
			}
		};
		if( uiHandler != null ) {
			handler.onErrorRun( uiHandler.getErrorRunnable() );
		}
		
		handler.onSuccessRun(new Runnable() {
			public void run() {
				FacebookItem myComment = new FacebookItem();
				myComment.setItemId(commentId[0]);
				myComment.from = new FacebookSimpleItem();
				myComment.from.id = FacebookSDK.getMyId();
				myComment.from.name = FacebookSDK.getMyName();
				myComment.fbAttributes.put("message", message);
				myComment.setTimestamp(System.currentTimeMillis());
				downloadedComments.add(myComment);
				totalComments++;
				dirty = true;
				if( uiHandler != null ) {
					uiHandler.onSuccess();
				}
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getChannelId());
				if(bItem != null) {
					bItem.SetDirty();
				}				
				ItemsDataCache.getInstance().notifyPossibleChanges(getChannelId());
			}
		});
		
		FacebookSDK.postComment(this, message, handler);
	}

	/**
	 * Requires a non-empty id and authorship by the current user.
	 */
	public boolean canBeDeleted() {
		return ((getId().length() > 0)
				&& getFromId().equals(FacebookSDK.getMyId()));
	}
	
	/**
	 * An item with no actions is treated as a comment. Deserialize refills actions, so this holds
	 * across storage.
	 */
	public boolean isCommentItem() {
		return (actions.size() == 0);
	}
	
	public boolean hasTo() {
		return to != null;
	}
	
	public String getToName() {
		return to == null ? "" : to.name;
	}
	
	public boolean hasComments() {
		return totalComments > 0;
	}
	
	public int getTotalCommentCount() {
		return totalComments;
	}
	
	public int getTotalLikeCount() {
		return totalLikes;
	}
	
	public boolean isLiked() {
		return totalLikes > 0;
	}

	/**
	 * Looks only at downloaded likes. A like beyond the downloaded set is not found.
	 */
	public boolean isLikedByMe() {
		for (FacebookSimpleItem item : downloadedLikes) {
			if (FacebookSDK.isItemLikedByCurrentUser(item.id)) {
				return true;
			}
		}
		return false;
	}

	public boolean isDirtyData() {
		return dirty;
	}
	
	/**
	 * Also treats the video and swf types as video, even when the base class does not; isYouTube
	 * answers the same question.
	 */
	public boolean isVideo() {
		return super.isVideo() || (type == ItemType.video || type == ItemType.swf);
	}
	
	public boolean isYouTube() {
		return isVideo();
	}
	
	@Override
	public Enclosure getArticleImage() {
		return getPicture(FacebookSDK.IMAGE_SIZE.normal);
	}
	
	/**
	 * Resolves the item's image once and caches it in picture. The first enclosure is tried first,
	 * then the picture attribute, then object_id. Any image built here is also added as an
	 * enclosure. Exceptions are logged and give null.
	 */
	public Enclosure getPicture(FacebookSDK.IMAGE_SIZE size) {
		try {
			if( picture != null ) {
				return picture;
			}
			
			if( this.getEnclosureAt(0) != null ) {
				picture = this.getEnclosureAt(0);
				return picture;
			}
			
			String picUrl = fbAttributes.get("picture");
			if( picUrl != null ) {
				// Direct photo and profile links are switched to the normal size. For example,
				// abc_s.jpg or abc_q.jpg becomes abc_n.jpg.
				if( (picUrl.startsWith("http://photos")) || (picUrl.startsWith("http://profile")) ) {
					if(picUrl.endsWith("_s.jpg") ) {
						picUrl = picUrl.replace("_s.jpg", "_n.jpg");
					} else if( picUrl.endsWith("_q.jpg") ) {
						picUrl = picUrl.replace("_q.jpg", "_n.jpg");
					}
					
					picture = new Enclosure("image/", picUrl, getId());
					addEnclosure(picture);
					return picture;
				} else {
					// For a proxied link, only the src value is URL-decoded, up to the next "&",
					// and the rest is kept as is. For example, ...&src=a%2Fb.jpg&k=v gives
					// a/b.jpg&k=v.
					int indexSrcParam = picUrl.indexOf(SRC_PARAM);
					if( picUrl.contains(APP_FULL_PROXY) && (indexSrcParam != -1) ) {
						// proxied image: decode the url-encoded value of the src parameter
						int upToSrcParamValue = (indexSrcParam + SRC_PARAM.length());
						StringBuilder sb = new StringBuilder();
						int indexAmp = picUrl.indexOf("&", upToSrcParamValue);
						if( indexAmp != -1 ) {
							String srcValueEncoded = picUrl.substring(upToSrcParamValue, indexAmp);
							sb.append(URLDecoder.decode(srcValueEncoded));
							sb.append( picUrl.substring(indexAmp) );
						} else {
							String srcValueEncoded = picUrl.substring(upToSrcParamValue);
							sb.append(URLDecoder.decode(srcValueEncoded));
						}
						
						picture = new Enclosure("image/", sb.toString(), getId());
						addEnclosure(picture);
						return picture;

					} else if( !picUrl.contains(SAFE_IMAGE) && picUrl.endsWith(".jpg") ) {
						// if it's just a link to a jpg, add it as an enclosure...
						picture = new Enclosure("image/", picUrl, getId());
						addEnclosure(picture);
						return picture;
					} else {
						// For other wrapped links, the url parameter value is taken up to the next
						// "&" and decoded. If no url parameter exists, it falls through to
						// object_id.
						int indexUrlParam = picUrl.indexOf(URL_PARAM);
						if( indexUrlParam != -1 ) {
							String url = picUrl.substring(indexUrlParam + URL_PARAM.length());
							int indexEndOfParam = url.indexOf("&");
							if(indexEndOfParam != -1) {
								url = url.substring(0, indexEndOfParam);
							}
							picture = new Enclosure("image/", URLDecoder.decode(url), getId());
							addEnclosure(picture);
							return picture;
						}
					}
				}
			}
		
			// When no usable picture URL exists, a secure picture URL of the requested size is
			// built from the object id.
			String objectId = fbAttributes.get("object_id");
			if( objectId != null ) {
				picture = new Enclosure("image/", FacebookSDK.constructSecurePictureURL(objectId, size), getId());
				addEnclosure(picture);
				return picture;
			}
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		
		return null;
	}

	
	@Override
	public Enclosure getProfilePicture(FacebookSDK.IMAGE_SIZE size) {
		// Built from the author id and cached. It stays null when there is no author id, and it is
		// not added as an enclosure.
		if( profilePicture != null ) {
			return profilePicture;
		}
		
		if( from != null && (from.id != null) && (from.id.length() > 0) )  {
			profilePicture = new Enclosure("image-direct", FacebookSDK.constructPictureURL(from.id, size), getId());
		}
		
		return profilePicture;
	}
	
	/**
	 * Dropping the picture and object_id attributes as well stops a later getPicture from
	 * rebuilding an image from them.
	 */
	public void removeAllImages() {
		Diagnostics.w(TAG, "removeAllImages");
		super.removeAllImages();
		picture = null;
		fbAttributes.remove("picture");
		fbAttributes.remove("object_id");
	}
	
	/**
	 * For photo items, reads the album id out of the link and fetches that album's photos, adding
	 * each as an image enclosure. A photo with no link attribute throws inside the try and is only
	 * logged.
	 */
	protected void requestPhotoAlbum() {
		try {
			if ((type == ItemType.photo) ) {
				String link = fbAttributes.get("link");
				// The id starts after "set=" and two more characters and runs to the next dot. For
				// example, set=a.12.34 gives album id 12, and the request path is 12/photos.
				int setIndex = link.indexOf("set=");
				if (setIndex != -1) {
					setIndex = setIndex + "set=".length() + 2; // 2 is a hack to eliminate the "a." prefix;
					int dotIndex = link.indexOf(".", setIndex);
					if( dotIndex == -1 ) {
						dotIndex = link.length();
					}
					String albumId = link.substring(setIndex, dotIndex );

					Diagnostics.v(TAG, " found album id:" + albumId);

					StringBuilder sb = new StringBuilder(new String(albumId.toCharArray()));
					sb.append("/").append("photos");

					PostBundle params = new PostBundle();
					params.setLimit(FacebookUtil.MAX_PHOTOS_PER_ALBUM);
					
					FacebookSDK.request( sb.toString(), params.getBundle(), new FacebookResultsListener() {

						public void onFacebookError() {
						}

						public void onFacebookResponse(String response, boolean isDeltaResponse, boolean previousUpdate) {
							boolean enclosureAdded = false;
							try {
								
								// Existing enclosures are reduced to their text from the last
								// slash on. A new photo is skipped if its URL contains any of
								// these, which avoids re-adding images that are already there.
								HashSet<String> currentEnclosureUrls = new HashSet<String>();
								if( enclosures != null && enclosures.size() > 0 ) {
									for(Enclosure enc: enclosures) {
										String url = enc.getUrl();
										int lastSlash = url.lastIndexOf('/');
										if( lastSlash != -1 ) {
											currentEnclosureUrls.add( url.substring(lastSlash) );
										} else {
											currentEnclosureUrls.add( url );
										}
									}
								}
								
								if( Diagnostics.getInstance().isEnabled(3) ) { 
									Diagnostics.i(TAG, response );
								}

								JSONObject object = new JSONObject(response);

								if( object.has("data") ) {
									JSONArray data = object.getJSONArray("data");

									for (int index = 0; index < data.length(); index++) {
										String comment = null;
										JSONObject dataRecord = (JSONObject)data.get(index);

										if( dataRecord.has("name") ) {
											comment = new String( dataRecord.getString("name").toCharArray() );
										}
										
										if( dataRecord.has("images") ) {
											JSONArray images = dataRecord.getJSONArray("images");
											for (int j = 0; j < images.length(); j++) {
												JSONObject imageData = images.getJSONObject(j);
												if( imageData.has("source") ) {
													String photoUrl = new String( imageData.getString("source").toCharArray() );
													// Only the first normal-size (_n.jpg) image of each
													// photo is considered. The break that follows skips
													// the rest of that photo's sizes, whether or not it
													// was added.
													if( photoUrl.contains("_n.jpg") ) {
														//check for duplicates: 
														boolean add = true;
														for (String url: currentEnclosureUrls) {
															if( photoUrl.contains(url) ) {
																add = false;
																break;
															}
														}
														
														if( add ) {
															Enclosure photo = new Enclosure("image/", photoUrl, getId());
															if( comment != null ) {
																photo.setContent(comment);
															}
															addEnclosure(photo);
															enclosureAdded = true;
															int lastSlash = photoUrl.lastIndexOf('/');
															if( lastSlash != -1 ) {
																currentEnclosureUrls.add( photoUrl.substring(lastSlash) );
															} else {
																currentEnclosureUrls.add( photoUrl );
															}
														}
														break;
													}
												}
											}
										}
									}
								}
							} catch (Exception e) {
								Diagnostics.e(TAG, e);
							}
							
							// The bookmark is flagged only when at least one new photo was added.
							if( enclosureAdded ) {
								BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getChannelId());
								if(bItem != null) {
									bItem.SetDirty();
								}								
							}
						}
					} );
				}
			}
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
	}


	/**
	 * An empty paging URL means no page has been fetched yet, so more are wanted only while the
	 * total exceeds the downloaded count. "done" means paging ended. Any other value is a URL
	 * still to fetch.
	 */
	public boolean shouldDownloadMoreComments() {
		boolean result = true;
		if( mUrlPreviousComments.length() == 0 ) {
			// first time...
			if( totalComments <= downloadedComments.size() ) {
				result = false;
			}
		} else { // fb sent us a paging URL, determine if this is a done token, or a valid url for additional requests...
			if( mUrlPreviousComments.equals("done") ) {
				result = false;
			}
		}
		return result;
	}

	
	/**
	 * Same rules as for comments, applied to likes and their paging URL.
	 */
	public boolean shouldDownloadMoreLikes() {
		boolean result = true;
		if( mUrlPreviousLikes.length() == 0 ) {
			if( totalLikes <= downloadedLikes.size() ) {
				result = false;
			}
		} else {
			if( mUrlPreviousLikes.equals("done") ) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Follows the stored paging URL if there is one. Otherwise it requests 20 older comments by
	 * offset. The in-progress flag guards only the offset branch.
	 */
	public void downloadMoreComments(SimpleApiResponseHandler listener) {
		if( mUrlPreviousComments.length() > 0 && !mUrlPreviousComments.equals("done")) {
			gettingMoreComments = true;
			FacebookSDK.requestUrl(mUrlPreviousComments,  new MoreCommentsResultsListener(listener));
		} else if( (mUrlPreviousComments.length() == 0) && (totalComments > downloadedComments.size()) ){
			// try and get the next oldest 20
			if( !gettingMoreComments ) {
				// With 50 total and 5 downloaded, the offset is 25. With 22 total and 5
				// downloaded, it is -3, which Math.max raises to 0.
				int offset = (totalComments - downloadedComments.size()) - 20;
				gettingMoreComments = true;
				FacebookSDK.requestMoreComments(this, new MoreCommentsResultsListener(listener), 20, Math.max(0, offset));
			}
		}
	}
	
	/**
	 * Mirrors downloadMoreComments for likes, using its own paging URL and flag.
	 */
	public void downloadMoreLikes(SimpleApiResponseHandler listener) {
		if( mUrlPreviousLikes.length() > 0 && !mUrlPreviousLikes.equals("done")) {
			gettingMoreLikes = true;
			FacebookSDK.requestUrl(mUrlPreviousLikes,  new MoreLikesResultsListener(listener));
		} else if( (mUrlPreviousLikes.length() == 0) && (totalLikes > downloadedLikes.size()) ){
			// try and get the next oldest 20
			if( !gettingMoreLikes ) {
				int offset = (totalLikes - downloadedLikes.size()) - 20;
				gettingMoreLikes = true;
				FacebookSDK.requestMoreLikes(this, new MoreLikesResultsListener(listener), 20, Math.max(0, offset));
			}
		}
	}
	

	private static final String TAG = "FacebookItem";
	private static final String FROM = "from";
	private static final String PICTURE = "picture";
	private static final String OBJECTID = "object_id";
	private static final String SOURCE = "source";
	/**
	 * Author and recipient. Serialize replaces a null with an empty item, so both are non-null
	 * once an item has been written, and after any Deserialize, which makes hasTo true.
	 */
	private FacebookSimpleItem from = null;
	private FacebookSimpleItem to = null;
	/**
	 * Defaults to comment, which is what decides the oldest-first order for comments created
	 * locally.
	 */
	private ItemType type = ItemType.comment;
	private static final String TYPE = "type";
	private ArrayList<FacebookAction> actions = new ArrayList<FacebookAction>(2);
	/**
	 * The totals are the server's counts, which can be higher than the downloaded sets. The list
	 * listeners raise a total when more entries are held than it states.
	 */
	private int totalLikes = 0;
	private HashSet<FacebookSimpleItem> downloadedLikes = new HashSet<FacebookSimpleItem>(2);
	private int totalComments = 0;
	private HashSet<FacebookItem> downloadedComments = new HashSet<FacebookItem>(2);
	/**
	 * Every JSON key without its own field, stored as a string, plus the generated properties_N
	 * entries.
	 */
	private HashMap<String, String> fbAttributes = new HashMap<String, String>(10);
	/**
	 * Cached results of getPicture and getProfilePicture.
	 */
	private Enclosure picture = null;
	private Enclosure profilePicture = null;
	/**
	 * Paging state: "" before any page, "done" when finished, or else the URL of the next older
	 * page.
	 */
	private String mUrlPreviousComments = "";
	private String mUrlPreviousLikes = "";
	/**
	 * Set while a page request is in flight and cleared by the listeners on both success and
	 * error.
	 */
	private boolean gettingMoreComments = false;
	private boolean gettingMoreLikes = false;
	private static final String LINK = "link";
	private static final String LIKES = "likes";
	private static final String COMMENTS = "comments";
	private static final String CREATED_TIME = "created_time";
	private static final String COUNT = "count";
	private static final String PAGING_DONE = "done";
	private static final String TO = "to";
	private static final String DATA = "data";
	private static final String UPDATED_TIME = "updated_time";
	private static final String ACTIONS = "actions";
	/**
	 * Set by local like, unlike, comment and delete changes, and read through isDirtyData.
	 */
	private boolean dirty = false;

	public boolean isLikeItem() {
		return false;
	}
	

	/**
	 * Stored as two UTF strings in order, name then url, inside the item's record.
	 */
	public class FacebookAction {
		String name;
		String url;

		public boolean Serialize(DataOutputStream writer) throws IOException {
			writer.writeUTF(name);
			writer.writeUTF(url);
			return true;
		}

		public boolean Deserialize(DataInputStream reader, int version) throws IOException {
			name = reader.readUTF();
			url = reader.readUTF();
			return true;
		}

	}

	/**
	 * Serialize stores the ordinal, so reordering or inserting constants changes how saved items
	 * are read back.
	 */
	public enum ItemType {
		album, application, checkin, comment, event, friendList, froup, insights, link, message, note, page, photo, post, review, status, subscription, swf, thread, user, video 
	}

	/**
	 * Receives one page of comments. It merges it into the set, advances the paging state, and
	 * clears the in-progress flag.
	 */
	private class MoreCommentsResultsListener implements FacebookResultsListener {

		SimpleApiResponseHandler listener;
		
		public MoreCommentsResultsListener(SimpleApiResponseHandler h) {
			listener = h;
		}
		
		
		@Override
		public void onFacebookError() {
			Diagnostics.e(TAG, "moreCommentsListener::onFacebookError");
			gettingMoreComments = false;
			
			if( listener != null ) {
				listener.onError();
			}
		}

		@Override
		public void onFacebookResponse(String response, boolean isDeltaResponse, boolean previousUpdate) {
			boolean addedComments = false;
			try {
				if( Diagnostics.getInstance().isEnabled(3) ) { 
					Diagnostics.i(TAG, response );
				}

				JSONObject object = new JSONObject(response);

				JSONArray data = object.getJSONArray("data");

				for (int index = 0; index < data.length(); index++) {
					FacebookItem comment = new FacebookItem();
					comment.parseJSON((JSONObject)data.get(index));
					// HashSet.add returns false for an id already held, so a repeated page does
					// not duplicate comments.
					if( downloadedComments.add(comment) ) {
						addedComments = true;
						Diagnostics.v(TAG, "added fb comment " + comment);
					} else {
						Diagnostics.w(TAG, "fb comment already added?" );
					}
				}
				
				// If more comments are held than the reported total, the total is raised to match
				// and the channel is notified.
				if( downloadedComments.size() > totalComments ) {
					totalComments = downloadedComments.size();
					ItemsDataCache.getInstance().notifyPossibleChanges(getChannelId());
				}
				
				// If the response has no paging object, get throws, the catch logs it, and the
				// paging URL keeps its old value.
				JSONObject paging = (JSONObject)object.get("paging");
				if( paging.has("previous") ) {
					mUrlPreviousComments = new String( paging.getString("previous").toCharArray() );
				} else {
					mUrlPreviousComments = PAGING_DONE;
				}
			} catch( Exception e ) {
				Diagnostics.e(TAG, e);
			} finally {
				// we are done...
				gettingMoreComments = false;
				
				// The caller hears success only when something new was added. A page with no new
				// comments calls neither onSuccess nor onError.
				if( addedComments ) {
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getChannelId());
					if(bItem != null) {
						bItem.SetDirty();
					}
					
					if( listener != null ) {
						listener.onSuccess();
					}
				}
			}
		}
		
	}
	


	/**
	 * The same page-merging flow for likes, except that a missing paging object is treated as the
	 * end.
	 */
	private class MoreLikesResultsListener implements FacebookResultsListener {

		SimpleApiResponseHandler listener;
		
		public MoreLikesResultsListener(SimpleApiResponseHandler h) {
			listener = h;
		}
		
		@Override
		public void onFacebookError() {
			Diagnostics.e(TAG, "moreLikesListener::onFacebookError");
			gettingMoreLikes = false;
			if( listener != null ) {
				listener.onError();
			}
		}

		@Override
		public void onFacebookResponse(String response, boolean isDeltaResponse, boolean previousUpdate) {
			boolean addedLike = false;
			try {
				if( Diagnostics.getInstance().isEnabled(3) ) { 
					Diagnostics.i(TAG, response );
				}

				JSONObject object = new JSONObject(response);
				JSONArray data = object.getJSONArray("data");

				for (int index = 0; index < data.length(); index++) {
					FacebookSimpleItem like = new FacebookSimpleItem(true);
					like.parseJSON((JSONObject)data.get(index));
					if( downloadedLikes.add(like) ) { 
						addedLike = true;
						Diagnostics.v(TAG, "added fb like " + like );						
					} else {
						Diagnostics.w(TAG, "fb like already added?" );
					}
				}
				
				if( downloadedLikes.size() > totalLikes ) {
					totalLikes = downloadedLikes.size();
					ItemsDataCache.getInstance().notifyPossibleChanges(getChannelId());
				}
				
				
				// No paging object or no previous link both mean there are no older likes to
				// fetch.
				if( object.has("paging") ) {
					JSONObject paging = (JSONObject)object.get("paging");
					if( paging.has("previous") ) {
						mUrlPreviousLikes = new String( paging.getString("previous").toCharArray() );
					} else {
						mUrlPreviousLikes = PAGING_DONE;
					}
				} else {
					mUrlPreviousLikes = PAGING_DONE;
				}
			} catch( Exception e ) {
				Diagnostics.e(TAG, e);
			} finally {
				gettingMoreLikes = false;
				
				if( addedLike ) {
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getChannelId());
					if(bItem != null) {
						bItem.SetDirty();
					}
					if( listener != null ) {
						listener.onSuccess();
					}
				}
			}
		}
		
	}

	/**
	 * By default the record is expected in the encrypted form.
	 */
	public boolean Deserialize(DataInputStream input, int version) throws IOException {
		return Deserialize(input, version, true);
	}
	
	/**
	 * When decrypt is true, reads a length, reads that many bytes, and decrypts them with a key
	 * from the current user's id. The remaining fields are then read from the decrypted bytes in
	 * exactly the order Serialize writes them.
	 */
	public boolean Deserialize(DataInputStream input, int version, boolean decrypt) throws IOException {
		DataInputStream reader = input;
		if( decrypt ) {
			int encryptedByteCount = input.readInt();
			byte[] buf = new byte[encryptedByteCount];
			input.readFully(buf);
			ByteArrayCrypto crypto = new ByteArrayCrypto(FacebookSDK.getMyId());
			reader = new DataInputStream( new ByteArrayInputStream( crypto.decrypt(buf) ));
		}
		
		setItemId(reader.readUTF());
		setChannelId(reader.readUTF());
		setTimestamp( reader.readLong() );

		from = new FacebookSimpleItem();
		from.Deserialize( reader, version);

		// The stored ordinal indexes ItemType.values() directly.
		type = FacebookItem.ItemType.values()[reader.readInt()];

		// The HTML text is a byte count followed by UTF-8 bytes; a count of 0 leaves the text
		// unset.
		int bytecount = reader.readInt();
		if (bytecount > 0) {
			byte[] buffer = new byte[bytecount];
			reader.read(buffer);
			String htmlText = new String(buffer, "UTF8");
			setHtmlText(htmlText);
		}

		int count = reader.readInt();
		FacebookItem.FacebookAction action;
		for (int i = 0; i < count; ++i) {
			action = new FacebookAction();
			action.Deserialize(reader, version);
			actions.add(action);
		}

		totalLikes = reader.readInt();
		count = reader.readInt();
		FacebookSimpleItem like;
		for (int i = 0; i < count; ++i) {
			like = new FacebookSimpleItem(true);
			like.Deserialize(reader, version);
			downloadedLikes.add(like);
		}

		totalComments = reader.readInt();
		count = reader.readInt();
		FacebookItem comment;
		// Nested comments are stored unencrypted inside the parent's record, matching Serialize's
		// false flag.
		for (int i = 0; i < count; ++i) {
			comment = new FacebookItem();
			comment.Deserialize(reader, version, false);
			downloadedComments.add(comment);
		}
		
		count = reader.readInt();
		for (int i = 0; i < count; ++i) {
			fbAttributes.put(reader.readUTF(), reader.readUTF());
		}

		// Each stored enclosure is tagged with this item's channel id as it is added.
		count = reader.readInt();
		if( count > 0 ) {
			enclosures = new ArrayList<Enclosure>();
			for (int i = 0; i < count; ++i) {
				Enclosure item = new Enclosure();
				item.Deserialize(reader, version);
				item.setChannel( getChannelId() );
				addEnclosure(item);
			}
		}
		
		// Only the comments paging URL is stored. The likes paging URL starts empty again after
		// loading.
		mUrlPreviousComments = reader.readUTF();

		to = new FacebookSimpleItem();
		to.Deserialize(reader, version);
		
		return (true);
	}

	public boolean Serialize(DataOutputStream writer) throws IOException {
		return Serialize(writer, true);

	}
	
	/**
	 * Extended properties are not part of this item's stored record, so they are only logged and
	 * dropped.
	 */
	@Override
	public void addExtendedProperty(String name, String value) {
		Diagnostics.w(TAG, "FacebookItem does not serialize the extended property set");
	}
	
	/**
	 * With encrypt set, everything is written to an in-memory buffer first. The whole buffer is
	 * then encrypted and written to the real stream as a length followed by the bytes, which
	 * Deserialize reads back.
	 */
	public boolean Serialize(DataOutputStream writer, boolean encrypt) throws IOException {
		DataOutputStream tempOut = writer;
		ByteArrayOutputStream bytesOut = null;
		if( encrypt ) {
			bytesOut = new ByteArrayOutputStream();
			tempOut = new DataOutputStream(bytesOut);
		}

		tempOut.writeUTF(getId());
		tempOut.writeUTF(getChannelId());
		tempOut.writeLong(getTimestampLong());


		// An empty author is written when none exists, so the record always has an author entry
		// for Deserialize to read.
		if( from == null ) {
			from = new FacebookSimpleItem();
		}
		from.Serialize(tempOut);

		// The type is written as its ordinal.
		tempOut.writeInt(type.ordinal());

		if (getHtmlText().length() > 0) {
			byte[] bytes = getHtmlText().getBytes("UTF8");
			tempOut.writeInt(bytes.length);
			tempOut.write(bytes);
		} else {
			tempOut.writeInt(0);
		}

		int count = actions.size();
		tempOut.writeInt(count);
		for (FacebookItem.FacebookAction aFacebookAction : actions) {
			aFacebookAction.Serialize(tempOut);
		}

		tempOut.writeInt(totalLikes);
		count = downloadedLikes.size();
		tempOut.writeInt(count);
		for (FacebookSimpleItem aSimpleItem : downloadedLikes) {
			aSimpleItem.Serialize(tempOut);
		}

		tempOut.writeInt(totalComments);
		count = downloadedComments.size();
		tempOut.writeInt(count);
		// Comments are written without their own encryption, since they sit inside the parent's
		// encrypted buffer.
		for (FacebookItem aSimpleItem : downloadedComments) {
			aSimpleItem.Serialize(tempOut, false);
		}

		count = fbAttributes.size();
		tempOut.writeInt(count);
		Set<String> keySet = fbAttributes.keySet();
		String key;			
		for( Iterator<String> keyIterator = keySet.iterator(); keyIterator.hasNext(); ) {
			key = keyIterator.next();
			tempOut.writeUTF(key);
			tempOut.writeUTF( fbAttributes.get(key)); 
		}
		
		if (enclosures != null) {
			count = enclosures.size();
			tempOut.writeInt(count);
			for (int i = 0; i < count; ++i) {
				enclosures.get(i).Serialize(tempOut);
			}
		} else {
			tempOut.writeInt(0);
		}

		// This must stay between the enclosures and the recipient, which is where Deserialize
		// reads it.
		tempOut.writeUTF(mUrlPreviousComments);
		
		if( to == null ) {
			to = new FacebookSimpleItem();
		}
		to.Serialize( tempOut );
		
		// Flushing first ensures every byte written is in the buffer before toByteArray.
		if( encrypt ) {
			tempOut.flush();
			bytesOut.flush();
			byte[] outData = bytesOut.toByteArray();
			ByteArrayCrypto crypto = new ByteArrayCrypto( FacebookSDK.getMyId() );
			byte encryptedOutBytes[] = crypto.encrypt(outData);
			writer.writeInt(encryptedOutBytes.length);
			writer.write(encryptedOutBytes);
			bytesOut.close();
			tempOut.close();
		}
		
		return (true);
	}

	/**
	 * Walks every key of the record. After the loop it handles the link, resolves the article
	 * image from the attributes just stored, and starts the album fetch for photos, so it should
	 * be called only once the object holds the full record.
	 */
	public void parseJSON(JSONObject rootObject) throws JSONException {
		JSONArray names = rootObject.names();
		int size = names.length();
		for (int i = 0; i < size; i++) {
			String attrName = names.getString(i);
			if (attrName.equals(FROM)) {
				JSONObject fromObject = rootObject.getJSONObject(FROM);
				FacebookSimpleItem from = new FacebookSimpleItem();
				from.parseJSON(fromObject);
				this.from = from;
			} else if (attrName.equals(TO)) {
				try {
					// Only the first recipient in the to.data array is kept; a parse failure is
					// logged and leaves to unchanged.
					JSONObject toObject = rootObject.getJSONObject(TO).getJSONArray(DATA).getJSONObject(0);
					FacebookSimpleItem to = new FacebookSimpleItem();
					to.parseJSON(toObject);
					this.to = to;
				} catch (Exception e) {
					Diagnostics.e(TAG, e);
				}
			} else if (attrName.equals("id")) {
				setItemId(FacebookUtil.getJSONString(rootObject, "id"));
			} else if (attrName.equals(ACTIONS)) {
				try {
					JSONArray actions = rootObject.getJSONArray(ACTIONS);
					int numActions = actions.length();
					for (int j = 0; j < numActions; j++) {
						JSONObject actionObject = actions.getJSONObject(j);

						FacebookAction action = new FacebookAction();
						action.name = FacebookUtil.getJSONString(actionObject, "name");
						action.url = FacebookUtil.getJSONString(actionObject, LINK);
						this.actions.add(action);
						
					}
				} catch (Exception e) {
					Diagnostics.e(TAG, "unable to parse FB actions");
				}
			} else if (attrName.equals(LIKES)) {
				try {
					// Likes arrive either as an object with count and optional data, or as a bare
					// integer count. Comments below follow the same two shapes.
					Object likesObject = rootObject.get(LIKES);
					if( likesObject instanceof JSONObject ) {
						totalLikes = ((JSONObject)likesObject).getInt(COUNT);

						if( ((JSONObject)likesObject).has(DATA) ) {
							JSONArray likesData = ((JSONObject)likesObject).getJSONArray(DATA);
							for (int j = 0; j < likesData.length(); j++) {
								JSONObject likeObject = (JSONObject)likesData.get(j);
								FacebookSimpleItem likeItem = new FacebookSimpleItem(true);
								likeItem.parseJSON(likeObject);
								downloadedLikes.add(likeItem);
							}
						}
					} else if( likesObject instanceof Integer ) {
						totalLikes = (Integer)likesObject;
					}
				} catch (Exception e) {
					Diagnostics.e(TAG, "unable to parse FB likes");
				}
			} else if (attrName.equals(COMMENTS)) {
				try {
					Object commentsObject = rootObject.get(COMMENTS);
					if( commentsObject instanceof JSONObject ) {
						totalComments = ((JSONObject)commentsObject).getInt(COUNT);

						if( ((JSONObject)commentsObject).has(DATA) ) {
							JSONArray commentsData = ((JSONObject)commentsObject).getJSONArray(DATA);
							for (int j = 0; j < commentsData.length(); j++) {
								JSONObject likeObject = (JSONObject)commentsData.get(j);
								FacebookItem commentItem = new FacebookItem();
								commentItem.parseJSON(likeObject);
								downloadedComments.add(commentItem);
							}
						}
					} else if( commentsObject instanceof Integer ) {
						totalComments = (Integer)commentsObject;
					}
				} catch (Exception e) {
					Diagnostics.e(TAG, "unable to parse FB Comments");
				}
			} else if (attrName.equals(UPDATED_TIME)) {
				// ignored; created_time is used for the timestamp
			} else if (attrName.equals(CREATED_TIME)) {
				// The timestamp comes from created_time only; updated_time is skipped above.
				setTimestamp(Utils.ParseTimestamp(FacebookUtil.getJSONString(rootObject, CREATED_TIME)).getTime());
			} else if (attrName.equals(FacebookItem.TYPE)) {
				// An unknown type name makes valueOf throw, and the item falls back to status.
				try {
					type = FacebookItem.ItemType.valueOf(FacebookUtil.getJSONString(rootObject, attrName));
				} catch (Exception e) {
					Diagnostics.e(TAG, e);
					type = FacebookItem.ItemType.status;
				}
			} else if( attrName.equals("properties") ) { 
				// Each entry becomes properties_N. A name, text and href give "name: <a
				// href=...>text</a>"; name and text give "name: text"; a name or text alone is
				// stored on its own. For example, Length with 3:00 gives "Length: 3:00".
				JSONArray properties = rootObject.getJSONArray("properties");
				for (int propIndex = 0; propIndex < properties.length(); propIndex++) {
					JSONObject propertyRecord = (JSONObject)properties.get(propIndex);
					String propName = "properties" + "_" + propIndex;
					String name = null, text = null, href = null;
					if( propertyRecord.has("name") ) {
						name = new String( propertyRecord.getString("name").toCharArray() );
					}
					if( propertyRecord.has("text") ) {
						text = new String( propertyRecord.getString("text").toCharArray() );
					}
					if( propertyRecord.has("href") ) {
						href = new String( propertyRecord.getString("href").toCharArray() );
					}

					if( (name != null) && (text != null) && (href != null) ) {
						fbAttributes.put(propName, String.format("%1$s: <a href=\"%2$s\">%3$s</a>", name, href, text));
					} else if( (name != null) && (text != null) ) {
						fbAttributes.put(propName, name + ": " + text);
					} else if( name != null ) {
						fbAttributes.put(propName, name);
					} else if( text != null ) {
						fbAttributes.put(propName, text);
					} else {
						Diagnostics.w(TAG, "missing property case: " + name + "/" + text + "/" + href );
					}
				}
			} else {
				// Any other key is stored as a string and becomes readable through getAttribute.
				fbAttributes.put(new String(attrName.toCharArray()), FacebookUtil.getJSONString(rootObject, attrName));
			}
		}

		String link = fbAttributes.get(LINK);
		if( link != null && link.length() > 0 ) {
			handleSpecialLinks(link);
		}

		// Called here to build and cache the picture enclosure, which needs the picture and
		// object_id attributes stored by the loop.
		getArticleImage();
		
		// Starts a network request for photo items. Its results arrive later and add enclosures.
		requestPhotoAlbum();
	}

	/**
	 * For most types, newer sorts first: if this is at 100 and the other at 200, the result is 1,
	 * so this goes after. When this item is a comment the signs flip, so comments go oldest first.
	 * Equal timestamps give 0.
	 */
	@Override
	public int compareTo(FacebookItem other) {
		int greaterVal = 1;
		int lesserVal = -1;
        if (type == ItemType.comment) {
            greaterVal = -1;
            lesserVal = 1;
        }
        int compareVal = lesserVal;
        
		long itemUpdated1 = other.getTimestampLong();
		if (itemUpdated1 >= getTimestampLong())
		{
		    if (itemUpdated1 > getTimestampLong())
		    {
			compareVal = greaterVal;
		    }
		    else
		    {
			compareVal = 0;
		    }
		}
		
		return compareVal;
	}


	/**
	 * True while a comment page request started by downloadMoreComments is still waiting for its
	 * listener.
	 */
	public boolean isDownloadingMoreComments() {
		return gettingMoreComments;
	}


	/**
	 * True while a like page request started by downloadMoreLikes is still waiting for its
	 * listener.
	 */
	public boolean isDownloadingMoreLikes() {
		return gettingMoreLikes;
	}
	
	
}
