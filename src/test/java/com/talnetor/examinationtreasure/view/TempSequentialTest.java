/*
 * Robolectric tests of the TempSequential practice screen, reached from the main tabs, the chapter
 * and wrong-question lists, or started straight through TempSequential.Companion.start with a
 * query. setUp resets the harness, starts the backend, grants storage, imports the bank and signs
 * a user in on subject 1. open waits for the started intent, builds the screen and draws frames
 * until the pager settles; the helpers then read the adapter's question list, find the page on
 * screen, tap options, confirm and jump through the answer grid. leave presses back and runs
 * pause, stop and destroy, after which the tests read what was saved in t_grid_record, t_record,
 * t_wrong, t_collect and t_user through rows.
 */
package com.talnetor.examinationtreasure.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnetor.examinationtreasure.Harness;
import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.common.SequentialPagerAdapter;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.view.model.LoginModelImpl;
import com.talnetor.examinationtreasure.view.model.query.AllSectionsQuery;
import com.talnetor.examinationtreasure.view.model.query.CollectBySubjectQuery;
import com.talnetor.examinationtreasure.view.model.query.QuestionSource;
import com.talnetor.examinationtreasure.view.model.query.RandomPracticeQuery;
import com.talnetor.examinationtreasure.view.model.query.SubjectPaperModel;
import com.talnetor.examinationtreasure.view.model.query.WrongBySubjectQuery;
import com.talnetor.examinationtreasure.wangluo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The practice screen from each entry, and its rules: scoring, resume, clear, reshuffle, submit, explanation gates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TempSequentialTest {
    private BackendServer server;
    /**
     * The controller is kept so leave can take the screen down through its lifecycle, where its
     * state gets saved.
     */
    private ActivityController<TempSequential> screen;
    private TempSequential s;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.startServer();
        Harness.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Harness.importBank();
        Harness.signIn("13800000001", 1, "网络工程师");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Waits up to 3000 ms for the bank check's unzip toast without asserting it, so later
        // clicks do not race with it.
        Harness.waitFor(() -> ShadowToast.showedToast("数据库解压成功"), 3000); // the start's bank check
        return main;
    }

    /** Clicks the entry (null: it already ran) and shows the practice screen it starts. */
    private void open(View entry) {
        if (entry != null) entry.performClick();
        // Whether the entry was clicked or start already ran, the practice screen must be the next
        // started activity.
        Intent next = Harness.waitForStarted(3000);
        assertEquals(TempSequential.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(TempSequential.class, next).setup().visible();
        s = screen.get();
        frames();
    }

    private void start(int type, QuestionSource query, String title) {
        TempSequential.Companion.start(type, query, title);
        open(null);
    }

    private void leave() {
        s.onBackPressed();
        screen.pause().stop().destroy();
    }

    /** Lets page scrolls run to their end, drawing frames as a device does. */
    private void frames() {
        // Eight rounds of a 60 ms wait and a draw, about 480 ms, let the pager's scroll advance
        // and finish.
        for (int i = 0; i < 8; i++) {
            Harness.waitFor(() -> false, 60);
            s.getWindow().getDecorView().draw(new Canvas());
        }
    }

    private ViewPager pager() {
        return s.findViewById(R.id.seq_pager);
    }

    private List<Model.QueryModel> questions() {
        // The adapter's own list object; reshuffleRefillsRandomOrder compares it by identity to
        // see when it is replaced.
        return ((SequentialPagerAdapter) pager().getAdapter()).getDetails();
    }

    private Model.QueryModel current() {
        return questions().get(pager().getCurrentItem());
    }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (Model.QueryModel q : questions()) ids.add(q.getId());
        return ids;
    }

    /** The page shown, which must hold the current question. */
    private View page() {
        for (int i = 0; i < pager().getChildCount(); i++) {
            View c = pager().getChildAt(i);
            // A child counts only if its left edge equals the pager's scroll and its title ends
            // with the current question's title, which excludes pages mid-scroll or built for
            // another question.
            if (c.getLeft() == pager().getScrollX() && text(c, R.id.page_title).endsWith(current().getTitle())) return c;
        }
        throw new AssertionError("question " + pager().getCurrentItem() + " is not on screen");
    }

    private void tap(int option) {
        RecyclerView options = page().findViewById(R.id.page_recycle);
        // Adapter position 0 of the option list is not an option, so option i sits at position i +
        // 1.
        options.findViewHolderForAdapterPosition(option + 1).itemView.findViewById(R.id.item_parent).performClick();
        frames();
    }

    private void confirm() {
        page().findViewById(R.id.foot_confirm).performClick();
        frames();
    }

    /** Right: taps every correct option; wrong: the first wrong one. Multiple choice is confirmed. */
    private void answer(boolean right) {
        Model.QueryModel q = current();
        // Options with status 1 are the right ones; four options are assumed. For a
        // multiple-choice question with A, B and C right, answer(true) taps 0, 1 and 2, then
        // confirms.
        for (int i = 0; i < 4; i++) {
            if ((q.getOriginal().get(i).getStatus() == 1) != right) continue;
            tap(i);
            if (!right || q.getBasic().isSingle()) break;
        }
        // A multiple-choice question is scored only on confirm; a single-choice one is scored on
        // the tap.
        if (!q.getBasic().isSingle()) confirm();
    }

    private void jump(int cell) {
        RecyclerView grid = s.findViewById(R.id.seq_grid);
        grid.findViewHolderForAdapterPosition(cell).itemView.performClick();
        frames();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String title() {
        return String.valueOf(s.getSupportActionBar().getTitle());
    }

    private String counts() {
        return bar(R.id.seq_correct) + "," + bar(R.id.seq_error);
    }

    private String bar(int id) {
        return text(s.getWindow().getDecorView(), id);
    }

    private String explanation() {
        return text(page(), R.id.foot_details);
    }

    private CheckBox collect() {
        return s.findViewById(R.id.seq_collect);
    }

    /** Runs the screen's own action and confirms its dialog. */
    private void action(String prompt) {
        // Menu item 1 is the screen's action, which differs by entry: clear, reshuffle or submit,
        // as the prompts show.
        shadowOf(s).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(prompt, text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String rows(String sql) {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            // Columns are joined by "," and rows by ";", e.g. "1,0;13,1"; no rows give "".
            if (b.length() > 0) b.append(';');
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "," : "").append(c.getString(i));
        }
        c.close();
        return b.toString();
    }

    private static void sql(String sql) {
        DatabaseHelper.getInstance().getWritableDatabase().execSQL(sql);
    }

    private static String explainOf(int id) {
        return rows("SELECT answer_explain FROM t_question WHERE id = " + id);
    }

    private static String randomOrder() {
        // Formatted like List.toString, e.g. "[3, 7, 1]", so it compares with ids().toString();
        // rows come in the table's order, with no ORDER BY.
        return "[" + rows("SELECT r.title_id FROM t_random r INNER JOIN t_question q ON q.id = r.title_id"
                + " WHERE q.subject_id = 1").replace(";", ", ") + "]";
    }

    @Test
    public void sequentialPracticeFromPracticeTab() {
        open(main().findViewById(R.id._desc));
        assertEquals("顺序练习", title());
        // Sequential practice covers all 16 questions of the subject.
        assertEquals("1/16", bar(R.id.seq_position));
        answer(true);
        answer(false);
        // The right answer moved on to page 1; the wrong answer stays there and shows the
        // explanation.
        assertEquals(1, pager().getCurrentItem());
        assertEquals(explainOf(ids().get(1)), explanation());
        assertEquals("答对 1,答错 1", counts());
        collect().performClick();
        jump(11); // ten pages forward through the card
        assertTrue(text(page(), R.id.page_title).endsWith(questions().get(11).getTitle()));
        leave();
        // Sequential practice saves its grid under category -1: question 0 right, question 1
        // wrong.
        assertEquals(ids().get(0) + ",0;" + ids().get(1) + ",1", rows("SELECT title_id, error FROM t_grid_record WHERE category = -1 ORDER BY error"));
        assertEquals(String.valueOf(ids().get(1)), rows("SELECT title_id FROM t_wrong"));
        assertEquals(String.valueOf(ids().get(1)), rows("SELECT title_id FROM t_collect"));
        assertEquals("11", rows("SELECT current_item FROM t_record WHERE category = -1"));
        // t_user counts every answer: two answered, one right.
        assertEquals("2,1", rows("SELECT answer_count, answer_correct_count FROM t_user"));
    }

    @Test
    public void resumeRestoresCardCollectAndPosition() {
        start(0, new AllSectionsQuery(), "顺序练习");
        // jump takes a grid position, so question ids are turned into their index first.
        jump(ids().indexOf(13));
        collect().performClick();
        answer(false);
        jump(ids().indexOf(1));
        collect().performClick();
        answer(true);
        leave();
        assertEquals("1,0;13,1", rows("SELECT title_id, error FROM t_grid_record ORDER BY title_id"));
        assertEquals("1;13", rows("SELECT title_id FROM t_collect ORDER BY title_id"));

        start(0, new AllSectionsQuery(), "顺序练习");
        // The last action was a right answer on question 1, which moved on, so the screen resumes
        // one page after it.
        assertEquals(ids().indexOf(1) + 1, pager().getCurrentItem());
        page();
        assertEquals("答对 1,答错 1", counts());
        jump(ids().indexOf(13));
        assertTrue(collect().isChecked());
    }

    @Test
    public void multiChoiceScoring() {
        start(0, new AllSectionsQuery(), "顺序练习");
        jump(ids().indexOf(4)); // A, B and C are right
        // Confirming with nothing chosen does not answer the question.
        confirm();
        assertFalse(current().getBasic().isAnswered());
        tap(0);
        jump(ids().indexOf(7));
        jump(ids().indexOf(4)); // the page is built anew and still shows the choice
        RecyclerView rows = page().findViewById(R.id.page_recycle);
        assertTrue(((CheckBox) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_options)).isChecked());
        // Only A of A, B and C is chosen, so this counts as wrong.
        confirm();
        assertEquals("答对 0,答错 1", counts());
        assertEquals("答案：ABC", text(page(), R.id.foot_options));
        jump(ids().indexOf(7)); // A, B and D are right
        // Choosing all four adds the wrong D, so it counts as wrong too.
        for (int i = 0; i < 4; i++) tap(i);
        confirm();
        assertEquals("答对 0,答错 2", counts());
        jump(ids().indexOf(15)); // A, B and D are right
        // answer(true) taps A, B and D and confirms, scoring right and moving one page on.
        answer(true);
        assertEquals("答对 1,答错 2", counts());
        assertEquals(ids().indexOf(15) + 1, pager().getCurrentItem());
    }

    @Test
    public void clearLastsAndKeepsWrongAndCollected() {
        start(0, new AllSectionsQuery(), "顺序练习");
        answer(false);
        collect().performClick();
        jump(1);
        answer(false);
        action("确认清空记录吗？");
        // The clear runs in the background; the wait ends once both counts read 0, then frames
        // settle the pager.
        Harness.waitFor(() -> counts().equals("答对 0,答错 0"), 3000);
        frames();
        assertEquals("答对 0,答错 0", counts());
        assertEquals(0, pager().getCurrentItem());
        // After a clear the first page shows no explanation until it is answered again.
        assertEquals(View.GONE, page().findViewById(R.id.foot_explain).getVisibility());
        answer(false);
        leave();
        assertEquals(ids().get(0) + ",1", rows("SELECT title_id, error FROM t_grid_record"));
        // The clear leaves t_user's totals alone: two answers before it and one after make 3.
        assertEquals("3,0", rows("SELECT answer_count, answer_correct_count FROM t_user"));
        // 我的错题 and 我的收藏 keep what came before the clear, once each
        assertEquals(Math.min(ids().get(0), ids().get(1)) + ";" + Math.max(ids().get(0), ids().get(1)),
                rows("SELECT title_id FROM t_wrong ORDER BY title_id"));
        assertEquals(String.valueOf(ids().get(0)), rows("SELECT title_id FROM t_collect"));

        start(0, new AllSectionsQuery(), "顺序练习");
        // Reopening after the clear shows only the answer given after it.
        assertEquals("答对 0,答错 1", counts());
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void randomPracticeFromPracticeTab() {
        open(main().findViewById(R.id._random));
        assertEquals("随机练习", title());
        // The page order is the stored random order in t_random.
        assertEquals(randomOrder(), ids().toString());
        jump(3);
        answer(false);
        leave();
        assertEquals(ids().get(3) + ",1", rows("SELECT title_id, error FROM t_grid_record WHERE category = -2"));
        // Random practice saves under category -2 with its position.
        assertEquals("3", rows("SELECT current_item FROM t_record WHERE category = -2"));
    }

    @Test
    public void reshuffleRefillsRandomOrder() throws Exception {
        start(0, new RandomPracticeQuery(), "随机练习");
        String before = rows("SELECT id FROM t_random");
        answer(true);
        answer(false);
        int wrong = current().getId();
        List<Model.QueryModel> shown = questions();
        action("确认清空记录并重新随机吗？");
        while (rows("SELECT id FROM t_wrong").isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask(); // the dialog's step
        for (int i = 0; i < 40 && questions() == shown; i++) Thread.sleep(50);
        // With the main looper not run, the list is still the same object after up to 2000 ms of
        // waiting.
        assertTrue("the pages' data is replaced on the UI thread only", questions() == shown);
        // waitFor lets the main looper run, after which t_random holds a new order and the counts
        // are reset.
        Harness.waitFor(() -> !rows("SELECT id FROM t_random").equals(before) && counts().equals("答对 0,答错 0"), 3000);
        frames();
        assertEquals("答对 0,答错 0", counts());
        assertEquals(randomOrder(), ids().toString());
        assertEquals(0, pager().getCurrentItem());
        assertFalse(current().getBasic().isAnswered());
        leave();

        start(0, new RandomPracticeQuery(), "随机练习"); // the new order, nothing answered
        assertEquals("答对 0,答错 0", counts());
        assertEquals(randomOrder(), ids().toString());
        assertEquals(0, pager().getCurrentItem());
        // The reshuffle keeps the wrong question in t_wrong.
        assertEquals(String.valueOf(wrong), rows("SELECT title_id FROM t_wrong"));
    }

    @Test
    public void chapterPracticeFromPracticeTab() {
        main().findViewById(R.id._section).performClick();
        Intent next = Harness.waitForStarted(3000);
        assertEquals(ChapterViewImpl.class.getName(), next.getComponent().getClassName());
        ChapterViewImpl chapters = Robolectric.buildActivity(ChapterViewImpl.class, next).setup().visible().get();
        Harness.waitFor(() -> false, 300);
        RecyclerView list = chapters.findViewById(R.id._recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("网络层与路由协议", text(row, R.id.item_title));
        // The chapter lists 6 questions, the ids checked after opening it.
        assertEquals("6", text(row, R.id.item_count));
        open(row);
        assertEquals("网络层与路由协议", title());
        assertEquals("[7, 8, 9, 11, 12, 16]", ids().toString());
        answer(true);
        leave();
        assertEquals("7,0", rows("SELECT title_id, error FROM t_grid_record WHERE category = -4"));
        // Chapter practice saves its grid under category -4 but no position in t_record.
        assertEquals("", rows("SELECT id FROM t_record"));
    }

    @Test
    public void myWrongQuestionsFromPracticeTab() {
        MainActivity main = main();
        main.findViewById(R.id._error).performClick();
        assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("暂无错题"), 1000));
        // With no wrong question only a toast shows; after this insert the entry opens the screen.
        sql("INSERT INTO t_wrong (id, title_id, correct_count) VALUES ('w2', 2, 0)");
        open(main.findViewById(R.id._error));
        assertEquals("我的错题", title());
        assertEquals("[2]", ids().toString());
        Harness.waitFor(() -> false, 500);
        answer(false);
        // no wrong question of a paid paper: a non-member sees the explanation
        assertEquals(explainOf(2), explanation());
        leave();
        // My wrong questions save under category -5.
        assertEquals("2,1", rows("SELECT title_id, error FROM t_grid_record WHERE category = -5"));
    }

    @Test
    public void collectedFromPracticeTab() {
        MainActivity main = main();
        main.findViewById(R.id._collect).performClick();
        assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("暂无收藏"), 1000));
        sql("INSERT INTO t_collect (id, title_id) VALUES ('c5', 5), ('c6', 6)");
        open(main.findViewById(R.id._collect));
        assertEquals("收藏", title());
        assertEquals("[5, 6]", ids().toString());
        assertTrue(collect().isChecked());
        answer(false);
        // take both out, put both back, take the first out again
        collect().performClick();
        jump(1);
        collect().performClick();
        jump(0);
        collect().performClick();
        jump(1);
        collect().performClick();
        jump(0);
        // After the toggles 5 is out and 6 is in; t_collect still holds 6 under its first id c6.
        collect().performClick();
        leave();
        assertEquals("c6", rows("SELECT id FROM t_collect"));
        // Collected questions save under category -3.
        assertEquals("5,1", rows("SELECT title_id, error FROM t_grid_record WHERE category = -3"));
    }

    @Test
    public void wrongQuestionsByChapterAndByKind() {
        // 1 and 8 are chapter questions and 9 is a paper question whose correct_count starts at 3.
        sql("INSERT INTO t_wrong (id, title_id, correct_count) VALUES ('w1', 1, 0), ('w8', 8, 0), ('w9', 9, 3)");
        WrongViewImpl wrong = Robolectric.buildActivity(WrongViewImpl.class).setup().visible().get();
        Harness.waitFor(() -> false, 300);
        View row = ((RecyclerView) wrong.findViewById(R.id._recycler)).findViewHolderForAdapterPosition(2).itemView;
        assertEquals("网络层与路由协议", text(row, R.id.item_title));
        open(row);
        assertEquals("[8, 9]", ids().toString());
        answer(true);
        leave();
        // A right answer raises correct_count from 0 to 1.
        assertEquals("1", rows("SELECT correct_count FROM t_wrong WHERE title_id = 8"));
        open(wrong.findViewById(R.id._wrong));
        assertEquals("练习错题", title());
        // The practice kind lists 1 and 8, and the paper kind only 9.
        assertEquals("[1, 8]", ids().toString());
        assertEquals("答对 1,答错 0", counts()); // 8, answered in its chapter
        leave();
        open(wrong.findViewById(R.id._simulation));
        assertEquals("真题错题", title());
        assertEquals("[9]", ids().toString());
        answer(true);
        leave();
        // The right answer raises 9's correct_count from 3 to 4.
        assertEquals("4", rows("SELECT correct_count FROM t_wrong WHERE title_id = 9"));
        open(wrong.findViewById(R.id._simulation));
        // Reopening shows the right answer given on the last visit.
        assertEquals("答对 1,答错 0", counts());
    }

    @Test
    public void wrongAndCollectedCountOnlyTheirSubject() {
        sql("INSERT INTO t_wrong (id, title_id, correct_count) VALUES ('w2', 2, 0), ('w17', 17, 0)");
        sql("INSERT INTO t_collect (id, title_id) VALUES ('c5', 5), ('c18', 18)");
        // While the user is on subject 2, the answers to 17 and 18 are recorded under that
        // subject.
        sql("UPDATE t_user SET subject_id = 2"); // 17 and 18 answered wrong in the other subject
        start(0, new WrongBySubjectQuery(), "我的错题");
        answer(false);
        leave();
        start(0, new CollectBySubjectQuery(), "收藏");
        answer(false);
        leave();
        sql("UPDATE t_user SET subject_id = 1");
        start(0, new WrongBySubjectQuery(), "我的错题");
        // Back on subject 1 only 2 and 5 are listed, and neither carries the answers given on
        // subject 2.
        assertEquals("[2]", ids().toString());
        assertEquals("答对 0,答错 0", counts());
        leave();
        start(0, new CollectBySubjectQuery(), "收藏");
        assertEquals("[5]", ids().toString());
        assertEquals("答对 0,答错 0", counts());
    }

    @Test
    public void yearPaperFromExamTab() {
        MainActivity main = main();
        // The exam tab is used only once membership has been looked up.
        assertTrue(Harness.waitFor(() -> MyApplication.isVip != null, 3000));
        main.findViewById(R.id._simulation).performClick();
        Harness.waitFor(() -> false, 1000);
        open(main.findViewById(R.id._top));
        assertEquals("2019上午综合知识", title());
        assertEquals("[13, 14, 15, 16]", ids().toString());
        assertEquals("1/4", bar(R.id.seq_position));
        answer(false);
        // a non-member who has not bought this paper
        assertEquals(s.getString(R.string.payToGetVIP), explanation());
        leave();
        // Year papers save under category -6, and the wrong answer goes to t_wrong.
        assertEquals("13,1", rows("SELECT title_id, error FROM t_grid_record WHERE category = -6"));
        assertEquals("13", rows("SELECT title_id FROM t_wrong"));
    }

    @Test
    public void submitPaperAddsToSimulationCounts() {
        // The same start with extra arguments; this paper's questions are 2018 ones, the third
        // being 11.
        TempSequential.Companion.start(5, new SubjectPaperModel(1), "2018上午综合知识", -1, true, true);
        open(null);
        answer(true);
        answer(true);
        answer(false);
        assertEquals(explainOf(11), explanation());
        action("交卷");
        Harness.waitFor(() -> rows("SELECT simulation_done_count FROM t_user").equals("1"), 3000);
        // Submitting counts one done paper with the two right answers, then resets the screen to
        // page 0 with nothing answered.
        assertEquals("1,2", rows("SELECT simulation_done_count, simulation_correct_count FROM t_user"));
        frames();
        assertEquals("答对 0,答错 0", counts());
        assertEquals(0, pager().getCurrentItem());
        assertFalse(current().getBasic().isAnswered());
    }

    @Test
    public void explanationGatesForNonMember() {
        // the year paper while membership is not known yet
        TempSequential.Companion.start(5, new SubjectPaperModel(1), "2018上午综合知识", -1, true, false);
        open(null);
        answer(false);
        assertEquals(s.getString(R.string.networkError), explanation());
        leave();
        // reviewing that wrong question of a paper not bought
        start(5, new WrongBySubjectQuery(), "我的错题");
        Harness.waitFor(() -> false, 500);
        answer(true);
        assertEquals(s.getString(R.string.payToGetVIP), explanation());
    }

    @Test
    public void touristSeesLoginPromptAndLoginClosesScreen() {
        new LoginModelImpl().loginAsTourist();
        // The tourist's user row gets a subject so the practice query has questions.
        sql("UPDATE t_user SET subject_name = '网络工程师', subject_id = 1 WHERE user_id = '000000'");
        start(0, new AllSectionsQuery(), "顺序练习");
        answer(false);
        assertEquals(s.getString(R.string.needToLogin), explanation());
        // Posting LEVEL_FINISH_SEQUENTIAL, as a login would, makes the screen finish.
        EventBus.getInstance().postEvent(Constants.LEVEL_FINISH_SEQUENTIAL, null, new ArrayList<>());
        assertTrue(Harness.waitFor(() -> s.isFinishing(), 1000));
    }
}
