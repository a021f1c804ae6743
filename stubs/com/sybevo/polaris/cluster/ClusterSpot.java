// Stand-in for the Polaris map library's ClusterSpot: the marker a cluster is drawn with, and the
// colour and size (sp) of the count written on it.
package com.sybevo.polaris.cluster;

public class ClusterSpot
{
	final int drawableId;
	int textColorResourceId = android.R.color.black;
	int textSize = 12;

	public ClusterSpot(int drawableId)
	{
		this.drawableId = drawableId;
	}

	public void setTextColorResourceId(int textColorResourceId)
	{
		this.textColorResourceId = textColorResourceId;
	}

	public void setTextSize(int textSize)
	{
		this.textSize = textSize;
	}
}
