/*
 * Builds twitter4j search queries for tweets that mention a user, optionally limited to tweets
 * since the day a given status was posted.
 */
package com.handmark.twitter;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.User;

public class QueryFactory {

    private QueryFactory() {
    }
    
    public static Query queryForReplies(Status status) {
        if (status == null) return null;
        // Formats the day in GMT, so a status posted late in the evening in a western time zone
        // can count as the next day.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return queryForUserMentionsSince(status.getUser(), fmt.format(status.getCreatedAt()));
    }
    
    public static Query queryForUserMentionsSince(User user, String since) {
        return queryForUserMentions(user).since(since);
    }
    
    public static Query queryForUserMentions(User user) {
        // The query text is '@' plus the screen name, so "bob" gives "@bob".
        return new Query(new StringBuilder(64).append('@').append(user.getScreenName()).toString());
    }
}
