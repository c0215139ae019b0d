package com.handmark.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.Arrays;
import java.util.List;

import localserver.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Liking a friend's post and commenting on it from the item view; the post shows both afterwards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class FacebookLikeCommentTest {

	private static final String POST = "Fog over the harbor this morning, ferries running late.";

	@Test
	public void aLikeAndACommentAreKeptAndShownInThePost() {
		Activity home = TestApp.launchPastPrompts();
		FacebookSteps.signIn(home);
		Activity viewer = FacebookSteps.openChannel(home, "Misc", "Facebook", "Library picks");
		Activity item = FacebookSteps.openPost(viewer, POST);
		View content = item.getWindow().getDecorView();

		// the likes: the two friends', then the user's own row offering "Like"
		item.findViewById(R.id.fb_like).performClick();
		TestApp.idleFor(300);
		((View) item.findViewById(R.id.fb_like_action_text).getParent()).performClick();
		TestApp.idleUntil(() -> TestApp.texts(content).contains(item.getString(R.string.unlike)), 5000);
		assertTrue(TestApp.texts(content).contains(item.getString(R.string.you)));
		assertEquals(Arrays.asList("100003", "100004", "100001"), GraphServer.getStore().likes("100002_5001"));

		// the comments, then one written in the composer
		item.findViewById(R.id.fb_comments).performClick();
		TestApp.idleFor(500);
		item.findViewById(R.id.fb_reply).performClick();
		Activity composer = TestApp.startNext();
		((EditText) composer.findViewById(R.id.comment_text)).setText("On the 9:00 boat now.");
		composer.findViewById(R.id.send).findViewById(R.id.overlay).performClick();
		assertTrue(composer.isFinishing());
		TestApp.idleUntil(() -> TestApp.texts(content).contains("On the 9:00 boat now."), 5000);
		List<String> comments = GraphServer.getStore().comments("100002_5001");
		assertEquals("On the 9:00 boat now.", comments.get(comments.size() - 1));

		// back in the channel, refreshed from the service, the post counts both
		item.finish();
		PullToRefreshListView list = FacebookSteps.first(viewer.getWindow().getDecorView(), PullToRefreshListView.class);
		list.prepareForRefresh();
		list.onRefresh();
		TestApp.idleFor(2000);
		Activity again = FacebookSteps.openPost(viewer, POST);
		View post = again.getWindow().getDecorView();
		List<String> texts = TestApp.texts(post);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("3", "4")));

		// the user writes one more comment, then removes the earlier one from its row's popover
		post.findViewById(R.id.fb_comments).performClick();
		TestApp.idleFor(500);
		post.findViewById(R.id.fb_reply).performClick();
		composer = TestApp.startNext();
		((EditText) composer.findViewById(R.id.comment_text)).setText("Made it across at last.");
		composer.findViewById(R.id.send).findViewById(R.id.overlay).performClick();
		TestApp.idleUntil(() -> TestApp.texts(post).contains("Made it across at last."), 5000);
		// a second one before any reload is listed beside the first
		post.findViewById(R.id.fb_reply).performClick();
		composer = TestApp.startNext();
		((EditText) composer.findViewById(R.id.comment_text)).setText("Home by six.");
		composer.findViewById(R.id.send).findViewById(R.id.overlay).performClick();
		TestApp.idleUntil(() -> TestApp.texts(post).contains("Home by six."), 5000);
		TestApp.clickText(post, "On the 9:00 boat now.");
		TestApp.clickText(TestApp.popup(), viewer.getString(R.string.remove));
		TestApp.idleUntil(() -> !TestApp.texts(post).contains("On the 9:00 boat now."), 5000);

		// the newer comments stay, and the post, opened again, counts five comments
		assertTrue(TestApp.texts(post).toString(), TestApp.texts(post).containsAll(Arrays.asList("Made it across at last.", "Home by six.")));
		again.finish();
		TextView count = (TextView) FacebookSteps.openPost(viewer, POST).findViewById(R.id.fb_comment_count);
		assertEquals("5", count.getText().toString());
	}
}
