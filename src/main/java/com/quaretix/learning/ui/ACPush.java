/*
 * Shows the locally stored push messages in a list where the user can open one, mark all as read,
 * or delete one or all through a long-press context menu. onCreate loads the messages once from
 * DBPushManager into mData. The inner Adapter reads mData directly, so every change to mData must
 * be followed by notifyDataSetChanged. Marking a message read updates both the in-memory bean and
 * the database through setPushRead. ChangeStatus listeners sit in a static set shared by all
 * instances and are notified only when a single message is opened.
 */
package com.quaretix.learning.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.PushBean;
import com.quaretix.learning.control.TitleViewNormal;
import com.quaretix.learning.db.DBPushManager;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ACPush extends BaseAC {
	private static final String TAG = "ACPush";
	
	/**
	 * Backing list for the adapter. initData replaces this reference, so the adapter reads the
	 * outer field on each call instead of keeping its own copy.
	 */
	private List<PushBean> mData = new ArrayList<PushBean>();
	
	/**
	 * Static, so listeners outlive any one activity and are shared across instances. The HashSet
	 * ignores a second add of the same listener.
	 */
	private static HashSet<ChangeStatus> mChangeListeners = new HashSet<ChangeStatus>();
	
	public static void addListener(ChangeStatus c) {
		if (c != null) {
			mChangeListeners.add(c);
			LogUtil.d("hy", "add:" + mChangeListeners.size());
		}
	}
	
	/**
	 * Removing an absent or null listener does nothing.
	 */
	public static void delListener(ChangeStatus c) {
		if (mChangeListeners.contains(c)) {
			mChangeListeners.remove(c);
			LogUtil.d("hy", "remove:" + mChangeListeners.size());
		}
	}
	
	public static void setmChangeTab(ChangeStatus changeStatus) {
	}
	
	private ListView mListView;
	private Adapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_push);
		LogUtil.d(TAG, "===onCreate===");
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		LogUtil.d(TAG, "===onResume===");
		// initView sets mAdapter during onCreate. This redraw only re-renders the current mData to
		// pick up read flags changed in memory; it does not query the database again.
		if (mAdapter != null) {
			LogUtil.d(TAG, "===onResume===notifyDataSetChanged");
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		LogUtil.d(TAG, "===onPause===");
		super.onPause();
	}
	
	private void initView() {
		TitleViewNormal titleView = (TitleViewNormal) findViewById(R.id.ac_push_title);
		titleView.getmRight().setText("全部已读");
		titleView.setRightListener(new TitleViewNormal.OnRightClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.showToast(mContext, "全部已读");
				// Marks every loaded bean read in memory and in the database, then one redraw
				// hides all unread icons. ChangeStatus listeners are not notified on this path.
				for(PushBean pb: mData) {
					setPushRead(pb);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		mListView = (ListView) findViewById(R.id.ac_push_listview);
		mListView.setOnItemClickListener(onItemClickListener);
		registerForContextMenu(mListView);
		mAdapter = new Adapter(mContext);
		mListView.setAdapter(mAdapter);
		
		findViewById(R.id.tv).setOnClickListener(this);
	}
	
	private void initData() {
		// Replaces the empty initial list with the database contents. The adapter is already
		// attached in initView, so the notify call below is what makes the list show them.
		mData = DBPushManager.getAllPush(mContext);
		LogUtil.d(TAG, mData.toString());
		LogUtil.d(TAG, "Count-->"+DBPushManager.getPushCount(mContext));
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position comes straight from the list with no header offset, unlike the context
			// menu handlers.
			PushBean pushBean = (PushBean) mAdapter.getItem(position);
			if (pushBean == null) {
				LogUtil.showToast(mContext, "暂无消息详情，请稍后再试");
				return;
			} else {
				Intent intent = new Intent(mContext, ACPushDetail.class);
				// FROM_PUSH makes ACPushDetail fetch the body from the server by this id instead
				// of reading title and content extras.
				intent.putExtra("from", ACPushDetail.FROM_PUSH);
				intent.putExtra("id", pushBean.getNoticeuserId());
				startActivity(intent);
				// The message is marked read after the detail screen is started. The list shows
				// the change through the redraw in onResume when the user returns.
				setPushRead(pushBean);
				for (ChangeStatus it : mChangeListeners) {
					it.onChange();
				}
			}
		}
	};
	
	class Adapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public Adapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift after a deletion.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;
			// A recycled row reuses its cached holder, so findViewById runs only once per inflated
			// row.
			if (convertView == null) {
				vHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ac_push_item, null);
				vHolder.icon = (ImageView) convertView.findViewById(R.id.ac_push_item_icon);
				vHolder.title = (TextView) convertView.findViewById(R.id.ac_push_item_title);
				vHolder.summary = (TextView) convertView.findViewById(R.id.ac_push_item_time);
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}
			PushBean pushBean = (PushBean) getItem(position);
			vHolder.title.setText(pushBean.getTitle());
			vHolder.summary.setText(pushBean.getCreatedate());
			
			// Only the exact string "1" counts as read; null or any other value shows the unread
			// icon. INVISIBLE keeps the icon's space, so titles stay aligned.
			if ("1".equals(pushBean.getIsread())) {
				vHolder.icon.setVisibility(View.INVISIBLE);
			} else {
				vHolder.icon.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			ImageView icon;
			TextView title;
			TextView summary;
		}
		
	}
	
	public interface ChangeStatus {
		public void onChange();
	}
	
	private void setPushRead(PushBean pushBean) {
		// The bean is updated first so the adapter shows it as read without a reload, then the
		// same flag is persisted.
		pushBean.setIsread("1");
		DBPushManager.updatePushMsg(mContext, pushBean, "1");
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Subtracting header rows maps the list position to an mData index. Positions outside
		// mData get an empty menu.
		int index = adapterMenuInfo.position - mListView.getHeaderViewsCount();
		if (index >= 0 && index < mAdapter.getCount()) {
			PushBean pushBean = (PushBean) mAdapter.getItem(index);
			if (pushBean != null) {
				menu.setHeaderTitle("请选择：");
				menu.add(0, 0, 0, "删除");
				menu.add(0, 1, 0, "全部删除");
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Uses the same mapping as onCreateContextMenu; with no headers, long-pressing the third
		// row gives index 2. Item id 0 deletes that one message by notice id and removes it at
		// that index. Item id 1 deletes every stored message and clears the list.
		int index = adapterMenuInfo.position - mListView.getHeaderViewsCount();
		if (index >= 0 && index < mAdapter.getCount()) {
			PushBean pushBean = (PushBean) mAdapter.getItem(index);
			if (pushBean != null) {
				switch (item.getItemId()) {
				case 0:
					DBPushManager.deletePushMsg(mContext, pushBean.getNoticeId());
					mData.remove(index);
					mAdapter.notifyDataSetChanged();
					break;
				case 1:
					DBPushManager.deleteAllPushMsg(mContext);
					mData.clear();
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		}
		return super.onContextItemSelected(item);
	}
}
