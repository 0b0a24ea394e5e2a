/*
 * Stand-in for the file chooser library's ChooserDialog (com.obsez.android.lib.filechooser), which
 * no registry serves. Only the members the app calls: a dialog that lists the real folders under
 * the start folder (with ".." to go up), goes into a folder when it is tapped, and hands the folder
 * shown to the chosen listener when OK is pressed.
 */
package com.obsez.android.lib.filechooser;

import android.content.Context;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private static final String PARENT = "..";

    private final Context mContext;
    private boolean mTitleFollowsDir;
    private boolean mDirOnly;
    private boolean mAllowHidden;
    private boolean mDisplayPath;
    private File mCurrentDir;
    private int mTitleRes;
    private int mOkRes = android.R.string.ok;
    private int mCancelRes = android.R.string.cancel;
    private Result mResult;

    private final List<File> mEntries = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mPathView;
    private AlertDialog mDialog;

    public ChooserDialog(Context context) {
        mContext = context;
    }

    public ChooserDialog titleFollowsDir(boolean followDir) {
        mTitleFollowsDir = followDir;
        return this;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden) {
        mDirOnly = dirOnly;
        mAllowHidden = allowHidden;
        return this;
    }

    /**
     * A file starts in its folder; a missing path starts in the external storage folder.
     */
    public ChooserDialog withStartFile(String startFile) {
        File file = startFile != null ? new File(startFile) : null;
        if (file != null && file.isFile()) {
            file = file.getParentFile();
        }
        mCurrentDir = (file != null && file.isDirectory()) ? file : Environment.getExternalStorageDirectory();
        return this;
    }

    public ChooserDialog displayPath(boolean displayPath) {
        mDisplayPath = displayPath;
        return this;
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        mTitleRes = titleRes;
        mOkRes = okRes;
        mCancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        mResult = result;
        return this;
    }

    public ChooserDialog build() {
        if (mCurrentDir == null) {
            withStartFile(null);
        }
        mPathView = new TextView(mContext);
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        mPathView.setPadding(padding, padding / 2, padding, padding / 2);
        mPathView.setVisibility(mDisplayPath ? TextView.VISIBLE : TextView.GONE);

        // Rows here are plain one-line text items with "/" after folder names, while the library
        // draws its rows in its own layout with a file or folder icon.
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = new ListView(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File file = mEntries.get(position);
            if (file.isDirectory()) {
                enter(file);
            } else {
                choose(file);
            }
        });

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mPathView);
        layout.addView(listView);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setView(layout)
                .setPositiveButton(mOkRes, (dialog, which) -> choose(mCurrentDir))
                .setNegativeButton(mCancelRes, null);
        if (mTitleRes != 0) {
            builder.setTitle(mTitleRes);
        }
        mDialog = builder.create();
        enter(mCurrentDir);
        return this;
    }

    public ChooserDialog show() {
        if (mDialog == null) {
            build();
        }
        mDialog.show();
        return this;
    }

    private void choose(File file) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mResult != null) {
            mResult.onChoosePath(file.getAbsolutePath(), file);
        }
    }

    /**
     * Lists the folder's entries: ".." first when it has a parent, then its folders (and files,
     * unless only folders are wanted) by name.
     */
    private void enter(File dir) {
        mCurrentDir = dir;
        mEntries.clear();
        mAdapter.clear();
        File parent = dir.getParentFile();
        if (parent != null) {
            mEntries.add(parent);
            mAdapter.add(PARENT);
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if ((mDirOnly && !file.isDirectory()) || (!mAllowHidden && file.isHidden())) {
                    continue;
                }
                mEntries.add(file);
                mAdapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        mPathView.setText(dir.getAbsolutePath());
        if (mTitleFollowsDir) {
            mDialog.setTitle(dir.getName().isEmpty() ? dir.getAbsolutePath() : dir.getName());
        }
    }
}
