/*
 * Exercises the ars screens for one show: the session list, the multiple-choice page and the
 * question form, in both the fragment and the legacy activity versions. Answers and questions are
 * checked by reading what the test server recorded for the gagohs2015 show, and the page status is
 * checked through the last URL loaded into the WebView.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DocsArsTest extends DocsShowTest {

	/**
	 * Status changes reach the page as loaded URLs, so the test waits up to 5000 ms until the
	 * latest one contains the expected text and returns it for colour checks.
	 */
	private static String status(final WebView web, final String text) throws InterruptedException {
		idleUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains(text), 5000);
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Returns the bodies the server recorded for one kind; callers note the size before acting and
	 * read at that index, so earlier posts of the same kind do not affect the result.
	 */
	private static List<Object> posted(String kind) {
		return server.posted("gagohs2015", kind);
	}

	@Test
	public void sessionListOpensMultipleChoiceAndSendsTheAnswer() throws Exception {
		ScreenRendererActivity dash = openShow();
		final Fragment sessions = follow(dash, SCHEME + "ars");
		// The session adapter is set later, so rows are read only after it exists.
		idleUntil(() -> list(sessions).getAdapter() != null, 5000);
		ListView lv = list(sessions);
		assertRows(lv, "Opening Keynote");
		Fragment choice = tap(dash, lv, 0);
		assertTrue(choice instanceof ArsMultipleChoiceFragment);
		WebView web = webViewWith(choice.getView(), "arsmulti://F");
		assertTrue(html(web).contains("askquestion://"));
		// While a question is available the status is shown in green.
		assertTrue(status(web, "Question Available").contains("'green'"));
		tapLink(web, "askquestion://");
		idleFor(300);
		dash.onBackPressed();
		idleFor(300);
		// Opening the question form and pressing back must return to the same multiple-choice
		// fragment, which the answer step below reuses.
		assertSame(choice, dash.getActiveFragment());

		tapLink(web, "arsmulti://B");
		idleUntil(() -> posted("arsAnswers").size() == 1, 5000);
		Map<?, ?> answer = (Map<?, ?>) posted("arsAnswers").get(0);
		assertEquals("q1", answer.get("question_id"));
		assertEquals("B", answer.get("answer"));
		// Five seconds of virtual time pass after the answer, after which the status falls back to
		// yellow "Waiting for question".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(status(web, "Waiting for question").contains("'yellow'"));
	}

	@Test
	public void askQuestionRefusesEmptyTextAndSendsTheQuestion() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment choice = follow(dash, SCHEME + "ars?session=sc1");
		tapLink(webViewWith(choice.getView(), "askquestion://"), "askquestion://");
		idleFor(300);
		Fragment ask = dash.getActiveFragment();
		assertTrue(ask instanceof ArsSubmitQuestionFragment);
		WebView web = webViewWith(ask.getView(), "ars-textarea");
		int before = posted("arsQuestions").size();
		// An empty question shows a toast instead of posting, so the count of questions stays at
		// before.
		tapLink(web, "submit://?question=");
		assertEquals("Please enter a question to ask.", ShadowToast.getTextOfLatestToast());
		tapLink(web, "submit://?question=" + android.net.Uri.encode("Will the slides be shared?"));
		idleUntil(() -> posted("arsQuestions").size() == before + 1, 5000);
		Map<?, ?> question = (Map<?, ?>) posted("arsQuestions").get(before);
		assertEquals("sc1", question.get("schedule_id"));
		assertEquals("Will the slides be shared?", question.get("question"));
		// After a send the page's textarea is cleared through a script URL, which status waits
		// for.
		status(web, "$('.ars-textarea').val('')");
	}

	@Test
	public void legacySessionListOpensMultipleChoiceActivityAndQuestionActivity() throws Exception {
		ScreenRendererActivity dash = openShow();
		ArsSessionList legacy = Robolectric.buildActivity(ArsSessionList.class).setup().get();
		ListView lv = legacy.getListView();
		assertRows(lv, "Opening Keynote");
		click(lv, 0);
		Intent next = started(legacy, ArsMultipleChoice.class);
		// The legacy list hands the session to the next activity as the "scheduleId" extra.
		assertEquals("sc1", next.getStringExtra("scheduleId"));
		final ActivityController<ArsMultipleChoice> choice = Robolectric.buildActivity(ArsMultipleChoice.class, next).setup();
		idleUntil(() -> html(choice.get().getWindow().getDecorView()).contains("arsmulti://A"), 5000);
		// The choice activity is paused before the question activity is built, as it would be when
		// another activity starts.
		choice.pause();

		ActivityController<ArsSubmitQuestion> ask = Robolectric.buildActivity(ArsSubmitQuestion.class, new Intent(dash, ArsSubmitQuestion.class).putExtra("scheduleId", "sc1")).setup();
		WebView web = webViewWith(ask.get().getWindow().getDecorView(), "ars-textarea");
		int before = posted("arsQuestions").size();
		// The percent-encoded query is decoded before posting: %20 becomes a space and %3F a
		// question mark, giving "Room change?".
		tapLink(web, "submit://?question=Room%20change%3F");
		idleUntil(() -> posted("arsQuestions").size() == before + 1, 5000);
		assertEquals("Room change?", ((Map<?, ?>) posted("arsQuestions").get(before)).get("question"));
		ask.pause();
	}
}
