/*
 * Shows the user's charge history as a portrait list and loads it page by page, ten records per
 * request. onCreate resets the shared ChargeRecord.offset and asks for the first page. Each reply
 * reaches HistoryHandler, which appends the new records to the charges list that the adapter reads
 * and stores the server's new offset. It then requests the next page until that offset reaches
 * rows_found. A reply with a non-zero arg1 is ignored, which ends the loop with the offset left
 * where it was.
 */
package com.altetix.sdk.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altetix.sdk.R;
import com.altetix.sdk.bean.ChargeRecord;
import com.altetix.sdk.net.ApiRequests;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.JsonUtils;
import com.altetix.sdk.util.MessageCodes;
import com.altetix.sdk.util.SpHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryChargeHistory extends Activity {

    private BaseAdapter adapter;
    private ListView listView;
    private Handler handler;
    private ArrayList<ChargeRecord> charges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        charges = new ArrayList<ChargeRecord>();
        // The handler must exist before requestCharges runs, because it is the target every page
        // reply is delivered to.
        handler = new HistoryHandler(this);
        initViews();
        // Paging starts from the first page. ChargeRecord.offset is static and shared by every
        // instance, and an earlier screen closed mid-way or stopped by a failed page left it there.
        ChargeRecord.offset = 0;
        requestCharges();
    }

    private void initViews() {
        setContentView(R.layout.xy_charge_history_activity);
        listView = findViewById(R.id.lv_charge_history);
        // The no-history text stays visible while charges is empty, including the moment before
        // the first page arrives.
        listView.setEmptyView(findViewById(R.id.tv_charge_no_history));
        adapter = new ChargeHistoryAdapter();
        listView.setAdapter(adapter);
    }

    private class ChargeHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return charges.size();
        }

        @Override
        public Object getItem(int position) {
            return charges.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // once for each row view that is inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(QueryChargeHistory.this).inflate(R.layout.xy_lv_item_charge_history, null);
                holder.orderIdView = convertView.findViewById(R.id.tv_item_order_id);
                holder.timeView = convertView.findViewById(R.id.tv_item_charge_time);
                holder.moneyView = convertView.findViewById(R.id.tv_item_charge_money);
                holder.methodView = convertView.findViewById(R.id.tv_item_charge_method);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GameLog.logInfo("position "+position);
            ChargeRecord record = charges.get(position);
            holder.orderIdView.setText(record.getOrderId());
            holder.timeView.setText(record.getPaymentTime());
            holder.moneyView.setText(record.getMoney());
            holder.methodView.setText(record.getMethod());
            return convertView;

        }

        class ViewHolder {
            TextView orderIdView;
            TextView timeView;
            TextView moneyView;
            TextView methodView;
        }
    }

    private class HistoryHandler extends Handler {
        /**
         * Held weakly, so handleMessage drops any reply whose activity reference has already been
         * cleared.
         */
        WeakReference<QueryChargeHistory> activityRef;

        public HistoryHandler(QueryChargeHistory activity) {
            activityRef = new WeakReference<QueryChargeHistory>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies reach this method on the handler's thread, so the list and adapter are
            // changed in the same place every time.
            QueryChargeHistory activity = activityRef.get();
            if (null != activity) {
                handleResult(activity, msg);
            }

        }

        private boolean loaded = true;

        private void handleResult(QueryChargeHistory activity, Message msg) {
            if (msg.what == MessageCodes.MSG_CHARGE_HISTORY) {
                if (msg.arg1 == 0) {
                    JSONObject json = JsonUtils.toJsonObject(msg.obj);
                    JSONArray array = json.optJSONArray("data");
                    // Example: with rows_found 23, replies report offsets 10, 20 and 23; the third
                    // one stops the loop and puts the offset back to 0.
                    int total = json.optJSONObject("pagination").optInt("rows_found");
                    int newOffset = json.optJSONObject("pagination").optInt("offset");


                    // The number of records to take is how far the offset moved. For example,
                    // going from 10 to 20 appends 10 records, read from indices 0 to 9 of this
                    // page's data array.
                    appendCharges(activity, array, newOffset - ChargeRecord.offset);
                    // Stored before the next request, because requestCharges sends
                    // ChargeRecord.offset as the page start.
                    ChargeRecord.offset = newOffset;
                    // 未取完则继续请求下一页，取完后重置偏移量
                    if (newOffset < total) {
                        activity.requestCharges();
                    } else {
                        ChargeRecord.offset = 0;
                    }
                }
            }
        }

        private void appendCharges(QueryChargeHistory activity, JSONArray array, int count) {
            // There is nothing to append when the page has no data array or the offset did not
            // move.
            if (null == array || count == 0) {
                return;
            }
            if (activity.charges == null) {
                activity.charges = new ArrayList<ChargeRecord>();
            }
            GameLog.logInfo("offset "+count);
            for (int i = 0; i < count; i++) {
                activity.charges.add(ChargeRecord.fromJson(array.optJSONObject(i)));
            }
            // Without this call the ListView keeps drawing the old row count.
            activity.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for pages of 10 starting at the stored offset. handleResult acts only on
     * MSG_CHARGE_HISTORY replies.
     */
    private void requestCharges() {
        HashMap<String, String> params = new HashMap<>();
        // The token comes from the value SpHelper saved under "access_token"; the request goes out
        // with whatever is stored there.
        params.put("access_token", SpHelper.getString(this, "access_token"));
        params.put("limit", "10");
        params.put("offset", ChargeRecord.offset + "");
        ApiRequests.getChargeHistory(params, handler);
    }

    public void onBack(View v) {
        this.finish();
    }
}
