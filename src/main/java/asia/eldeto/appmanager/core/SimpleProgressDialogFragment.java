/*
 * Shows a spinner progress dialog whose title, message, cancel button and cancelability come from
 * arguments written by its Builder. On attach it binds a Callback to the parent fragment, or to
 * the hosting activity when there is no parent. Through that callback it reports cancellation,
 * with a request code and the optional params bundle. For activity hosts the request code travels
 * in the arguments; for fragment hosts it comes from the target request code.
 */
package asia.eldeto.appmanager.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

public class SimpleProgressDialogFragment extends DialogFragment {

    private Callback mCallback;

    public interface Callback {
        void onSimpleProgressCancelled(int requestCode, Bundle params);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachContext(context);
    }

    /**
     * On API 22 and below the callback is also bound here. Binding again only reassigns the same
     * parent.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            onAttachContext(activity);
        }
    }

    /**
     * A parent fragment takes priority. Only the activity path is checked: a missing activity, or
     * one that does not implement Callback, throws IllegalStateException.
     */
    private void onAttachContext(Context context) {
        Object parent = getParentFragment();
        if (parent == null) {
            parent = getActivity();
            if (parent == null || !(parent instanceof Callback)) {
                throw new IllegalStateException();
            }
        }
        mCallback = (Callback) parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts non-cancelable; onCreateDialog then applies the cancelable argument from the
        // Builder.
        setCancelable(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set, as Builder.show does; every read below depends on them.
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String negativeLabel = getArguments().getString("negative_label");
        boolean cancelable = getArguments().getBoolean("cancelable");
        setCancelable(cancelable);

        final ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }
        // Without a label there is no cancel button. The user can then leave only when cancelable
        // is true, and that path goes through onCancel.
        if (!TextUtils.isEmpty(negativeLabel)) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeLabel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button reports cancellation itself and then dismisses. dismiss does not
                    // trigger onCancel, so the callback fires once per press.
                    mCallback.onSimpleProgressCancelled(
                            getRequestCode(), getArguments().getBundle("params"));
                    dismiss();
                }
            });
        }
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on back press or outside touch when the dialog is cancelable. The params bundle
        // is null if the Builder set none.
        mCallback.onSimpleProgressCancelled(getRequestCode(), getArguments().getBundle("params"));
    }

    /**
     * Activity hosts carry the code in the arguments; fragment hosts use the target request code
     * set in show.
     */
    private int getRequestCode() {
        if (getArguments().containsKey("request_code")) {
            return getArguments().getInt("request_code");
        } else {
            return getTargetRequestCode();
        }
    }

    public static class Builder {
        final AppCompatActivity mActivity;
        final Fragment mParentFragment;

        /**
         * Defaults: request code -1, tag "default", cancelable true. Strings left null are skipped
         * by the TextUtils.isEmpty checks in onCreateDialog.
         */
        int mRequestCode = -1;
        String mTag = "default";
        String mTitle;
        String mMessage;
        boolean mCancelable = true;
        String mNegativeLabel;
        Bundle mParams;

        /**
         * The intersection bound requires the activity to implement Callback, which is what
         * onAttachContext checks at runtime.
         */
        public <A extends AppCompatActivity & Callback> Builder(A activity) {
            mActivity = activity;
            mParentFragment = null;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * If no context is available, the string is not resolved and the previous title stays. The
         * same holds for the other resource overloads.
         */
        public Builder title(int title) {
            Context context = getContext();
            return context != null ? title(context.getString(title)) : this;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public Builder message(int message) {
            Context context = getContext();
            return context != null ? message(context.getString(message)) : this;
        }

        public Builder negative(String negativeLabel) {
            mNegativeLabel = negativeLabel;
            return this;
        }

        public Builder negative(int negativeLabel) {
            Context context = getContext();
            return context != null ? negative(context.getString(negativeLabel)) : this;
        }

        public Builder tag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * All settings go into the arguments bundle, so they survive when the framework recreates
         * the fragment. Showing through the child fragment manager is what makes getParentFragment
         * return mParentFragment during attach.
         */
        public void show() {
            Bundle args = new Bundle();
            args.putString("title", mTitle);
            args.putString("message", mMessage);
            args.putBoolean("cancelable", mCancelable);
            args.putString("negative_label", mNegativeLabel);
            if (mParams != null) {
                args.putBundle("params", mParams);
            }

            SimpleProgressDialogFragment f = new SimpleProgressDialogFragment();
            if (mParentFragment != null) {
                f.setTargetFragment(mParentFragment, mRequestCode);
            } else {
                args.putInt("request_code", mRequestCode);
            }
            f.setArguments(args);

            if (mParentFragment != null) {
                f.show(mParentFragment.getChildFragmentManager(), mTag);
            } else if (mActivity != null) {
                f.show(mActivity.getSupportFragmentManager(), mTag);
            }
        }

        /**
         * Activity hosts resolve strings through the application context; fragment hosts use the
         * fragment's context, which is null when it is not attached.
         */
        private Context getContext() {
            return (mActivity != null) ? mActivity.getApplicationContext() : (mParentFragment != null) ? mParentFragment.getContext() : null;
        }
    }
}
