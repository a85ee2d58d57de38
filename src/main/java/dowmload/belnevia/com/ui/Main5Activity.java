/*
 * Lists saved torrent entries (hash and name) from one of three database tables, chosen by the
 * "type" extra. Types 1, 2 and 3 map to Live, History and Addd, and the default is 1. Tapping a
 * row rebuilds a magnet link and opens Main4Activity for it. The delete menu item clears the
 * current table. Any other menu item opens a dialog that validates a magnet link and a note and
 * saves them with App.saveAdded, then reloads the list.
 */
package dowmload.belnevia.com.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.download.util.DbHelper;
import app.download.util.MessageUtils;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.App;

import java.util.ArrayList;
import java.util.List;

public class Main5Activity extends BaseActivity {
    /**
     * Entries for the current table, read by EntryAdapter by position.
     */
    private List<Entry> items = new ArrayList<>();
    /**
     * Table name that the delete and add menu actions reload. It is set only for types 1 to 3.
     */
    private String category;

    //加载数据
    private void loadItems(String category) {
        items.clear();
        // The query returns rows joined by "\n" with columns joined by "【magnet】". For example,
        // "abc【magnet】Film\nxyz【magnet】Show" gives two entries, abc/Film and xyz/Show.
        String list = DbHelper.query("select hash,name from " + category, "【magnet】", "\n");
        // A blank result skips splitting entirely, so an empty table gives an empty list.
        if (list.trim().length() != 0) {
            String[] lives = list.split("\n");
            for (int i = 0; i < lives.length; i++) {
                // The first part of the split is the hash and the second is the name, matching the
                // column order in the select.
                Entry live = new Entry(lives[i].split("【magnet】")[0], lives[i].split("【magnet】")[1]);
                items.add(live);
            }
        }
        ((EntryAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
    }

    /**
     * Rows use the same two-line layout as the torrent file list: name on top, hash below.
     */
    class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.list_item2, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView desc = (TextView) convertView.findViewById(R.id.size);
            title.setText(items.get(position).getName());
            // The hash fills the subtitle slot that the file list uses for sizes.
            desc.setText(items.get(position).getHash());
            return convertView;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main5);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new EntryAdapter());
        listView.setDividerHeight(0);
        // The type extra picks the table and title; any value other than 1 to 3 loads nothing.
        int type = getIntent().getIntExtra("type", 1);
        switch (type) {
            case 1:
                category = "Live";
                loadItems("Live");
                getSupportActionBar().setTitle("我的收藏");
                break;
            case 2:
                category = "History";
                loadItems("History");
                getSupportActionBar().setTitle("我的历史");
                break;
            case 3:
                // Entries added by hand through the menu dialog go to this table.
                category = "Addd";
                loadItems("Addd");
                getSupportActionBar().setTitle("收藏夹");
                break;
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), Main4Activity.class);
                // Rebuilds a full magnet link from the stored bare hash; Main4Activity extracts
                // the hash back from it.
                intent.putExtra("hash", "magnet:?xt=urn:btih:" + items.get(position).getHash());
                intent.putExtra("title", items.get(position).getName());
                startActivity(intent);
            }
        });
    }

    /**
     * One list row, holding the hash and display name from a table row.
     */
    class Entry {
        private String hash;
        private String name;

        public Entry(String hash, String name) {
            this.hash = hash;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getHash() {
            return hash;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Type 3 gets the add menu and the other types get the history menu; the id of the chosen
        // item decides the action in onOptionsItemSelected.
        if (getIntent().getIntExtra("type", 1) == 3) {
            getMenuInflater().inflate(R.menu.add, menu);
        } else {
            getMenuInflater().inflate(R.menu.his, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deletes every row of the current table and reloads, which leaves the list empty.
        if (item.getItemId() == R.id.delete) {
            DbHelper.clearTable(category);
            loadItems(category);
            return true;
        }
        // Any item other than delete opens a form, built in code, with a note field above a link
        // field.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 30, 30, 30);
        TextInputLayout linkLayout = new TextInputLayout(getActivity());
        final TextInputEditText linkInput = new TextInputEditText(getActivity());
        linkInput.setHint("输入磁力链接");
        linkLayout.addView(linkInput);

        TextInputLayout noteLayout = new TextInputLayout(getActivity());
        final TextInputEditText noteInput = new TextInputEditText(getActivity());
        noteInput.setHint("输入备注");
        noteLayout.addView(noteInput);

        linearLayout.addView(noteLayout);
        linearLayout.addView(linkLayout);
        // The positive button only closes the dialog; the negative button runs the validation and
        // save below.
        new AlertDialog.Builder(getActivity()).setTitle("添加到收藏夹")
                .setView(linearLayout)
                .setPositiveButton("取消", null)
                .setNegativeButton("添加", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link is reduced to its hash. An empty hash or an empty note shows a
                        // toast and saves nothing.
                        String hash = StringUtils.extractHash(linkInput.getText().toString()).trim();
                        String title = noteInput.getText().toString().trim();
                        if (hash.length() == 0) {
                            MessageUtils.showToast(getActivity(), "链接不正确");
                            return;
                        }
                        if (title.length() == 0) {
                            MessageUtils.showToast(getActivity(), "标题不能为空");
                            return;
                        }
                        // Saves the entry, then reloads the current table so the new row appears.
                        App.saveAdded(hash, title);
                        MessageUtils.showToast(getActivity(), "添加成功");
                        loadItems(category);
                    }
                }).create().show();

        return true;
    }
}
