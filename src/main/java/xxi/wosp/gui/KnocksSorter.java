/*
 * Orders KnockKnock items by ascending identifier. If either argument is null, the two compare as
 * equal and the result is 0.
 */
package xxi.wosp.gui;

import java.util.Comparator;

import xxi.wosp.model.KnockKnock;

class KnocksSorter implements Comparator<KnockKnock>
{
    public int compare(KnockKnock o1, KnockKnock o2)
    {
    	int result = 0;
		if (o1 != null && o2 != null) {
			int d1 = o1.getIdentifier();
			int d2 = o2.getIdentifier();
			result = new Integer(d1).compareTo(d2);
		}
        return  result;
    }
}
