/*
 * Shows the saved city names as a list the user can reorder by dragging, with a delete button on
 * each row. Binding a row puts the city string in its text and tag, and wires the delete icon to a
 * confirmation dialog. On confirmation, the current-location entry is only reported to a
 * registered listener. Any other entry is removed from the adapter's list, and the rest are saved
 * as one ";"-joined string under CityActivity.PREF_CITIES. In both cases the list is then set
 * again.
 */
package com.telnovel.weather.Adapters;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnovel.weather.CityActivity;
import com.telnovel.weather.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class CityItemAdapter extends DragItemAdapter<String, CityItemAdapter.ViewHolder>
{
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;

    public CityItemAdapter(ArrayList<String> list, int layoutId, int grabHandleId, boolean dragOnLongPress)
    {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Ids come from getUniqueItemId, which hashes the city string, so two equal names would
        // share one id.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position);
        holder.mText.setText(text);
        holder.itemView.setTag(text);

        holder.ivDelete.setVisibility(View.VISIBLE);
        holder.ivDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogStyle)
                        .setTitle(view.getContext().getString(R.string.delete_location_title))
                        .setMessage(view.getContext().getString(R.string.delete_location))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                                List<String> itemList = getItemList();

                                // The holder's adapter position is read when the dialog is
                                // confirmed, not taken from the bound position, so a row dragged
                                // since binding still maps to its own entry.
                                if(itemList.get(holder.getAdapterPosition()).equals(CityActivity.CURRENT_LOCATION))
                                {
                                    // Removing the current location is left to the listener; with
                                    // no listener set, nothing is removed.
                                    if(mListener != null)
                                        mListener.onRemoveCurrentLocationEvent();
                                }
                                else
                                {
                                    itemList.remove(holder.getAdapterPosition());
                                    // Example: ["Paris", "Oslo", "Rome"] with "Oslo" removed is
                                    // saved as "Paris;Rome".
                                    String joined = TextUtils.join(";", itemList);

                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString(CityActivity.PREF_CITIES, joined);
                                    // commit() writes synchronously, so the stored string is
                                    // updated before the list is refreshed.
                                    editor.commit();
                                }

                                // Sets the list again so the view shows the edited list; in the
                                // current-location branch the list itself is unchanged here.
                                setItemList(itemList);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });
    }

    @Override
    public long getUniqueItemId(int position)
    {
        // Uses String.hashCode, so the id follows the name rather than the row position and
        // survives reordering.
        return mItemList.get(position).hashCode();
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder
    {
        public TextView mText;
        public ImageView ivDelete;

        public ViewHolder(final View itemView)
        {
            // The base holder gets the grab handle id and the long-press flag given to the
            // adapter's constructor.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mText = (TextView) itemView.findViewById(R.id.text);
            ivDelete = (ImageView) itemView.findViewById(R.id.ivDelete);
        }
    }

    /**
     * Null until setCurrentCityEventListener is called; the delete handler checks for null before
     * calling it.
     */
    OnCurrentCityEventListener mListener;
    public interface OnCurrentCityEventListener
    {
        public void onRemoveCurrentLocationEvent();
    }

    public void setCurrentCityEventListener(OnCurrentCityEventListener eventListener)
    {
        this.mListener = eventListener;
    }
}
