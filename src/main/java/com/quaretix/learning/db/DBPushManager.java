/*
 * Keeps push notices in the push_msg table, separated per user by a user column that several
 * queries compare with User.getInstance(context).usId. The list form of addPushMsg skips notices
 * the current user already has, and the single-item form trims that user's rows under
 * MAX_PUSH_ITEM before inserting each notice as unread. updatePushMsg changes read state, and the
 * counts and listings are built from cursors that DBUtil returns.
 */
package com.quaretix.learning.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quaretix.learning.bean.PushBean;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Notice MODEL
 * */

public class DBPushManager {

	/**
	 * READ and UNREAD are the string values stored in the read column; new rows always get UNREAD.
	 */
	public static final String  READ = "1";//已读
	public static final String  UNREAD = "0";//未读

	public static final int MAX_PUSH_ITEM = 50;
	private static final String TAG = "DBPushManager";

	/**
	 * 获取消息总数
	 *
	 * @return 消息总数
	 */
	public static int getPushCount(Context context) {
		// Counts the rows of every user, unlike getUnreadPushCount and getAllPush.
		int count = 0;
		Cursor cursor = null;

		String sql = "SELECT * FROM push_msg";
		cursor = DBUtil.getInstance(context).selectData(sql, new String[] {});

		if (cursor != null) {
			count = cursor.getCount();
		}
		cursor.close();

		return count;
	}

	/**
	 * 获取当前用户的未读消息数
	 *
	 * @return 未读消息数
	 */
	public static int getUnreadPushCount(Context context) {
		int count = 0;
		Cursor cursor = null;

		String sql;
		String[] args;

		// Without a usId the count covers unread rows of all users; with one, only that user's.
		// UNREAD is concatenated into the SQL as the literal 0, while the user id is bound as an
		// argument.
		if (TextUtils.isEmpty(User.getInstance(context).usId)) {
			sql = "SELECT * FROM push_msg WHERE read = " + UNREAD;
			args = new String[] {};
		} else {
			sql = "SELECT * FROM push_msg WHERE read = " + UNREAD + " AND user = ?";
			args = new String[] { User.getInstance(context).usId };
		}
		cursor = DBUtil.getInstance(context).selectData(sql, args);

		if (cursor != null) {
			count = cursor.getCount();
		}
		cursor.close();

		return count;
	}

	/**
	 * 获取当前用户的所有PushBean
	 *
	 * @return 所有PushBean
	 */
	public static List<PushBean> getAllPush(Context context) {
		Cursor cursor = null;
		List<PushBean> list = null;

		// Newest first by _id; addPushMsg depends on this order when it picks which message to
		// drop. String.valueOf turns a null usId into the text "null", which is then matched
		// literally.
		String sql = "SELECT * FROM push_msg WHERE user = ? ORDER BY _id DESC ";
		cursor = DBUtil.getInstance(context).selectData(sql, new String[] { String.valueOf(User.getInstance(context).usId) });

		if (cursor == null) {
			list = null;
		} else {
			list = new ArrayList<PushBean>();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					list.add(changeCursorToPushBean(cursor));
				}
			}
			cursor.close();
		}

		return list;
	}

	/**
	 * 删除当前用户的一条消息
	 *
	 * @param msgId 消息的noticeId
	 * @return
	 */
	public static int deletePushMsg(Context context, String msgId) {
		int deletedCount;
		// The current user's one message with this noticeId; other users' copies stay.
		String whereClause = "noticeId = ? AND user = ?";
		String[] whereArgs = new String[] { msgId, User.getInstance(context).usId };
		deletedCount = DBUtil.getInstance(context).deleteData(
				"push_msg", whereClause,
				whereArgs);

		return deletedCount;
	}

	/**
	 * 根据_id删除消息
	 *
	 * @param msgId 消息的_id
	 * @return
	 */
	public static int deletePushMsgPos(Context context, String msgId) {
		int deletedCount;
		// Deletes by row _id alone, whichever user the row belongs to.
		String whereClause = "_id = ? ";
		String[] whereArgs = new String[] { msgId };
		deletedCount = DBUtil.getInstance(context).deleteData(
				"push_msg", whereClause,
				whereArgs);

		LogUtil.d(TAG, "003 count-->" + DBPushManager.getPushCount(context));

		return deletedCount;
	}

	/**
	 * 删除所有消息
	 *
	 * @return
	 */
	public static int deleteAllPushMsg(Context context) {
		int deletedCount;
		// No where clause is passed, so nothing limits the delete to the current user.
		deletedCount = DBUtil.getInstance(context).deleteData(
				"push_msg", null, new String[] {});

		return deletedCount;
	}

	/**
	 * 向数据库中添加PushBean
	 *
	 * @return
	 */
	public static boolean addPushMsg(Context context, List<PushBean> list) {
		// Returns true when at least one item was inserted; a list made only of known notices
		// returns false, just as null or empty does. Items are checked and inserted one at a time,
		// so isExist also sees rows inserted earlier in the same loop.
		boolean added = false;
		if (null == list || list.size() <= 0) {
			return false;
		}

		for (PushBean item : list) {
			if (isExist(context, item.getNoticeId())) {

			} else {
				addPushMsg(context, item);
				added = true;
			}
		}

		return added;
	}

	/**
	 * 检测数据库里是否存在
	 *
	 * @return true 存在
	 */
	private static boolean isExist(Context context, String id) {
		boolean bExist = false;
		Cursor cursor = null;

		// Existence is checked per user: the same noticeId stored for another user does not count.
		String sql = "SELECT * FROM push_msg WHERE noticeId = ? AND user = ?";
		cursor = DBUtil.getInstance(context).selectData(sql, new String[] {id, User.getInstance(context).usId});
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
	 * 更新消息的已读状态
	 *
	 * @param pushBean
	 */
	public static void updatePushMsg(Context context, PushBean pushBean, String isread) {
		String table = "push_msg";
		// Matches on noticeId alone, so every user's row with this noticeId gets the new read
		// value, unlike deletePushMsg, which also filters by user.
		String selection = "noticeId = ?";
		String[] selectionArgs = new String[] { pushBean.getNoticeId() };

		ContentValues values = new ContentValues();
		values.put("read", isread);
		DBUtil.getInstance(context).updateData(table, values, selection,
				selectionArgs);
	}


	/**
	 * 向数据库中添加PushBean
	 *
	 * @param pushBean
	 * @return
	 */
	public static long addPushMsg(Context context, PushBean pushBean) {
		long id = 0;

		// Example: the current user already has 50 rows. The list is newest first, so index 49 is
		// the oldest of the first 50 and is deleted, leaving 49. The loop then exits, and the
		// insert brings the count back to 50.
		while(true) {
			// MAX_PUSH_ITEM caps the current user's messages, the ones the trimming list below holds.
			if (getAllPush(context).size() >= MAX_PUSH_ITEM) {
				//超过最大个数，需要删除旧的
				try {
					LogUtil.d(TAG, "001 count-->" + DBPushManager.getPushCount(context));
					List<PushBean> userPushList = DBPushManager.getAllPush(context);

					//按_id倒序，取最后一个允许保留位置上的消息
					PushBean itemToDelete = userPushList.get(MAX_PUSH_ITEM - 1);
					DBPushManager.deletePushMsg(context, itemToDelete.getNoticeId());


				} catch (Exception e) {
					e.printStackTrace();
					//无法删除时停止，避免死循环
					break;
				}

				//删除数据完毕，判断是否还需要删除旧的，防止先前出错本地存储的数据是超过MAX_PUSH_ITEM个的。
				if (getAllPush(context).size() < MAX_PUSH_ITEM) {
					break;
				}

			} else {
				break;
			}
		}

		ContentValues values = new ContentValues();
		// Only rows whose user equals the current usId count toward the cap above, so the new row
		// counts only when pushBean.getUser() matches it.
		setContentValuesWithPushBean(pushBean, values);
		id = DBUtil.getInstance(context).insertData(
				"push_msg", values);

		LogUtil.d(TAG, "004 count-->" + DBPushManager.getPushCount(context));

		return id;
	}

	private static void setContentValuesWithPushBean(PushBean pushBean,
													 ContentValues values) {
		values.put("noticeId", pushBean.getNoticeId());
		values.put("title", pushBean.getTitle());
		values.put("noticeuserId", pushBean.getNoticeuserId());
		values.put("createdate", pushBean.getCreatedate());
		// read is always set to UNREAD, whatever read state the bean carries.
		values.put("read", UNREAD);
		values.put("user", pushBean.getUser());

	}

	/**
	 * 将cursor当前行转换为PushBean
	 *
	 * @param cursor
	 *            游标
	 * @return
	 */
	private static PushBean changeCursorToPushBean(Cursor cursor) {
		// Reads only the cursor's current row; getAllPush moves the cursor with moveToNext before
		// each call.
		PushBean pushBean = new PushBean();

		pushBean.setNoticeId((cursor.getString(cursor
				.getColumnIndex("noticeId"))));
		pushBean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		pushBean.setNoticeuserId(cursor.getString(cursor
				.getColumnIndex("noticeuserId")));
		pushBean.setCreatedate(cursor.getString(cursor
				.getColumnIndex("createdate")));
		pushBean.setIsread(cursor.getString(cursor
				.getColumnIndex("read")));
		pushBean.setUser(cursor.getString(cursor
				.getColumnIndex("user")));
		return pushBean;
	}

}
