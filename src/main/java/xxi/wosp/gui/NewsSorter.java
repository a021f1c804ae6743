package xxi.wosp.gui;

import java.util.Comparator;
import java.util.Date;

import xxi.wosp.model.News;

/**
 * Orders news by date, oldest first; news with no date come before all dated news, so they end
 * the list shown newest first. A null news compares as equal to anything.
 */
class NewsSorter implements Comparator<News> {

    @Override
    public int compare(News object1, News object2) {
        int result = 0;
        if (object1 != null && object2 != null) {
            Date date1 = object1.getDate();
            Date date2 = object2.getDate();

            if (date1 != null && date2 != null) {
                result = new Long(date1.getTime()).compareTo(new Long(date2.getTime()));
            } else if (date1 != null || date2 != null) {
                result = date1 == null ? -1 : 1;
            }
        }

        return result;
    }
}
