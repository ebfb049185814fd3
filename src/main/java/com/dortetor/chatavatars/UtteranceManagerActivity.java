package com.dortetor.chatavatars;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the saved performances in their kept order: a drag reorders them (kept in utterances.txt),
 * a swipe deletes one.
 */
public class UtteranceManagerActivity extends AppCompatActivity {

    static final String UTTERANCES_FILE = "utterances.txt";
    static final String BEHAVIORS_FILE = "behaviors.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utterance_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String folder = getIntent().getStringExtra("folder");
        String utterancesFile = folder + File.separator + UTTERANCES_FILE;
        ArrayList<UtteranceHolder> performances = getPerformanceList(folder, utterancesFile,
                folder + File.separator + BEHAVIORS_FILE, true);

        RecyclerView list = (RecyclerView) findViewById(R.id.utteranceList);
        list.setLayoutManager(new LinearLayoutManager(this));
        UtteranceAdapter adapter = new UtteranceAdapter(folder, utterancesFile, performances);
        list.setAdapter(adapter);
        new ItemTouchHelper(new TouchCallback(adapter)).attachToRecyclerView(list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The saved performances (digit-named folders holding data.properties) in the order that
     * utterancesFile lists them, unlisted ones after; then, unless performancesOnly, one entry per
     * line of behaviorsFile.
     */
    static ArrayList<UtteranceHolder> getPerformanceList(String dataFolder, String utterancesFile,
                                                         String behaviorsFile, boolean performancesOnly) {
        List<String> folders = new ArrayList<String>();
        String[] names = new File(dataFolder).list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("[0-9]+") && new File(dataFolder, name + "/data.properties").exists()) {
                    folders.add(name);
                }
            }
        }
        Collections.sort(folders, (a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));

        List<String> ordered = new ArrayList<String>();
        for (String name : readLines(utterancesFile)) {
            if (folders.contains(name) && !ordered.contains(name)) {
                ordered.add(name);
            }
        }
        for (String name : folders) {
            if (!ordered.contains(name)) {
                ordered.add(name);
            }
        }

        ArrayList<UtteranceHolder> list = new ArrayList<UtteranceHolder>();
        for (String name : ordered) {
            PerformanceData pdata = new PerformanceData(dataFolder + "/" + name);
            pdata.load();
            list.add(new UtteranceHolder(name, pdata.getCombinedUtterance()));
        }
        if (!performancesOnly) {
            for (String behavior : readLines(behaviorsFile)) {
                list.add(new UtteranceHolder(behavior, behavior));
            }
        }
        return list;
    }

    // The non-empty lines of a file; a missing file has none.
    static List<String> readLines(String file) {
        List<String> lines = new ArrayList<String>();
        if (new File(file).exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().equals("")) {
                        lines.add(line.trim());
                    }
                }
            } catch (IOException e) {
                SBLog.e("SBM", "Could not read " + file);
            }
        }
        return lines;
    }

    static void deleteFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        file.delete();
    }

    static class UtteranceViewHolder extends RecyclerView.ViewHolder {
        UtteranceViewHolder(TextView view) {
            super(view);
        }
    }

    static class UtteranceAdapter extends RecyclerView.Adapter<UtteranceViewHolder> implements ItemTouchHelperAdapter {
        final String folder;
        final String utterancesFile;
        final ArrayList<UtteranceHolder> performances;

        UtteranceAdapter(String folder, String utterancesFile, ArrayList<UtteranceHolder> performances) {
            this.folder = folder;
            this.utterancesFile = utterancesFile;
            this.performances = performances;
        }

        @Override
        public UtteranceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new UtteranceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UtteranceViewHolder holder, int position) {
            SpannableString spannable = new SpannableString(performances.get(position)._utterance);
            KeyboardActivity.emotifySpannable(spannable, true);
            ((TextView) holder.itemView).setText(spannable);
        }

        @Override
        public int getItemCount() {
            return performances.size();
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            performances.add(toPosition, performances.remove(fromPosition));
            saveOrder();
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemDismiss(int position) {
            UtteranceHolder removed = performances.remove(position);
            deleteFolder(new File(folder, removed._folderName));
            saveOrder();
            notifyItemRemoved(position);
        }

        void saveOrder() {
            try (FileWriter writer = new FileWriter(utterancesFile)) {
                for (UtteranceHolder holder : performances) {
                    writer.write(holder._folderName + "\n");
                }
            } catch (IOException e) {
                SBLog.e("SBM", "Could not write " + utterancesFile);
            }
        }
    }

    static class TouchCallback extends ItemTouchHelper.SimpleCallback {
        final ItemTouchHelperAdapter adapter;

        TouchCallback(ItemTouchHelperAdapter adapter) {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }
}
