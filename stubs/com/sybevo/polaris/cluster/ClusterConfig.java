// Stand-in for the Polaris map library's ClusterConfig: how clusters look. low and medium are the
// counts up to which a cluster counts as small and medium; the app sets only the spot for large
// clusters, so every cluster is drawn with that one.
package com.sybevo.polaris.cluster;

import android.content.Context;

public class ClusterConfig
{
	final Context context;
	final ClusterSpot highSpot;
	final int low;
	final int medium;

	private ClusterConfig(Context context, ClusterSpot highSpot, int low, int medium)
	{
		this.context = context;
		this.highSpot = highSpot;
		this.low = low;
		this.medium = medium;
	}

	public static class Builder
	{
		private final Context context;
		private ClusterSpot highSpot;
		private int low;
		private int medium;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setHighClusterSpot(ClusterSpot spot)
		{
			highSpot = spot;
			return this;
		}

		public Builder setLow(int low)
		{
			this.low = low;
			return this;
		}

		public Builder setMedium(int medium)
		{
			this.medium = medium;
			return this;
		}

		public ClusterConfig build()
		{
			return new ClusterConfig(context, highSpot, low, medium);
		}
	}
}
