/*
 * Backs a drop-down list of remembered login accounts that are stored as one '-'-separated
 * preference string. The constructor loads at most the last five entries and rewrites the stored
 * history when there were more. getView binds each row to a fill listener and a delete listener.
 * Choosing a row copies the account into the account field, clears the password and shows the
 * container in place of the list. Deleting goes through a confirmation dialog that removes the
 * entry, refreshes the list and writes the remaining accounts back.
 */
package com.altetix.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altetix.sdk.R;
import com.altetix.sdk.util.DeviceUtils;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.SpHelper;

import java.util.ArrayList;

public class LoginHistoryAdapter extends BaseAdapter {
    /**
     * These views belong to the hosting login screen; the listeners toggle listView and container
     * and write into the two inputs.
     */
    private Context context;
    private ListView listView;
    private LinearLayout container;
    private EditText accountInput;
    private EditText passwordInput;
    private ArrayList<String> accounts;

    public LoginHistoryAdapter(Context context, ListView listView,
            LinearLayout container, EditText accountInput,
            EditText passwordInput) {
        this.context = context;
        this.listView = listView;
        this.container = container;
        this.accountInput = accountInput;
        this.passwordInput = passwordInput;
        accounts = new ArrayList<String>();
        String accountsStr = SpHelper.getString(context,
                "login_history");
        GameLog.logInfo("login_history "+accountsStr);
        if(TextUtils.isEmpty(accountsStr))
            return;
        // String.split drops trailing empty strings, so the trailing '-' that deleteAccount writes
        // adds no blank entry.
        String[] arr = accountsStr.split("-");
        int length = arr.length;
        // Keeps only the last five entries: with seven stored, startIndex is 2, and entries 2 to 6
        // are loaded in their stored order.
        int startIndex = length - 5 > 0 ? (length - 5) : 0;
        boolean isDelete = false;
        // When trimming, the stored key is cleared first, and the kept entries are then re-added
        // one at a time through SpHelper.addLoginHistory inside the loop.
        if(startIndex != 0) {
            isDelete = true;
            //有5条以上记录，需要删除sp中余量记录
            SpHelper.remove(context, "login_history");
            GameLog.logInfo("\u767b\u5f55\u5386\u53f2\u8bb0\u5f55\u591a\u4f595\u6761\uff0c\u6e05\u695a\u591a\u4f59\uff0c\u53ea\u4fdd\u75595\u6761");
        }
        while(startIndex < length) {
            //只保留最后5个账号
            GameLog.logInfo("account "+arr[startIndex]);
            accounts.add(arr[startIndex]);
            if(isDelete)
                SpHelper.addLoginHistory(context, arr[startIndex]);
            startIndex++;
        }
    }

    @Override
    public int getCount() {
        GameLog.logInfo("getCount "+accounts.size());
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameLog.logInfo("getCount getView " + position);
        ViewHolder holder;
        // Inflates a row only when no recycled view is given, and caches its child views in a
        // ViewHolder set as the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_lv_login, null, false);
            holder.deleteIcon = convertView
                    .findViewById(R.id.iv_del_login);
            holder.accountText = convertView
                    .findViewById(R.id.item_login_account);
            holder.itemLayout = convertView
                    .findViewById(R.id.item_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.accountText.setText(accounts.get(position));
        holder.deleteIcon.setImageDrawable(context.getResources().getDrawable(
                R.drawable.xy_del_login_history));
        // Listeners are set again on every bind, because a recycled row may now show a different
        // position.
        holder.deleteIcon
                .setOnClickListener(new DeleteClickListener(position));
        holder.itemLayout.setOnClickListener(new FillAccountListener(
                holder.itemLayout, holder.accountText));
        return convertView;
    }

    class ViewHolder {
        TextView accountText;
        ImageView deleteIcon;
        LinearLayout itemLayout;
    }

    class FillAccountListener implements View.OnClickListener {
        LinearLayout itemLayout;
        TextView accountText;

        public FillAccountListener(LinearLayout itemLayout, TextView accountText) {
            this.itemLayout = itemLayout;
            this.accountText = accountText;
        }

        @Override
        public void onClick(View v) {
            itemLayout.setEnabled(true);
            // Copies the chosen account with the cursor placed at its end, empties the password
            // field and shows the container in place of the list.
            accountInput.setText(accountText.getText());
            accountInput.setSelection(accountText.getText().length());
            passwordInput.setText("");
            listView.setVisibility(View.INVISIBLE);
            container.setVisibility(View.VISIBLE);
        }

    }

    // 删除历史登录记录按钮，以对话框形式弹出
    class DeleteClickListener implements View.OnClickListener {
        /**
         * The row index is captured at bind time; notifyDataSetChanged after a deletion rebinds
         * the rows, so the listeners receive current indices.
         */
        int position;

        public DeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            DeleteDialog dialog = new DeleteDialog(context,
                    accounts.get(position), position);
            dialog.showDialog();
        }

    }

    /**
     * Confirmation dialog for one account; only the OK button removes it, and either button closes
     * the dialog.
     */
    class DeleteDialog extends Dialog implements View.OnClickListener {
        Context context;
        private Button cancelButton;
        private Button okButton;
        private TextView accountText;
        private View contentView;

        private int position;

        public DeleteDialog(Context context, String account, int position) {
            super(context, R.style.dialog);
            this.context = context;
            this.position = position;
            contentView = LayoutInflater.from(context).inflate(
                    R.layout.xy_del_login_dialog, null, false);
            cancelButton = contentView
                    .findViewById(R.id.btn_dialog_cancel);
            okButton = contentView.findViewById(R.id.btn_dialog_ok);
            accountText = contentView
                    .findViewById(R.id.tv_del_account);
            accountText.setText("\u5220\u9664\u8d26\u53f7\uff1a" + account);
            cancelButton.setOnClickListener(this);
            okButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_dialog_ok) {
                deleteAccount();
                dismiss();
            } else if (id == R.id.btn_dialog_cancel) {
                dismiss();
            }
        }

        public void showDialog() {
            setContentView(contentView);
            show();
            // Casts the Context to Activity, so the adapter must be built with an Activity. The
            // width is four ninths of screenSize[0] using integer division, so 1080 gives 480, and
            // the height wraps the content.
            int[] screenSize = DeviceUtils.getScreenSize((Activity) context);
            Window window = getWindow();
            window.setLayout(screenSize[0] * 4 / 9, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // 删除选中的帐号
        public void deleteAccount() {
            GameLog.logInfo("del_login_account");
            // Removes the entry at the position the dialog was opened for, then refreshes the list
            // and returns to the container view.
            accounts.remove(position);
            notifyDataSetChanged();
            listView.setVisibility(View.INVISIBLE);
            container.setVisibility(View.VISIBLE);
            String str = "";
            // 把剩余的历史账号重新写入sp
            for (int i = 0; i < accounts.size(); i++) {
                str += accounts.get(i) + "-";
                GameLog.logInfo("del str "+str);
            }
            SpHelper.putString(LoginHistoryAdapter.this.context,
                    "login_history", str);
        }
    }
}
