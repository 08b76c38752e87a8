/*
 * Shows the questions of one year and subject as a paper and records the result when it is handed
 * in. The query methods read t_question rows filtered by yearId and subjectId and join them with
 * grid records, favourites and wrong answers to rebuild each question's state. fillReloadState
 * then replaces each grid entry's label with the number at the start of the question title.
 * bindAdapters works off the UI thread: it counts correct answers, clears the answered state, adds
 * to the user's simulation totals, and then refreshes both adapters on the UI thread.
 */
package com.talnetor.examinationtreasure.view.model.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.SequentialPagerAdapter;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubjectPaperModel extends BaseQuestionModel{
	/**
	 * Year of the paper; every query in this class filters on it together with the inherited
	 * subjectId.
	 */
	private int yearId;
	
	public SubjectPaperModel(int yearId){
		this.yearId = yearId;
	}
	
	@Override
	public String getSectionName() {
		return "交卷";
	}

	@Override
	protected void updateAnswerCount(List<Model.GridStatus> list, SQLiteDatabase db, int sum) {
	}

	@Override
	public String getCategory() {
		// Used as the g.category filter in queryStatusCursor and queryErrorCursor, so only grid
		// records in this category count toward this paper.
		return "-6";
	}
	
	@Override
	protected Cursor queryQuestionCursor() {
		// Returns one row per question of the paper, with no ORDER BY, so rows come in the
		// database's natural order.
		String sql = String.format("SELECT id, title, answer_img, a, b, c, d, answers, answer_explain, " +
						"choose_status, explain_img FROM %s WHERE year_id = %s AND subject_id = %s;",
				"t_question", yearId, subjectId);
		return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
	}

	@Override
	void fillReloadState(Cursor stateCursor, Cursor behaviorCursor, Model.BehaviorReload behaviorReload) {
		// The loop below takes the n-th title row and the n-th menu entry to be the same question,
		// so titles are queried with the same filter and no ORDER BY.
		super.fillReloadState(stateCursor, behaviorCursor, behaviorReload);
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		String format = String.format("SELECT title FROM %s WHERE year_id = %s AND subject_id = %s;",
				"t_question", yearId, subjectId);
		Cursor cursor = db.rawQuery(format, null);
		List<Model.GridStatus> menu = behaviorReload.getMenu();
		int position = 0;
		// Leading question number of a title, e.g. "12、"
		Pattern compile = Pattern.compile("^([\\d]+、)?");
		if (cursor.moveToFirst()){
			do {
				String title = cursor.getString(cursor.getColumnIndex("title"));
				Matcher matcher = compile.matcher(title);
				if (matcher.find()){
					int start = matcher.start();
					int end = matcher.end();
					Model.GridStatus gridStatus = menu.get(position);
					if (end != 0)
						gridStatus.setIndexName(Integer.parseInt(title.substring(start, end-1)));

				}
				position++;
			} while (cursor.moveToNext());
		}
		// The paper length is the number on the last title, not the row count: if the last title
		// starts with "50、", the length is 50 even when fewer rows exist.
		if (cursor.moveToLast()){
			String title = cursor.getString(cursor.getColumnIndex("title"));
			Matcher matcher = compile.matcher(title);
			if (matcher.find()){
				int start = matcher.start();
				int end = matcher.end();
				if (end != 0)
					behaviorReload.setLength(Integer.parseInt(title.substring(start, end-1)));
			}
		}
		cursor.close();
	}

	@Override
	protected Cursor queryStatusCursor() {
		// LEFT JOIN keeps one row for every question; g.id and g.error are NULL when no record in
		// this category exists yet.
		String sql = String.format("SELECT g.id, t.id AS title_id, g.error FROM %s t " +
						"LEFT JOIN %s g ON g.title_id = t.id AND g.category = %s WHERE t.year_id = %s AND t.subject_id = %s;",
				"t_question", "t_grid_record", getCategory(), yearId, subjectId);
		return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
	}

	@Override
	protected Cursor queryErrorCursor() {
		// One row for each distinct g.error value, with its count, limited to this paper's
		// questions and category.
		final String sql = String.format("SELECT g.error, COUNT(g.error) AS sum FROM %s g INNER JOIN %s t ON t.id = g.title_id " +
						"WHERE g.category = %s AND subject_id = %s AND year_id = %s GROUP BY g.error;",
				"t_grid_record", "t_question", getCategory(), subjectId, yearId);
		return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
	}

	@Override
	protected void fillBehavior(Model.BehaviorReload behaviorReload) {
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

		// LEFT JOIN gives one row per question, and c.id is NULL when the question is not in
		// t_collect.
		String sql = String.format("SELECT c.id, t.id AS title_id FROM %s t " +
						"LEFT JOIN %s c ON c.title_id = t.id WHERE t.year_id = %s AND t.subject_id = %s;",
				"t_question", "t_collect", yearId, subjectId);
		Cursor collectCursor = db.rawQuery(sql, null);

		// Same shape against t_wrong; w.id is NULL for questions never answered wrongly.
		sql = String.format("SELECT w.id, correct_count FROM %s t " +
						"LEFT JOIN %s w ON w.title_id = t.id WHERE t.year_id = %s AND t.subject_id = %s;", "t_question", "t_wrong", yearId, subjectId);
		Cursor wrongCursor = db.rawQuery(sql, null);
		// The wrong-answer cursor is passed as the state cursor and the favourites cursor as the
		// behaviour cursor. Both must stay open until this call returns.
		fillReloadState(wrongCursor, collectCursor, behaviorReload);
		// A reloaded paper always starts at the first question.
		behaviorReload.setCurrentItem(0);
		wrongCursor.close();
		collectCursor.close();
	}

	@Override
	protected void insertWrong(SQLiteDatabase db, Model.Wrong wrong) {
		int titleId = wrong.getTitleId();
		// A title id of 0 is treated as no question, and nothing is written.
		if (titleId == 0) {
			return;
		}
		// An existing id makes INSERT OR REPLACE overwrite that row; a missing one gets a fresh
		// UUID, so a new row is added.
		final String id = TextUtils.isEmpty(wrong.getId()) ? UUID.randomUUID().toString() : wrong.getId();
		// correct_count is always written as 0, so replacing a row resets its count.
		final String sql = String.format("INSERT OR REPLACE INTO %s (id, title_id, correct_count) VALUES ('%s', %s, 0);",
				"t_wrong", id, titleId);
		KtToJavaExt.getInstance().logE("sql = " + sql);
		db.execSQL(sql);
	}

	@Override
	protected void removeWrong(SQLiteDatabase db, Model.Wrong wrong) {
	}

	@Override
	public void bindAdapters(Adapter<Model.GridStatus> adapter, SequentialPagerAdapter pagerAdapter) {
		// Runs off the UI thread because the method below writes to the database.
		MyApplication.runInBackground(() ->saveSimulationResult(adapter, pagerAdapter));
	}

	// Counts the correct answers, resets the answered state and records the simulation result.
	private static void saveSimulationResult(Adapter<Model.GridStatus> adapter, SequentialPagerAdapter pagerAdapter) {
		List<Model.GridStatus> gridStatuses = adapter.getBean();
		int correctCount = 0;
		final int size = gridStatuses.size();
		Model.GridStatus gridStatus;

		for (int i = 0; i < size; i++) {
			gridStatus = gridStatuses.get(i);
			// Answered entries are cleared; the non-error ones are counted.
			if (gridStatus.getAnswered()) {
				if (!gridStatus.getError()) correctCount++;
				gridStatus.setError(false);
				gridStatus.setAnswered(false);
			}
		}

		List<Model.QueryModel> models = pagerAdapter.getDetails();
		int s = models.size();
		for (int i = 0; i < s; i++) {
			Model.QueryModel queryModel = models.get(i);
			// Clears each answered page and its chosen options, so the paper can be taken again.
			if (queryModel.getBasic().isAnswered()) {
				queryModel.getBasic().setAnswered(false);
				List<Model.Menu> original = queryModel.getOriginal();
				for (int j = 0; j < original.size(); j++) {
					original.get(j).setSelected(false);
				}
			}
		}

		// An empty string is used when no user id is stored, and the UPDATE then matches only a
		// row whose user_id is empty.
		String userId = MyApplication.getPreferences().getString("userId", "");
		// correctCount is an int formatted straight into the SQL. The user id is bound as a
		// parameter.
		String sql = String.format("UPDATE %s SET simulation_done_count = simulation_done_count + 1, " +
				"simulation_correct_count = simulation_correct_count + %s WHERE user_id = ?;", "t_user", correctCount);

		DatabaseHelper.getInstance().getWritableDatabase().execSQL(sql, new Object[]{userId});
		KtToJavaExt.getInstance().logE("JoinYear.class 171 : sql = " + sql);
		// Adapters must be notified on the UI thread, so the refresh is posted there after the
		// database write.
		MyApplication.runOnUiThread(() -> refreshAdapters(adapter, pagerAdapter));
	}

	private static void refreshAdapters(Adapter<Model.GridStatus> adapter, SequentialPagerAdapter pagerAdapter) {
		adapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
	}
}
