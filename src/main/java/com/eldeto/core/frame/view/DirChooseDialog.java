/*
 * Shows a folder browser as a dialog fragment. The Builder puts the start path and the choose
 * button's text into the arguments, and onCreateDialog opens that folder. Each tap on an item
 * opens the parent or a subfolder, then replaces the title and items in the same dialog. The
 * chosen flag keeps the choose button from also reporting a dismissal.
 */
package com.eldeto.core.frame.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Folder chooser: lists the subfolders of the current folder, with ".." first to go up. The choose
 * button hands the current folder to FolderCallback.onFolderSelection; closing it any other way
 * calls onFolderDismiss.
 */
public class DirChooseDialog extends DialogFragment implements MaterialDialog.ListCallback {

    public interface FolderCallback {
        void onFolderSelection(DirChooseDialog dialog, File folder);

        void onFolderDismiss();
    }

    private File parentFolder;
    private File[] parentContents;
    private boolean canGoUp;
    private boolean chosen;
    private FolderCallback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The Builder's constructor only takes an activity that is also a FolderCallback, so this
        // cast holds when the dialog is shown through it.
        mCallback = (FolderCallback) getActivity();
    }

    private void openFolder(File folder) {
        parentFolder = folder;
        // At the file system root there is no parent, so no ".." item is shown.
        canGoUp = folder.getParentFile() != null;
        File[] dirs = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles gives null when the folder can't be read, and an empty array then shows no
        // subfolders. The sort compares path names; since all entries share one parent, this
        // orders them by name.
        parentContents = dirs != null ? dirs : new File[0];
        Arrays.sort(parentContents);
    }

    private String[] getContentsArray() {
        // Items shift by one when ".." takes the first place, which matches the index math in
        // onSelection.
        int offset = canGoUp ? 1 : 0;
        String[] results = new String[parentContents.length + offset];
        if (canGoUp) {
            results[0] = "..";
        }
        for (int i = 0; i < parentContents.length; i++) {
            results[i + offset] = parentContents[i].getName();
        }
        return results;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        openFolder(new File(getArguments().getString("current_path")));
        return new MaterialDialog.Builder(getActivity())
                .title(parentFolder.getAbsolutePath())
                .items(getContentsArray())
                .itemsCallback(this)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Set before dismiss, since dismissing runs onDismiss, which reports a
                        // dismissal unless this is true.
                        chosen = true;
                        dialog.dismiss();
                        mCallback.onFolderSelection(DirChooseDialog.this, parentFolder);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(getArguments().getInt("choose_button"))
                .negativeText(android.R.string.cancel)
                .build();
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        if (canGoUp && which == 0) {
            openFolder(parentFolder.getParentFile());
        } else {
            // With ".." shown, item 3 is parentContents[2]; without it, item 3 is
            // parentContents[3].
            openFolder(parentContents[canGoUp ? which - 1 : which]);
        }
        dialog.setTitle(parentFolder.getAbsolutePath());
        dialog.setItems(getContentsArray());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The cancel button and every other way of closing end here with chosen still false.
        if (!chosen && mCallback != null) {
            mCallback.onFolderDismiss();
        }
    }

    public static class Builder {
        private final FragmentActivity mActivity;
        private int mChooseButton = android.R.string.ok;
        private String mInitialPath;
        /**
         * The fragment manager tag; dialogs shown without tag() all share "default".
         */
        private String mTag = "default";

        public <A extends FragmentActivity & FolderCallback> Builder(A activity) {
            mActivity = activity;
        }

        public Builder chooseButton(int chooseButton) {
            mChooseButton = chooseButton;
            return this;
        }

        public Builder initialPath(String initialPath) {
            mInitialPath = initialPath;
            return this;
        }

        public Builder tag(String tag) {
            mTag = tag;
            return this;
        }

        public DirChooseDialog show() {
            Bundle args = new Bundle();
            args.putString("current_path", mInitialPath);
            args.putInt("choose_button", mChooseButton);
            DirChooseDialog dialog = new DirChooseDialog();
            dialog.setArguments(args);
            dialog.show(mActivity.getSupportFragmentManager(), mTag);
            return dialog;
        }
    }
}
