// Stand-in for the Polaris map library's MapCalloutView: the bubble the map shows above a selected
// marker, holding an optional left accessory view, the annotation's title and an optional
// disclosure arrow.
package com.sybevo.polaris;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MapCalloutView extends LinearLayout
{
	private final TextView title;
	private final TextView disclosure;
	private View leftAccessory;

	public MapCalloutView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.WHITE);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		addView(title);
		disclosure = new TextView(context);
		disclosure.setTextColor(Color.BLACK);
		disclosure.setText("\u203A");
		disclosure.setPadding(padding, 0, 0, 0);
		disclosure.setVisibility(GONE);
		addView(disclosure);
	}

	void setTitle(String text)
	{
		title.setText(text);
	}

	public void setDisclosureEnabled(boolean enabled)
	{
		disclosure.setVisibility(enabled ? VISIBLE : GONE);
	}

	public void setLeftAccessoryView(View view)
	{
		if (leftAccessory != null)
			removeView(leftAccessory);
		leftAccessory = view;
		if (view != null)
			addView(view, 0);
	}
}
