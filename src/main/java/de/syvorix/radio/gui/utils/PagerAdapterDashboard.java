/*
 * Supplies a two-page dashboard to a ViewPager and turns button clicks on those pages into
 * navigation. The constructor inflates both pages once and wires eight buttons to this adapter's
 * onClick. It then starts a background task that fetches a JSON description of an extra entry. If
 * data results, that entry's button is shown with the downloaded icon and text. The fetched values
 * live in static fields of FreierPunkt, and initFreierPunkt fetches only while
 * FreierPunkt.isEmpty() returns true. The pager adds and removes the pages, which are kept in a
 * list and reused.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.data.FreierPunkt;
import de.syvorix.radio.utils.ConnectionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class PagerAdapterDashboard extends PagerAdapter implements View.OnClickListener {

    private ArrayList<View> mViews = new ArrayList<View>();
    private Context mContext;
    /**
     * Kept as a field because the background task updates this button after the constructor has
     * returned.
     */
    public TextView btnFreierpunkt;

    public PagerAdapterDashboard(LayoutInflater inflater){

        // This context serves the string lookups in onClick and the resource and network calls in
        // initFreierPunkt.
        mContext = inflater.getContext();

        // inflate pages
        View viewDashboardPage1 = inflater.inflate(R.layout.frag_dashboard_page1, null, false);
        View viewDashboardPage2 = inflater.inflate(R.layout.frag_dashboard_page2, null, false);

        // add pages to layout
        mViews.add(viewDashboardPage1);
        mViews.add(viewDashboardPage2);

        // find content widgets - page 1
        Button btnRadio = (Button)viewDashboardPage1.findViewById(R.id.start_btn_nav_radio);
        Button btnVerkehr = (Button)viewDashboardPage1.findViewById(R.id.start_btn_nav_verkehr);
        Button btnNews = (Button)viewDashboardPage1.findViewById(R.id.start_btn_nav_nachrichten);
        Button btnSparbox = (Button)viewDashboardPage1.findViewById(R.id.start_btn_nav_sparbox);

        // find content widgets - page 2
        Button btnWecker = (Button)viewDashboardPage2.findViewById(R.id.start_btn_nav_wecker);
        btnFreierpunkt = (Button) viewDashboardPage2.findViewById(R.id.start_btn_nav_freierpunkt);
        Button btnKontakt = (Button)viewDashboardPage2.findViewById(R.id.start_btn_nav_kontakt);
        Button btnVeranstaltungen = (Button)viewDashboardPage2.findViewById(R.id.start_btn_nav_veranstaltungen);

        // add click listeners - page 1
        btnRadio.setOnClickListener(this);
        btnNews.setOnClickListener(this);
        btnSparbox.setOnClickListener(this);
        btnVerkehr.setOnClickListener(this);

        // add click listeners - page 2
        btnFreierpunkt.setOnClickListener(this);
        btnKontakt.setOnClickListener(this);
        btnVeranstaltungen.setOnClickListener(this);
        btnWecker.setOnClickListener(this);

        // execute JSON Task
        new LoadFreierPunktTask().execute();
    }

    @Override
    public int getCount() {

        // Always 2, one for each page inflated in the constructor.
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // instantiateItem returns the page itself as its key, so a page matches its key only when
        // both are the same view.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(View collection, int position) {

        // Reuses the page built in the constructor, so position must be 0 or 1.
        View v = mViews.get(position);
        ((ViewPager) collection).addView(v, 0);
        return v;
    }

    /**
     * Only detaches the page from the pager. The page stays in mViews, so instantiateItem can add
     * it again later.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {

        ((ViewPager) collection).removeView((View)view);
    }

    @Override
    public void onClick(View view) {

        // The empty string marks a click from an unlisted view. Such clicks do nothing, because of
        // the check below.
        String navString = "";

        if(view.getId() == R.id.start_btn_nav_nachrichten){
            navString = mContext.getString(R.string.nav_nachrichten);
        } else if(view.getId() == R.id.start_btn_nav_radio){
            navString = mContext.getString(R.string.nav_radio);
        } else if(view.getId() == R.id.start_btn_nav_sparbox){
            navString = mContext.getString(R.string.nav_sparbox);
        } else if(view.getId() == R.id.start_btn_nav_verkehr){
            navString = mContext.getString(R.string.nav_verkehr);
        } else if(view.getId() == R.id.start_btn_nav_freierpunkt){
            navString = mContext.getString(R.string.nav_freierpunkt);
        } else if(view.getId() == R.id.start_btn_nav_kontakt){
            navString = mContext.getString(R.string.nav_kontakt);
        } else if(view.getId() == R.id.start_btn_nav_veranstaltungen){
            navString = mContext.getString(R.string.nav_veranstaltungen);
        } else if(view.getId() == R.id.start_btn_nav_wecker){
            navString = mContext.getString(R.string.nav_wecker);
        }

        if(!TextUtils.isEmpty(navString)){
            // The label string itself is the navigation key handed over. For example, the radio
            // button passes the text of R.string.nav_radio.
            FragmentUtil fragmentUtil = new FragmentUtil();
            fragmentUtil.startFragment(navString);
        }
    }

    /**
     * Runs the fetch off the UI thread, then changes the button in onPostExecute, which runs on
     * the UI thread where view changes are allowed.
     */
    private class LoadFreierPunktTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            // on background thread
            initFreierPunkt();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Checked again because the fetch may have been skipped or may have failed. In that
            // case the button keeps whatever state its layout gives it.
            if(!FreierPunkt.isEmpty()){
                // show button and set icon and text
                btnFreierpunkt.setVisibility(View.VISIBLE);
                // Places the icon on the left of the text, at the size the drawable reports.
                btnFreierpunkt.setCompoundDrawablesWithIntrinsicBounds(FreierPunkt.drawable, null, null, null);
                btnFreierpunkt.setText(FreierPunkt.text);
            }
        }
    }

    private void initFreierPunkt(){

            // Fetches only when no data is held yet and the connection check passes. Otherwise
            // this method does nothing.
            if(FreierPunkt.isEmpty() && ConnectionUtil.isOnline(mContext)){

                StringBuilder builder = new StringBuilder();

                HttpClient client = ConnectionUtil.getHttpClient();

                String url = mContext.getString(R.string.www_freier_punkt);
                HttpGet httpGet = new HttpGet(url);

                try {
                    HttpResponse response = client.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    // Any status other than 200 leaves the builder empty. Parsing the empty string
                    // below then throws, the exception is caught, and no field is set.
                    if (statusCode == 200) {

                        HttpEntity entity = response.getEntity();
                        InputStream content = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line;
                        // The lines are joined without separators. JSON treats line breaks between
                        // tokens as whitespace only, so the result still parses.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reader.close();
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String jsonString = builder.toString();

                // Parse String to JSON object
                try {
                    // The fields are assigned one at a time. If a later key is missing or the
                    // download throws, the fields already assigned stay set.
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // extract link
                    FreierPunkt.link = jsonObject.getString("link");

                    // extract text
                    FreierPunkt.text = jsonObject.getString("text");

                    // extract icon
                    FreierPunkt.icon = jsonObject.getString("icon");

                    // download image
                    FreierPunkt.drawable = ConnectionUtil.drawableFromUrl(mContext, FreierPunkt.icon);

                    // scale image to the size of the other navigation icons
                    int size = mContext.getResources().getDrawable(R.drawable.nav_einstellungen).getIntrinsicHeight();

                    // The cast requires the download to be a BitmapDrawable. Any other type, or
                    // null, throws here, is caught below, and leaves the unscaled drawable stored.
                    Bitmap bitmap = ((BitmapDrawable) FreierPunkt.drawable).getBitmap();
                    // Scales the icon to a square with the reference icon's height, with
                    // filtering. For example, a 96×64 download with a 48-pixel reference becomes
                    // 48×48.
                    FreierPunkt.drawable = new BitmapDrawable(mContext.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));

                } catch (Exception e) {
                    // an error occurred...
                    e.printStackTrace();
                }
            }
    }
}
