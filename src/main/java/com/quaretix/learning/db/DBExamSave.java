/*
 * Stores per-question answers for one paper attempt in the exam_save table, keyed by resultId,
 * arrangeId and paperId, with questionId added when a single question is meant. Each method reads
 * its key values from a CacheExamSaveBean, runs its SQL through the shared DBUtil instance, and
 * turns the rows back into beans or into a questionId-to-answer map. A question's answer is
 * updated by deleting its rows and then inserting again. getJsontoBean turns a server reply list
 * into beans that the insert methods can store.
 */
package com.quaretix.learning.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quaretix.learning.bean.CacheExamSaveBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 作业缓存数据库
 * */

public class DBExamSave {

	public static final String  READ = "1";//已读
	public static final String  UNREAD = "0";//未读

	public static final int MAX_PUSH_ITEM = 50;
	private static final String TAG = "DBExamSave";

	/**
	 * 检测数据库里是否存在
	 *
	 * @return true 存在
	 */
	public static boolean isExist(Context context, CacheExamSaveBean cacheExamSaveBean) {
		// Matches every row of the attempt whatever its questionId, so one saved question is
		// enough for true. A null cursor reaches close() and throws, and the catch turns that into
		// false, as it does for any failure inside the try.
		boolean bExist = false;
		Cursor cursor = null;

		String sql = "SELECT * FROM exam_save "
				+ "WHERE resultId = ? and arrangeId = ?  and paperId = ? ";
		cursor = DBUtil.getInstance(context).selectData(sql, new String[] { cacheExamSaveBean.getResultId(), cacheExamSaveBean.getArrangeId(), cacheExamSaveBean.getPaperId() });
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					bExist = true;
				} else {
					bExist = false;
				}
			}
			cursor.close();
		} catch (Exception e) {
			bExist = false;
		}
		return bExist;
	}

	/**
	 * 检测数据库里是否存在某一题的缓存
	 *
	 * @return true 存在
	 */
	public static boolean isExistTwo(Context context, CacheExamSaveBean cacheExamSaveBean) {
		// Same check as isExist with questionId added, so it tells whether this one question has a
		// saved answer.
		boolean bExist = false;
		Cursor cursor = null;

		String sql = "SELECT * FROM exam_save "
				+ "WHERE resultId = ? and arrangeId = ?  and paperId = ?  and questionId = ? ";
		cursor = DBUtil.getInstance(context).selectData(sql, new String[] { cacheExamSaveBean.getResultId(), cacheExamSaveBean.getArrangeId(), cacheExamSaveBean.getPaperId(), cacheExamSaveBean.getQuestionId() });
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					bExist = true;
				} else {
					bExist = false;
				}
			}
			cursor.close();
		} catch (Exception e) {
			bExist = false;
		}
		return bExist;
	}


	/**
	 * 获取试卷的所有作答缓存
	 *
	 * @return questionId到answer的映射
	 */
	public static Map<String, String> getCacheExamSaveMap(Context context,
														  CacheExamSaveBean cacheExamSaveBean) {
		Cursor cursor = null;
		// Returns null, not an empty map, when DBUtil gives no cursor, so callers must handle both
		// null and empty. If two rows share a questionId, HashMap.put keeps the one the cursor
		// returns later.
		Map<String, String> answers = null;

		String sql = "SELECT * FROM exam_save "
				+ "WHERE resultId = ? and arrangeId = ?  and paperId = ? ";
		cursor = DBUtil.getInstance(context).selectData(
				sql,
				new String[] {cacheExamSaveBean.getResultId(), cacheExamSaveBean.getArrangeId(), cacheExamSaveBean.getPaperId() });

		if (cursor == null) {
			answers = null;
		} else {
			answers = new HashMap<String, String>();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String answer = cursor.getString(cursor
							.getColumnIndex("answer"));
					String questionId = cursor.getString(cursor
							.getColumnIndex("questionId"));
					answers.put(questionId, answer);
				}
			}
			cursor.close();
		}

		return answers;
	}

	/**
	 * 获取试卷的所有作答缓存
	 *
	 * @return 所有CacheExamSaveBean
	 */
	public static List<CacheExamSaveBean> getCacheExamSave(Context context, CacheExamSaveBean cacheExamSaveBean) {
		// Same query as getCacheExamSaveMap, but every row is kept as a full bean, so rows with
		// duplicate questionIds both appear. A null cursor gives null; no matching rows gives an
		// empty list.
		Cursor cursor = null;
		List<CacheExamSaveBean> list = null;

		String sql = "SELECT * FROM exam_save "
				+ "WHERE resultId = ? and arrangeId = ?  and paperId = ? ";
		cursor = DBUtil.getInstance(context).selectData(
				sql,
				new String[] {cacheExamSaveBean.getResultId(), cacheExamSaveBean.getArrangeId(), cacheExamSaveBean.getPaperId() });

		if (cursor == null) {
			list = null;
		} else {
			list = new ArrayList<CacheExamSaveBean>();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					list.add(changeCursorToCacheExamSaveBean(cursor));
				}
			}
			cursor.close();
		}

		return list;
	}

	/**
	 * 删除试卷的所有作答缓存
	 *
	 * @param cacheExamSaveBean
	 * @return
	 */
	public static int deleteCacheExamSavePos(Context context, CacheExamSaveBean cacheExamSaveBean) {
		// Clears the whole attempt: every row with this resultId, arrangeId and paperId is
		// deleted, and the bean's questionId is ignored. The returned count is whatever
		// DBUtil.deleteData reports.
		int deletedCount;
		String whereClause = "resultId = ?  and arrangeId = ?  and paperId = ? ";
		String[] whereArgs = new String[] { cacheExamSaveBean.getResultId(), cacheExamSaveBean.getArrangeId(), cacheExamSaveBean.getPaperId() };
		deletedCount = DBUtil.getInstance(context).deleteData(
				"exam_save", whereClause,
				whereArgs);

		return deletedCount;
	}

	/**
	 * 删除某一题的作答缓存
	 *
	 * @param cacheExamSaveBean
	 * @return
	 */
	public static int deleteCacheExamSavePosTwo(Context context, CacheExamSaveBean cacheExamSaveBean) {
		// Narrows the delete to one question by adding questionId, so other saved answers of the
		// attempt stay.
		int deletedCount;
		String whereClause = "resultId = ?  and arrangeId = ?  and paperId = ?  and questionId = ? ";
		String[] whereArgs = new String[] { cacheExamSaveBean.getResultId(), cacheExamSaveBean.getArrangeId(), cacheExamSaveBean.getPaperId(),  cacheExamSaveBean.getQuestionId() };
		deletedCount = DBUtil.getInstance(context).deleteData(
				"exam_save", whereClause,
				whereArgs);

		return deletedCount;
	}

	/**
	 * 向数据库中添加作答缓存
	 *
	 * @return
	 */
	public static boolean insertCacheExamSave(Context context,
												 CacheExamSaveBean cacheExamSaveBean, String answerData) {
		// Returns true as soon as a non-null bean has been passed to addCacheExamSave; the row id
		// that call returns is not examined, so true does not show that a row was written.
		boolean inserted = false;

		if (cacheExamSaveBean == null) {
			inserted = false;
		} else {
			addCacheExamSave(context, cacheExamSaveBean);
			inserted = true;
		}

		return inserted;
	}

	/**
	 * 更新某一题的作答缓存（先删除再添加）
	 */
	public static void updateCacheExamSave(Context context,
											  CacheExamSaveBean cacheExamSaveBean, String answerData) {

		// The delete must run first: it removes any earlier rows for this question, and running it
		// after the insert would remove the new row as well. Once both steps succeed, the question
		// has the single row just inserted.
		deleteCacheExamSavePosTwo(context, cacheExamSaveBean);
		insertCacheExamSave(context, cacheExamSaveBean, answerData);

	}



	/**
	 * 向数据库中添加CacheExamSaveBean
	 *
	 * @param cacheExamSaveBean
	 * @return
	 */
	public static long addCacheExamSave(Context context,
										   CacheExamSaveBean cacheExamSaveBean) {
		// Returns the id from DBUtil.insertData. This method does no existence check;
		// updateCacheExamSave's prior delete is what keeps one row per question.
		long id = 0;

		ContentValues values = new ContentValues();
		setContentValuesWithCacheExamSaveBean(cacheExamSaveBean, values);
		id = DBUtil.getInstance(context).insertData(
				"exam_save", values);

		return id;
	}

	/**
	 * Writes the four key columns and answer; createDate is not set here, although
	 * changeCursorToCacheExamSaveBean reads it back.
	 */
	private static void setContentValuesWithCacheExamSaveBean(
			CacheExamSaveBean cacheExamSaveBean, ContentValues values) {
		values.put("resultId", cacheExamSaveBean.getResultId());
		values.put("arrangeId", cacheExamSaveBean.getArrangeId());
		values.put("paperId", cacheExamSaveBean.getPaperId());
		values.put("questionId", cacheExamSaveBean.getQuestionId());
		values.put("answer", cacheExamSaveBean.getAnswer());
	}

	/**
	 * 将cursor当前行转换为CacheExamSaveBean
	 *
	 * @param cursor
	 *            游标
	 * @return
	 */
	private static CacheExamSaveBean changeCursorToCacheExamSaveBean(Cursor cursor) {
		// Reads only the cursor's current row; callers advance the cursor with moveToNext before
		// each call.
		CacheExamSaveBean cacheExamSaveBean = new CacheExamSaveBean();

		cacheExamSaveBean.setResultId(cursor.getString(cursor.getColumnIndex("resultId")));
		cacheExamSaveBean.setArrangeId(cursor.getString(cursor.getColumnIndex("arrangeId")));
		cacheExamSaveBean.setPaperId(cursor.getString(cursor.getColumnIndex("paperId")));
		cacheExamSaveBean.setQuestionId(cursor.getString(cursor.getColumnIndex("questionId")));
		cacheExamSaveBean.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
		cacheExamSaveBean.setCreateDate(cursor.getString(cursor
				.getColumnIndex("createDate")));

		return cacheExamSaveBean;
	}


	//解析json到CacheExamSaveBean
	public static List<CacheExamSaveBean> getJsontoBean(CacheExamSaveBean cacheExamSaveBean, String arrangeResultJson) {

		// Each reply gets a new bean constructed from the passed-in bean, and only its answer and
		// questionId are then set from the JSON. Example: {"replies":[{"q":"7","r":"A"}]} gives
		// one bean with questionId "7" and answer "A". Invalid JSON or a missing or empty replies
		// array yields an empty list, never null.
		List<CacheExamSaveBean> list = new ArrayList<CacheExamSaveBean>();

		try {
			JSONObject json = new JSONObject(arrangeResultJson);
			JSONArray ja = json.optJSONArray("replies");
			if (ja != null && ja.length() > 0) {
				for (int j = 0; j < ja.length(); j++) {
					CacheExamSaveBean replyBean = new CacheExamSaveBean(cacheExamSaveBean);
					JSONObject jo = ja.optJSONObject(j);
					// optString returns an empty string for a missing key, so a reply without r or
					// q is still added. An array element that is not an object makes jo null and
					// throws; the catch then ends the loop, keeping the beans added so far.
					String answer = jo.optString("r");
					String questionId = jo.optString("q");
					replyBean.setAnswer(answer);
					replyBean.setQuestionId(questionId);
					list.add(replyBean);
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}


		return list;
	}



}
