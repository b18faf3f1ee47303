/*
 * Lists the stored auto-back entries under day headings. showLogs copies PrefStore's entries into
 * the shared logs list and recomputes today and yesterday as strings in dayOf's format, then has
 * the adapter redraw. The adapter reads that list and those two strings when it binds each row.
 * Clearing goes through PrefStore and then calls showLogs again, which swaps the list for the
 * empty text when nothing is left.
 */
package com.galsalor.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsalor.app.data.PrefStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 自动返回日志页：最新在前，按 今天 / 昨天 / 更早 分组，可一键清空。
 */
public class LogActivity extends AppCompatActivity {

    private PrefStore prefStore;
    private RecyclerView rvLog;
    private TextView tvEmpty;
    /**
     * Owned by the activity and read by the adapter by position; it is final and refilled in
     * place, so the adapter always sees the current contents.
     */
    private final List<PrefStore.LogItem> logs = new ArrayList<>();
    /** 今天、昨天的日期，格式同日志的 date */
    private String today;
    private String yesterday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        prefStore = new PrefStore(this);

        rvLog = findViewById(R.id.rv_log);
        tvEmpty = findViewById(R.id.tv_empty);
        rvLog.setLayoutManager(new LinearLayoutManager(this));
        rvLog.setAdapter(new LogAdapter());

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefStore.clearLogs();
                showLogs();
            }
        });
        showLogs();
    }

    private void showLogs() {
        logs.clear();
        logs.addAll(prefStore.getLogs());
        // Both day strings are recomputed on every refresh, so a screen left open past midnight
        // regroups on its next showLogs call. Yesterday is one DAY_OF_YEAR back from now, which
        // Calendar rolls correctly across month and year boundaries.
        Calendar day = Calendar.getInstance();
        today = MyAccessibilityService.dayOf(day.getTime());
        day.add(Calendar.DAY_OF_YEAR, -1);
        yesterday = MyAccessibilityService.dayOf(day.getTime());
        // Every row is rebound, not just the changed ones, because a row's heading depends on the
        // row before it.
        rvLog.getAdapter().notifyDataSetChanged();
        boolean empty = logs.isEmpty();
        // Exactly one of the empty text and the list is visible at any time.
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rvLog.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /** 日志所在分组的标题 */
    private int groupOf(PrefStore.LogItem item) {
        // Matching is exact string equality on date. A date that is neither today nor yesterday,
        // including a future or null date, falls into earlier.
        if (today.equals(item.date)) {
            return R.string.log_group_today;
        }
        if (yesterday.equals(item.date)) {
            return R.string.log_group_yesterday;
        }
        return R.string.log_group_earlier;
    }

    private static class LogHolder extends RecyclerView.ViewHolder {
        final TextView tvGroup;
        final TextView tvAppName;
        final TextView tvTime;
        final TextView tvResult;

        LogHolder(View itemView) {
            super(itemView);
            tvGroup = itemView.findViewById(R.id.tv_group);
            tvAppName = itemView.findViewById(R.id.tv_app_name);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvResult = itemView.findViewById(R.id.tv_result);
        }
    }

    private class LogAdapter extends RecyclerView.Adapter<LogHolder> {
        @Override
        public LogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LogHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_log, parent, false));
        }

        @Override
        public void onBindViewHolder(LogHolder holder, int position) {
            PrefStore.LogItem item = logs.get(position);
            int group = groupOf(item);
            // 每组只在第一条上显示组标题
            boolean firstOfGroup = position == 0 || groupOf(logs.get(position - 1)) != group;
            // Headings come out right only if same-day entries sit next to each other in logs. For
            // example, groups today, today, yesterday show a heading at positions 0 and 2 only.
            holder.tvGroup.setVisibility(firstOfGroup ? View.VISIBLE : View.GONE);
            // The text is set even when the heading is hidden, so a recycled holder never shows a
            // stale heading once it becomes visible again.
            holder.tvGroup.setText(group);
            holder.tvAppName.setText(item.appName);
            holder.tvTime.setText(item.time);
            if (PrefStore.LogItem.STATUS_SUCCESS.equals(item.status)) {
                holder.tvResult.setText(R.string.log_result_success);
                holder.tvResult.setTextColor(getResources().getColor(R.color.status_ok_text));
            } else if (PrefStore.LogItem.STATUS_FAILED.equals(item.status)) {
                holder.tvResult.setText(R.string.log_result_failed);
                holder.tvResult.setTextColor(getResources().getColor(R.color.status_error_text));
            } else {
                holder.tvResult.setText(R.string.log_result_unknown);
                holder.tvResult.setTextColor(getResources().getColor(R.color.text_tertiary));
            }
        }

        @Override
        public int getItemCount() {
            return logs.size();
        }
    }
}
