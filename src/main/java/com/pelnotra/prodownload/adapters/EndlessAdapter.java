package com.pelnotra.prodownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnotra.prodownload.R;

/**
 * Adapter for loading more items with a loading item.
 * The loading item will be shown until there is new incoming data.
 */
public class EndlessAdapter extends BaseAdapter {
    /**
     * Callback fired from getView when the loading row is drawn and no load is already pending.
     */
    public static interface EndlessListener {
        /**
         * Load more data
         */
        public void onLoad();
    }

    /**
     * Extra view types go after the wrapped adapter's own types. If it reports 3 types, the
     * loading row is type 3 and the error row is type 4.
     */
    private static final int LOADING_ITEM_OFFSET = 0;
    private static final int ERROR_ITEM_OFFSET = LOADING_ITEM_OFFSET + 1;

    private EndlessListener mListener;
    private BaseAdapter mAdapter;

    private boolean mLoading = false;
    private boolean mShowLoadingItem = false;
    private boolean mShowErrorItem = false;
    private int mIcon;

    private String mErrorMessage;
    private OnClickListener mRetryListener;
    protected Context mContext;
    protected LayoutInflater mInflater;

    public EndlessAdapter(Context context, BaseAdapter whichAdapter, EndlessListener l) {
        mAdapter = whichAdapter;
        mListener = l;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the wrapped data get one of the extra types. The loading row wins when
        // both flags are set.
        return (position < mAdapter.getCount()) ? mAdapter.getItemViewType(position) :
                mShowLoadingItem ? LOADING_ITEM_OFFSET + mAdapter.getViewTypeCount() :
                mShowErrorItem ? ERROR_ITEM_OFFSET + mAdapter.getViewTypeCount() : mAdapter.getViewTypeCount();
    }

    @Override
    public int getViewTypeCount() {
        // Two types are reserved for the loading and error rows, whichever of them is shown.
        return mAdapter.getViewTypeCount() + 2;
    }

    @Override
    public int getCount() {
        // Only one extra row is ever added, even when both the loading and error flags are set.
        return !mShowLoadingItem && !mShowErrorItem ? mAdapter.getCount() : mAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Only the extra loading or error row past the wrapped data has no item.
        return position < mAdapter.getCount() ? mAdapter.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return !mShowLoadingItem && !mShowErrorItem ? mAdapter.getItemId(position) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows inside the wrapped data are handed to the wrapped adapter, convertView included.
        if (position < mAdapter.getCount()) {
            return mAdapter.getView(position, convertView, parent);
        }

        View row = convertView;
        if (row == null) {
          if(mShowLoadingItem) {
             row = createLoadingItem();
          } else if(mShowErrorItem) {
             row = createErrorItem();
          }
        }

        // mLoading stops repeated draws of the loading row from calling onLoad again until
        // loadComplete clears it.
        if (mShowLoadingItem && !mLoading && mListener != null) {
            mLoading = true;
            mListener.onLoad();
        }

        // Error details are rebound on every draw because a recycled row may still hold an earlier
        // message or listener.
        if (!mShowLoadingItem && mShowErrorItem) {
            setErrorDetail(row);
        }
        return row;
    }

   /**
    * Create a loading item.
    * @return loading row view
    */
    protected View createLoadingItem() {
        return mInflater.inflate(R.layout.jt, null);
    }

   /**
    * Create an error item
    * @return error row view
    */
    protected View createErrorItem() {
        return mInflater.inflate(R.layout.ka, null);
    }

    /**
     * Check whether it is loading or not
     * @return true if loading
     */
    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Start loading, remember to call {@link #loadComplete(boolean)} to end loading
     */
    public void startLoading() {
      // Setting mLoading before the row appears keeps the next getView from also calling onLoad.
      mLoading = true;
      showLoadingItem(true);
    }

    /**
     * Finished loading, see {@link #startLoading()}.
     * @param hasMoreLoading true to keep showing the loading item
     */
    public void loadComplete(boolean hasMoreLoading) {
        mLoading = false;
        showLoadingItem(hasMoreLoading);
    }

    /**
     * Show or hide loading item.
     * @param flag true if want to show loading views 
     */
    private void showLoadingItem(boolean flag) {
        // The XOR is true only when visibility changes, so repeated calls with the same flag do
        // not redraw the list.
        boolean needUpdate = flag ^ mShowLoadingItem;
        mShowLoadingItem = flag;
        if (needUpdate) {
            notifyDataSetChanged();
        }
    }

    /**
     * Show error view
     */
    public void showErrorItem() {
      // Default error row with an empty message and no retry listener.
      showErrorItem(R.drawable.retry_normal, "", null);
    }

    /**
     * Show error view
     */
    public void showErrorItem(int icon, String errorMessage, OnClickListener listener) {
      mIcon = icon;
      mErrorMessage = errorMessage;
      mRetryListener = listener;
      // Only a hidden-to-shown change notifies. New message, icon or listener values on a visible
      // row appear on its next draw.
      boolean updated = !mShowErrorItem;
      mShowErrorItem = true;
      if(updated) {
        notifyDataSetChanged();
      }
    }

    /**
     * Set the error detail
     */
    protected void setErrorDetail(View errorItem) {
        TextView errorView = (TextView) errorItem.findViewById(R.id.hd);
        errorView.setText(mErrorMessage);

        ImageButton retryButton = (ImageButton) errorItem.findViewById(R.id.hj);
        retryButton.setImageResource(mIcon);
        retryButton.setOnClickListener(mRetryListener);
    }

    /**
     * Hide error view
     */
    public void hideErrorItem() {
        // Notifies only if the error row was visible.
        boolean needUpdate = mShowErrorItem;
        mShowErrorItem = false;
        if(needUpdate) {
          notifyDataSetChanged();
        }
    }
}
