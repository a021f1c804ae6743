/*
 * Supplies swipeable pages, one per string in the list, each inflated from the same scroll layout
 * and added straight to the ViewPager. Page 2 can show an operator note and an SMS button. When
 * the ICS flag passed in is false, it shows the note and makes the button visible if the network
 * code matches. Every other page hides both, and no state is saved.
 */
package xxi.wosp.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import xxi.wosp.R;

public class MakersPagerAdapter extends PagerAdapter
{
    /**
     * When true, page 2 skips the operator check and leaves its views as the layout defines them.
     */
    private boolean isICS;
    /**
     * The caller's list itself is held, so getCount reads its current size each time.
     */
    private ArrayList<String> TextsToShow;

    public MakersPagerAdapter(ArrayList<String> _texts, boolean _isICS)
    {
        super();
        isICS = _isICS;
        TextsToShow = _texts;
    }

    @Override
    public int getCount()
    {
        return TextsToShow.size();
    }

    @Override
    public Object instantiateItem(View collection, int position)
    {
        /*Context for click listener*/
        final Context context = collection.getContext();

        LayoutInflater inflater = (LayoutInflater) collection.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        view = inflater.inflate(R.layout.page_view_with_scrollview, null);
        ((ViewPager) collection).addView(view, 0);
        TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
        /*play button*/
        Button bPlay = (Button) view.findViewById(R.id.bPlaySend);
        Typeface font = Typeface.createFromAsset(collection.getContext().getAssets(), "bebasneue.otf");
        bPlay.setTypeface(font);
        /*information about operator*/
        TextView tvContent2 = (TextView) view.findViewById(R.id.tvContent2);
        tvContent.setText(TextsToShow.get(position));
        // Opens an SMS composer with the body TAK; a device with no SMS app gets a toast instead
        // of a crash.
        bPlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:8070"));
                i.putExtra("sms_body", "TAK");
                try
                {
                    context.startActivity(i);
                }
                catch(ActivityNotFoundException ex)
                {
                    Toast.makeText(context, "There are no sms client installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (position == 2)
        {
            if (!isICS)
            {
                tvContent2.setVisibility(View.VISIBLE);

                final TelephonyManager tel = (TelephonyManager) collection.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String networkOperator = tel.getNetworkOperator();

                // The operator string is the three-digit mobile country code followed by the
                // network code, e.g. 12345 splits into 123 and 45; a null or empty string skips
                // the check.
                if (networkOperator != null && !networkOperator.equals(""))
                {
                    String mcc = networkOperator.substring(0, 3);
                    String mnc = networkOperator.substring(3);
                    Log.v("MNC", mnc);
                    // Only this network code makes the button visible; any other leaves it as the
                    // layout sets it.
                    if (mnc.equals("06"))
                    {
                        bPlay.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else
        {
            // Every page other than 2 hides both the button and the operator note.
            bPlay.setVisibility(View.GONE);
            tvContent2.setVisibility(View.GONE);
        }

        // The view itself is the key that isViewFromObject compares and destroyItem removes.
        return view;
    }

    @Override
    public void destroyItem(View view, int position, Object object)
    {
        ((ViewPager) view).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == ((View) object);
    }

    /**
     * The update hooks are empty and saveState returns null, so the adapter keeps nothing across
     * recreation.
     */
    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }
}
