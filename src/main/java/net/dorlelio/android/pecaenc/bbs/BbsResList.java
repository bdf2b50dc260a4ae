/*
 * Adapter behind the screen's response list: the constructor finds resListView in the activity and
 * attaches itself, addMessage queues items, and refresh() redraws and scrolls to the newest one.
 */
package net.dorlelio.android.pecaenc.bbs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.dorlelio.android.pecaenc.MainActivity;
import net.dorlelio.android.pecaenc.R;

/**
 * 画面のレス一覧(resListView)のアダプタ
 */
public class BbsResList extends ArrayAdapter<MessageData> {
	private ListView listView;

	public BbsResList(MainActivity activity) {
		super(activity, R.layout.res_template);
		// The activity's layout must already hold resListView when this runs.
		listView = (ListView) activity.findViewById(R.id.resListView);
		listView.setAdapter(this);
	}

	public void addMessage(MessageData message) {
		add(message);
	}

	/**
	 * 追加したレスを表示し、最新のレスまでスクロールする
	 */
	public void refresh() {
		notifyDataSetChanged();
		// Selecting the last position, 4 with five items, scrolls the list to the newest response.
		listView.setSelection(getCount() - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when the list has no recycled view to reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.res_template, parent, false);
		}
		MessageData m = getItem(position);
		((TextView) convertView.findViewById(R.id.numTextView)).setText(m.num + " " + m.name);
		((TextView) convertView.findViewById(R.id.messageTextView)).setText(m.message);
		return convertView;
	}
}
