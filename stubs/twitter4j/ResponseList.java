/*
 * Stands in, for the compiler only, for twitter4j 2.2.6's own ResponseList (same package, name and
 * members). The served jar's classes are Java 1.4 class files, whose generic signatures javac
 * does not read, so ResponseList<Status> would not compile against the jar itself. The jar's
 * implementations do the work at run time.
 */
package twitter4j;

import java.util.List;

public interface ResponseList<T> extends TwitterResponse, List<T> {
	RateLimitStatus getRateLimitStatus();

	RateLimitStatus getFeatureSpecificRateLimitStatus();
}
