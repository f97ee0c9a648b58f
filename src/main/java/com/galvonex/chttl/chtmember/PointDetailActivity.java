package com.galvonex.chttl.chtmember;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.bind.PointBookListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists every entry of the point history that the point page loaded, handed over as the extra
 * "json_result" (the server's JSON).
 */
public class PointDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            JSONArray pointList = new JSONObject(getIntent().getStringExtra("json_result")).getJSONArray("pointlist");
            String[] dates = new String[pointList.length()];
            String[] points = new String[pointList.length()];
            String[] sources = new String[pointList.length()];
            for (int i = 0; i < pointList.length(); i++) {
                JSONObject entry = pointList.getJSONObject(i);
                dates[i] = entry.getString("txdate");
                // Shown as on the point page: a gain as "+addpnt", otherwise a loss as "-subpnt".
                points[i] = entry.getString("addpnt").equalsIgnoreCase("0") ? "-" + entry.getString("subpnt") : "+" + entry.getString("addpnt");
                sources[i] = entry.getString("cmpname");
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.pointBookListFragment, PointBookListFragment.newInstance(dates, points, sources)).commit();
        } catch (JSONException e) {
            Log.e("ChtMember", "PointDetailActivity: no point list, " + e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
