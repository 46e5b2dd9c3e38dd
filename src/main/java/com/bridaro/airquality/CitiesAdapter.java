/*
 * Binds a list of CityItem air-quality readings to list rows, with one banner-ad row placed at
 * position 3. getView asks getItemViewType which layout a position needs and inflates item_ads or
 * item_city the first time. It caches that layout's view lookups in a ViewHolder stored as the
 * view's tag and reuses it when the list hands back a recycled row. City rows render each reading
 * as HTML and pick an icon and label from the numeric AQI. Ad rows call loadBanner, which reveals
 * the card only once an ad has loaded.
 */
package com.bridaro.airquality;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class CitiesAdapter extends ArrayAdapter<CityItem> {

    /**
     * Kept only to obtain the LayoutInflater system service inside getView.
     */
    private final Context context;

    public CitiesAdapter(Context context, int resource, List<CityItem> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Identifies the position of the item...
        final int viewType = getItemViewType(position);

        // Type 0 is returned for position 3 alone, so this branch builds just the ad row.
        if (viewType == 0) { // ...to inflate a particular type:

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;

            // A non-null convertView comes from a row of the same view type, so its tag is this
            // layout's holder and the lookups can be skipped.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_ads, null);

                holder = new ViewHolder();

                holder.adView = convertView.findViewById(R.id.adView);
                holder.card_ads = convertView.findViewById(R.id.card_ads);

                convertView.setTag(holder);

            } else {
                // Reuse the holder of the recycled view
                holder = (ViewHolder) convertView.getTag();
            }
            // A new ad request is issued on every bind, including when a recycled ad row scrolls
            // back into view.
            loadBanner(holder.adView, holder.card_ads);

        } else {
            // Items after the ad slot are shifted back by one position
            if (position > 3) {
                // Compensates for the ad occupying position 3: position 4 reads item 3, position 5
                // reads item 4, while positions 0–2 map directly.
                position--;
            }
            final CityItem item = getItem(position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_city, null);

                holder = new ViewHolder();

                holder.tv_name = convertView.findViewById(R.id.tv_name);
                holder.tv_aqi = convertView.findViewById(R.id.tv_aqi);
                holder.tv_co = convertView.findViewById(R.id.tv_co);
                holder.tv_no = convertView.findViewById(R.id.tv_no);
                holder.tv_no2 = convertView.findViewById(R.id.tv_no2);
                holder.tv_o3 = convertView.findViewById(R.id.tv_o3);
                holder.tv_so2 = convertView.findViewById(R.id.tv_so2);
                holder.tv_pm2_5 = convertView.findViewById(R.id.tv_pm2_5);
                holder.tv_pm10 = convertView.findViewById(R.id.tv_pm10);
                holder.tv_nh3 = convertView.findViewById(R.id.tv_nh3);
                holder.tv_dt = convertView.findViewById(R.id.tv_dt);
                holder.tv_index = convertView.findViewById(R.id.tv_index);

                holder.iv_aqi = convertView.findViewById(R.id.iv_aqi);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tv_name.setText(fromHtmlCompat(item.getName()));
            holder.tv_aqi.setText(fromHtmlCompat(item.getAqi()));
            holder.tv_co.setText(fromHtmlCompat(item.getCo()));
            holder.tv_no.setText(fromHtmlCompat(item.getNo()));
            holder.tv_no2.setText(fromHtmlCompat(item.getNo2()));
            holder.tv_o3.setText(fromHtmlCompat(item.getO3()));
            holder.tv_so2.setText(fromHtmlCompat(item.getSo2()));
            holder.tv_pm2_5.setText(fromHtmlCompat(item.getPm2_5()));
            holder.tv_pm10.setText(fromHtmlCompat(item.getPm10()));
            holder.tv_nh3.setText(fromHtmlCompat(item.getNh3()));
            holder.tv_dt.setText(fromHtmlCompat(item.getDt()));

            // An empty AQI falls back to the level-1 icon and first label. Otherwise the string is
            // parsed as an int, and only values 1–5 set the icon and label. Any other value leaves
            // whatever the reused row showed before.
            if (!item.getAqi().equals("")) {
                int aqi_index = Integer.parseInt(item.getAqi());
                switch (aqi_index) {
                    case 1:
                        holder.iv_aqi.setImageResource(R.drawable.ic_level1);
                        // The label index is always the AQI level minus one.
                        holder.tv_index.setText(holder.levels[0]);
                        break;
                    case 2:
                        holder.iv_aqi.setImageResource(R.drawable.ic_level2);
                        holder.tv_index.setText(holder.levels[1]);
                        break;
                    case 3:
                        holder.iv_aqi.setImageResource(R.drawable.ic_level3);
                        holder.tv_index.setText(holder.levels[2]);
                        break;
                    case 4:
                        holder.iv_aqi.setImageResource(R.drawable.ic_level4);
                        holder.tv_index.setText(holder.levels[3]);
                        break;
                    case 5:
                        holder.iv_aqi.setImageResource(R.drawable.ic_level5);
                        holder.tv_index.setText(holder.levels[4]);
                        break;
                }
            } else {
                holder.iv_aqi.setImageResource(R.drawable.ic_level1);
                holder.tv_index.setText(holder.levels[0]);
            }
        }
        return convertView;
    }

    /**
     * Html.fromHtml without flags is deprecated from API 24 (N), so newer devices pass the legacy
     * mode to keep the same parsing on both branches.
     */
    private Spanned fromHtmlCompat(String text_to_html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text_to_html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text_to_html);
        }
    }

    /**
     * Holds the views of either layout; only the fields for the inflated layout are filled, the
     * rest stay null.
     */
    private class ViewHolder {

        AdView adView;
        CardView card_ads;
        TextView tv_aqi, tv_co, tv_no, tv_no2, tv_o3, tv_so2, tv_pm2_5, tv_pm10, tv_nh3, tv_dt, tv_index, tv_name;
        ImageView iv_aqi;
        /**
         * One label per AQI level 1–5, read as levels[aqi - 1].
         */
        String[] levels = {"добро", "приемл.", "средно", "лошо", "опасно"};
    }

    /**
     * The card becomes visible only in onAdLoaded; if loading fails its visibility stays as the
     * layout set it.
     */
    public void loadBanner(final AdView adView, final CardView cardView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                cardView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Must match the distinct values returned by getItemViewType (0 and 1) so recycled rows are
     * only reused within their own layout.
     */
    @Override
    public int getViewTypeCount() {
        // Count of different layouts
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Which type of layout will be for this position.
        if (position == 3) {
            // the ad slot
            return 0;
        } else {
            // city items
            return 1;
        }
    }
}
