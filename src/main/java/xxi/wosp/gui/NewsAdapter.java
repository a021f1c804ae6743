/*
 * Backs a list of News rows, reusing row views through a ViewHolder kept in each row's tag. It
 * extends ArrayAdapter<String> but leaves the superclass list empty: getCount and getView read
 * allNews instead, and setNews swaps that list and notifies the list view. Each row shows the
 * title and formatted date in a custom font, an icon chosen by position, and carries the news id
 * in a keyed tag for click handling.
 */
package xxi.wosp.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import xxi.wosp.R;
import xxi.wosp.model.News;

public class NewsAdapter extends ArrayAdapter<String> 
{
	private Context context;
	private ArrayList<News> allNews;
	private Typeface font;
	private SimpleDateFormat formatter;
	
	/**
	 * Reassigned on each getView call and only meaningful within that call.
	 */
	private ViewHolder viewHolder;
 
	public NewsAdapter(Context c, ArrayList<News> all) 
	{
		super(c, R.layout.news_row);
		
		context = c;
		allNews = all;
		// Loaded once per adapter instead of once per row.
		font = Typeface.createFromAsset(c.getAssets(), "bebasneue.otf");
		// Formats a date as, for example, "2013-01-13 14:05".
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}
	
	private class ViewHolder 
	{
		public TextView tvTitle;
		public TextView tvDate;
		public ImageView ivRozetaLista;
	}
	
	@Override
	public int getCount() 
	{
		// The count comes from allNews, not from the superclass list, which the constructor leaves
		// empty.
		return allNews.size();
	};
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;
		
		if(rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.news_row, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
			viewHolder.ivRozetaLista = (ImageView) rowView.findViewById(R.id.ivRozetaLista);
			
			// A recycled row brings its holder back through the tag, so findViewById runs only for
			// rows newly inflated.
			rowView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		News row = allNews.get(position);
		
		viewHolder.tvTitle.setText(row.getTitle());
		viewHolder.tvTitle.setTypeface(font);
		viewHolder.tvDate.setText(formatter.format(row.getDate()));
		viewHolder.tvDate.setTypeface(font);
		
		// The icons cycle every three rows: positions 0, 3 and 6 get _03, positions 1 and 4 get
		// _02, positions 2 and 5 get _01; default is not reached for non-negative positions.
		switch (position % 3) 
		{
		case 0:
			viewHolder.ivRozetaLista.setImageResource(R.drawable.news_rozeta_lista_03);
			break;
		case 1:
			viewHolder.ivRozetaLista.setImageResource(R.drawable.news_rozeta_lista_02);
			break;
		case 2:
			viewHolder.ivRozetaLista.setImageResource(R.drawable.news_rozeta_lista_01);
			break;
		default:
			break;
		}
		
		// Stored under a resource-id key so it sits beside the holder tag; setTag(int, Object)
		// requires a key that is an application resource id.
		rowView.setTag(R.string.news_id, row.getId());
		
		return rowView;
	}

	public void setNews(ArrayList<News> n)
	{
		// Replaces the reference without copying; notifyDataSetChanged makes the list view call
		// getCount and getView again.
		allNews = n;
		notifyDataSetChanged();
	}
}
