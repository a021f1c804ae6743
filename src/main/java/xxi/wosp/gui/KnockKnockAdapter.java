/*
 * An ArrayAdapter that shows a list of KnockKnock items, each as a title in the app font over its
 * body text. The items live in the adapter's own list rather than in the superclass's storage.
 * getCount and getView read that list, and setKnocks swaps it and redraws.
 */
package xxi.wosp.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import xxi.wosp.R;
import xxi.wosp.model.KnockKnock;

public class KnockKnockAdapter extends ArrayAdapter<String> {
	
	private ArrayList<KnockKnock> allKnocks;
	private Context context;
	private Typeface font;
	private SimpleDateFormat formatter;
	/**
	 * Reassigned on every getView call, so it is valid only within that call.
	 */
	private ViewHolder viewHolder;

	public KnockKnockAdapter(Context context, ArrayList<KnockKnock> allKnocks) {
		// The superclass is given no items, so the row count has to come from the getCount
		// override.
		super(context, R.layout.news_row);
		this.context = context;
		this.allKnocks = allKnocks;
		font = Typeface.createFromAsset(context.getAssets(), "bebasneue.otf");
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}
	
	@Override
	public int getCount() {
		return allKnocks.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// New rows cache their TextViews in the tag; recycled rows reuse them instead of looking
		// them up again.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.knock_row, null);
			viewHolder = new ViewHolder();
			viewHolder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
			viewHolder.tvBody = (TextView) row.findViewById(R.id.tvBody);
			row.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) row.getTag();
		}
		KnockKnock item = allKnocks.get(position);
		viewHolder.tvTitle.setText(item.getTitle());
		viewHolder.tvTitle.setTypeface(font);
		viewHolder.tvBody.setText(item.getBody());
		return row;
	}
	
	public void setKnocks(ArrayList<KnockKnock> allKnocks) {
		this.allKnocks = allKnocks;
		notifyDataSetChanged();
	}
	

	private class ViewHolder {
		public TextView tvBody;
		public TextView tvTitle;
	}

}
